/*
 * The scheme jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;

public class SchemeOpTest {

    @Before
    public void setUp() {
        // Scheme 1 is in status '20' and used by execute scheme 20; scheme 2 is in '10' with scope
        // 11, group 30 and activity 40. Each scope number is the scheme number plus "001".
        DataStore.loadJson("{'bos_org':[{'id':100,'number':'ORG01'}],"
                + "'epa_scheme':[{'id':1,'number':'SCH01','createorg':100,'schstatus':'20'},"
                + "{'id':2,'number':'SCH02','createorg':100,'schstatus':'10'}],"
                + "'epa_objectscope':[{'id':10,'number':'SCH01001','scheme':1},{'id':11,'number':'SCH02001','scheme':2}],"
                + "'epa_executescheme':[{'id':20,'scheme':1,'assessscope':10}],"
                + "'epa_assessgroup':[{'id':30,'number':'SCH02001G0','scheme':2,'objectscope':11}],"
                + "'epa_activity':[{'id':40,'scheme':2}]}");
    }

    /**
     * Runs each plugin with an option that holds no variables.
     */
    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.scheme." + plugin, entityName, operationKey, rows,
                OperateOption.create());
    }

    @Test
    public void startEnablesEachScheme() throws Exception {
        // Scheme 1 goes from '20' to '10'; scheme 2 is already '10' and stays so.
        run("SchemeBaseInfoStartOp", "epa_scheme", "start", "1,2");

        assertEquals("10", DataStore.load("epa_scheme", 1).getString("schstatus"));
        assertEquals("10", DataStore.load("epa_scheme", 2).getString("schstatus"));
    }

    @Test
    public void stopDisablesTheScheme() throws Exception {
        // Scheme 2 goes from '10' to '20'.
        run("SchemeBaseInfoStopOp", "epa_scheme", "stop", "2");

        assertEquals("20", DataStore.load("epa_scheme", 2).getString("schstatus"));
    }

    @Test
    public void deleteRefusesASchemeOfAnExecuteSchemeAndDeletesTheOthersWithTheirInfo() throws Exception {
        RunOperation.Result result = run("SchemeBaseInfoDeleteOp", "epa_scheme", "delete", "1,2");

        // Scheme 1 is refused because execute scheme 20 refers to it.
        assertEquals(Collections.singletonList("已创建考核周期执行计划，不支持删除。"), result.errors.get("row 1"));
        assertEquals(1, result.errors.size());
        assertNotNull(DataStore.load("epa_scheme", 1));
        // A refused scheme keeps its scope too.
        assertNotNull(DataStore.load("epa_objectscope", 10));
        assertNull(DataStore.load("epa_scheme", 2));
        // Scope 11 and group 30 are deleted along with scheme 2.
        assertNull(DataStore.load("epa_objectscope", 11));
        assertNull(DataStore.load("epa_assessgroup", 30));
        // An activity refers to scheme 2, but activities are ignored by the check and kept.
        assertNotNull(DataStore.load("epa_activity", 40));
    }

    /** The delete when a later step of the operation refuses it. */
    public static class CancelledDeleteOp extends SchemeBaseInfoDeleteOp {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            // Cancelling here refuses the delete before its transaction runs.
            e.setCancel(true);
        }
    }

    @Test
    public void aDeleteThatDoesNotGoThroughKeepsTheSchemeInfo() throws Exception {
        // The nested class is named with $, the binary name that reflection needs.
        run("SchemeOpTest$CancelledDeleteOp", "epa_scheme", "delete", "2");

        // Nothing is removed, so the scheme's scope and group are deleted only when the delete
        // itself goes through.
        assertNotNull(DataStore.load("epa_scheme", 2));
        assertNotNull(DataStore.load("epa_objectscope", 11));
        assertNotNull(DataStore.load("epa_assessgroup", 30));
    }

    @Test
    public void saveFillsOrgsAndTheEndOfYearAndCreatesADefaultScope() throws Exception {
        // Both schemes are new; the first gives an end date and the second gives none.
        RunOperation.Result result = run("SchemeBaseInfoSaveOp", "epa_scheme", "save",
                "[{'number':'SCH03','createorg':100,'endyear':'2025-05-20'},{'number':'SCH04','createorg':100}]");

        DynamicObject scheme = DataStore.load("epa_scheme", result.passed.get(0).getLong("id"));
        // org and useorg are both filled from createorg 100.
        assertEquals(100L, scheme.getLong("org.id"));
        assertEquals(100L, scheme.getLong("useorg.id"));
        // 2025-05-20 is moved to the last day of its year, 2025-12-31.
        assertEquals("2025-12-31", new SimpleDateFormat("yyyy-MM-dd").format(scheme.getDate("endyear")));
        DynamicObject[] scopes = DataStore.query("epa_objectscope", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
        assertEquals(1, scopes.length);
        // The default scope is numbered SCH03 plus "001".
        assertEquals("SCH03001", scopes[0].getString("number"));
        // The second scheme, which has no end date, also gets one scope.
        assertEquals(1, DataStore.query("epa_objectscope", new QFilter[]{new QFilter("scheme", "=", result.passed.get(1).getLong("id"))}).length);
    }

    @Test
    public void saveAgainKeepsAMissingEndYearAndAddsNoSecondScope() throws Exception {
        run("SchemeBaseInfoSaveOp", "epa_scheme", "save", "1");

        // Saving scheme 1 again leaves its missing end year null.
        assertNull(DataStore.load("epa_scheme", 1).getDate("endyear"));
        // There are still the 2 scopes of the setup, so scheme 1 gets no second one.
        assertEquals(2, DataStore.query("epa_objectscope", null).length);
    }

    @Test
    public void groupSavePrefixesOnlyNewGroupsWithTheScopeNumber() throws Exception {
        // Both new groups are in scope 10, whose number is SCH01001.
        RunOperation.Result result = run("AssessGroupSaveOp", "epa_assessgroup", "save",
                "[{'number':'G1','scheme':1,'objectscope':10},{'number':'G2','scheme':1,'objectscope':10}]");
        assertEquals("SCH01001G1", DataStore.load("epa_assessgroup", result.passed.get(0).getLong("id")).getString("number"));
        assertEquals("SCH01001G2", DataStore.load("epa_assessgroup", result.passed.get(1).getLong("id")).getString("number"));

        // Group 30 already starts with the number of scope 11 and is saved again.
        run("AssessGroupSaveOp", "epa_assessgroup", "save", "30");
        // An existing group is not prefixed a second time.
        assertEquals("SCH02001G0", DataStore.load("epa_assessgroup", 30).getString("number"));
        // result still holds the first save, so neither new group was refused.
        assertTrue(result.errors.isEmpty());
    }
}
