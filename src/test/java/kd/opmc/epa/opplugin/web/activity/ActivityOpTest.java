/*
 * The activity jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.opmc.epa.example.RunOperation;

/**
 * Tests the activity operation plugins through RunOperation against a small DataStore fixture that
 * is reloaded before each test. Each test runs a plugin by its simple class name on stored ids or
 * on JSON rows of new records. It then reads the rows back to check the refusal messages, keyed
 * "row <id>" or "new row <n>", and the statuses, entries and copies that were written. The fixture
 * has scheme 1, workflow 10, execute scheme 30, activities 40 and 41, permission 50 and results 70
 * and 71.
 */
public class ActivityOpTest {

    @Before
    public void setUp() {
        // Workflow 10 hides node 4 (isshow false). Groups 21 and 22 share objectscope 20, which
        // matches execute scheme 30's assessscope, while group 23 has 29. Activity 40 is at status
        // "20" for 2024, and activity 41 is at "10".
        DataStore.loadJson("{'epa_scheme':[{'id':1,'org':100,'adminorg':101}],"
                + "'epa_perfworkflow':[{'id':10,'entryentity':[{'id':11,'node':1,'isshow':true},"
                + "{'id':12,'node':4,'isshow':false},{'id':13,'node':5,'isshow':true}]}],"
                + "'epa_assessgroup':[{'id':21,'objectscope':20},{'id':22,'objectscope':20},{'id':23,'objectscope':29}],"
                + "'epa_executescheme':[{'id':30,'name':'EX','scheme':1,'assessscope':20,'perfworkflow':10}],"
                + "'epa_activity':[{'id':40,'scheme':1,'executescheme':30,'year':'2024-01-01','periodstartdate':'2024-01-01',"
                + "'periodenddate':'2024-12-31','activitystatus':'20','perfworkflow':10,'dynamicpermission':50},"
                + "{'id':41,'scheme':1,'executescheme':30,'year':'2025-01-01','activitystatus':'10'}],"
                + "'epa_dynpermission':[{'id':50,'activity':40,'executescheme':30,'perfworkflow':10,'assessform':400}],"
                + "'epa_perfresult':[{'id':70,'confirmstatus':'A','appealstatus':'A'},{'id':71,'confirmstatus':'A','appealstatus':'A'}]}");
    }

    /**
     * Sets only the "activity" option, which is the id of a source activity or an empty string
     * when there is none. The plugin class is looked up under the activity package.
     */
    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows, String activity)
            throws ReflectiveOperationException {
        OperateOption option = OperateOption.create();
        option.setVariableValue("activity", activity);
        return RunOperation.run("kd.opmc.epa.opplugin.web.activity." + plugin, entityName, operationKey, rows, option);
    }

    @Test
    public void endCompletesExecutingActivitiesOnly() throws Exception {
        // Activity 40 ("20") moves to "30". Activity 41 ("10") is refused and keeps its status.
        RunOperation.Result result = run("AssessActivityEndOp", "epa_activity", "end", "40,41", "");

        assertEquals(Collections.singletonList("只可结束执行中的数据"), result.errors.get("row 41"));
        assertEquals("30", DataStore.load("epa_activity", 40).getString("activitystatus"));
        assertEquals("10", DataStore.load("epa_activity", 41).getString("activitystatus"));
    }

    @Test
    public void saveBuildsANewActivityAndRefusesASecondOneForTheSameYear() throws Exception {
        // The second row's year, 2024, already has activity 40 for execute scheme 30, so that row
        // is refused. The 2026 row passes and is saved.
        RunOperation.Result result = run("EvaluationActivitySaveOp", "epa_activity", "save",
                "[{'scheme':1,'executescheme':30,'assessform':400,'year':'2026-03-01'},"
                        + "{'scheme':1,'executescheme':30,'year':'2024-06-01'}]", "");

        assertEquals(Collections.singletonList("考核执行计划“EX”已生成当前“考核周期”的考核活动，请检查后重试。"),
                result.errors.get("new row 2"));
        DynamicObject saved = DataStore.load("epa_activity", result.passed.get(0).getLong("id"));
        assertEquals("10", saved.getString("activitystatus"));
        // Only the shown nodes of workflow 10 become time plan rows, in the order 1 then 5, so
        // node 5 sits second with seq 2.
        assertEquals(5L, saved.getDynamicObjectCollection("timeplanentry").get(1).getLong("activity.id"));
        assertEquals(2, saved.getDynamicObjectCollection("timeplanentry").get(1).getInt("seq"));
        // Only groups 21 and 22 match the assess scope 20. Group 23 is left out, which gives two
        // rows.
        assertEquals(22L, saved.getDynamicObjectCollection("assgroupentry").get(1).getLong("assgroup.id"));
        assertEquals(2, saved.getDynamicObjectCollection("assgroupentry").size());
        // Both orgs come from scheme 1, since the new row names neither.
        assertEquals(100L, saved.getLong("org.id"));
        assertEquals(101L, saved.getLong("adminorg.id"));
        // The saved activity gets its own copy of workflow 10, with a new id. The copy keeps all
        // three node rows, including the hidden one.
        DynamicObject flowCopy = saved.getDynamicObject("perfworkflow");
        assertNotEquals(10L, flowCopy.getLong("id"));
        assertEquals(3, flowCopy.getDynamicObjectCollection("entryentity").size());
        // A new permission row links back to the saved activity and its workflow copy, and takes
        // assessform 400 from the row.
        DynamicObject permission = saved.getDynamicObject("dynamicpermission");
        assertEquals(saved.getLong("id"), permission.getLong("activity.id"));
        assertEquals(flowCopy.getLong("id"), permission.getLong("perfworkflow.id"));
        assertEquals(400L, permission.getLong("assessform.id"));
    }

    @Test
    public void copySaveCopiesTheSourcePermissionAndAStartedActivityKeepsItsPeriod() throws Exception {
        // Option activity "40" makes the first row a copy of activity 40. The second row edits
        // activity 40 itself while it is at "20", moving periodstartdate from 2024-01-01 to
        // 2024-02-01.
        RunOperation.Result result = run("EvaluationActivitySaveOp", "epa_activity", "save",
                "[{'scheme':1,'executescheme':30,'perfworkflow':10,'year':'2027-01-01'},"
                        + "{'id':40,'scheme':1,'executescheme':30,'year':'2024-01-01','periodstartdate':'2024-02-01',"
                        + "'periodenddate':'2024-12-31','activitystatus':'20','perfworkflow':10,'dynamicpermission':50}]", "40");

        assertEquals(Collections.singletonList("考核活动已启动，不支持修改考核周期起止日期。"), result.errors.get("row 40"));
        // Only the copy passes, so it is the first and only passed row.
        DynamicObject copy = DataStore.load("epa_activity", result.passed.get(0).getLong("id"));
        // The copy follows the source's own workflow, where node 4 is hidden too.
        assertEquals(2, copy.getDynamicObjectCollection("timeplanentry").size());
        // The source permission 50 is copied into a new row. Its assessform 400 comes from
        // permission 50, because the copied row gives none, and it points at the copy's own
        // workflow.
        DynamicObject permission = copy.getDynamicObject("dynamicpermission");
        assertNotEquals(50L, permission.getLong("id"));
        assertEquals(400L, permission.getLong("assessform.id"));
        assertEquals(copy.getLong("perfworkflow.id"), permission.getLong("perfworkflow.id"));
        // Because the edit was refused, the stored start date is still the original one.
        assertEquals("2024-01-01", DataStore.load("epa_activity", 40).getString("periodstartdate"));
    }

    @Test
    public void confirmAndAppealKeysWriteTheirStatusCodes() throws Exception {
        // confirmPass runs on both results, then appealAgree runs on 71 alone.
        RunOperation.Result result = run("ResultConfirmEventOp", "epa_perfresult", "confirmPass", "70,71", "");
        run("ResultConfirmEventOp", "epa_perfresult", "appealAgree", "71", "");

        // Only the confirm run's errors are checked. Result 70 keeps appealstatus "A" because only
        // 71 went through the appeal run.
        assertTrue(result.errors.isEmpty());
        assertEquals("C", DataStore.load("epa_perfresult", 70).getString("confirmstatus"));
        assertEquals("A", DataStore.load("epa_perfresult", 70).getString("appealstatus"));
        assertEquals("C", DataStore.load("epa_perfresult", 71).getString("confirmstatus"));
        assertEquals("D", DataStore.load("epa_perfresult", 71).getString("appealstatus"));
    }
}
