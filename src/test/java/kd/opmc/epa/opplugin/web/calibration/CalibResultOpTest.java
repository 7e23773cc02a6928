/*
 * The calibration object reset and calibration result import jobs, run through the operation
 * pipeline of the start on a small store: groups 900 (to calibrate), 901 (calibrating, process
 * 1200 with tasks 1300 and 1301), 902 (completed, a member already calibrated) and 904 (its start
 * still running); evaluation objects 10 and 11 of activity 3000000001 (calibration its last node)
 * and 12 of activity 3000000002 (result confirmation after calibration). The import's ids are
 * past the int range, as the host's are, since its parameters come back from JSON as Long.
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Each test runs a plugin through RunOperation as the process tests do, but it may also pass
 * option strings such as the import's extparam.
 */
public class CalibResultOpTest {

    @Before
    public void setUp() {
        // Object 10 has final score 82 and level B with source "MSOP", and calibrated score 90 and
        // level A. Object 11 has csopisnull true. Perffile 400's sourcevid 4000 is what the import
        // copies to perffilev.
        DataStore.loadJson("{'pmd_perffile':[{'id':400,'sourcevid':4000}],"
                + "'epa_activity':[{'id':3000000001,'timeplanentry':[{'activity':4},{'activity':6}]},"
                + "{'id':3000000002,'timeplanentry':[{'activity':4},{'activity':6},{'activity':7}]}],"
                + "'epa_actevalobj':[{'id':10,'activity':3000000001,'perffile':400,'assessstaus':'20','assessnode':6,'nodestatus':'20','nodeindex':2,"
                + "'fsop':82,'flop':'B','fsopsource':'MSOP','floplevel':3000000011,'csop':90,'csopisnull':false,'clop':'A'},"
                + "{'id':11,'activity':3000000001,'assessstaus':'20','assessnode':6,'nodestatus':'20','nodeindex':2,'fsop':75,'csopisnull':true,'clop':'B'},"
                + "{'id':12,'activity':3000000002,'assessstaus':'20','assessnode':6,'nodestatus':'20','nodeindex':2,'fsop':68,'csop':72,'clop':'B','csoplevel':3000000011}],"
                + "'epa_calibgroup':[{'id':900,'datastatus':'10'},{'id':901,'datastatus':'20','ruproc':1200},{'id':902,'datastatus':'30'},{'id':904,'datastatus':'20'}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'actevalobj':10},{'id':951,'calibgroup':901,'actevalobj':11,'csop':88,'clop':'A','csoplevel':800},"
                + "{'id':952,'calibgroup':901,'actevalobj':12,'csop':64,'clop':'C'},{'id':953,'calibgroup':902,'actevalobj':12},{'id':955,'calibgroup':904,'actevalobj':10}],"
                + "'pbs_flowruproc':[{'id':1200,'calibgroup':901,'procstatus':'20'}],"
                + "'epa_calibflowrutask':[{'id':1300,'flowruproc':1200,'taskstatus':'5'},{'id':1301,'flowruproc':1200,'taskstatus':'1'}],"
                + "'epa_calibrecord':[{'id':1700,'rutask':1300,'actevalobj':12,'csop':88},{'id':1400,'actevalobj':10,'csop':70}],"
                + "'epa_actobjrecord':[{'id':1500,'actevalobj':12,'assessnode':6,'nodestatus':'30'}],"
                + "'pbs_batchflowtask':[{'id':1600,'bizid':904,'tasktype':'3','taskstatus':'0'}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows, String... options)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.calibration." + plugin, entityName, operationKey, rows,
                OpTestSupport.options(options));
    }

    private static String importParams(long activityId, int nodeIndex, String perfLevelId) {
        // perfLevelId is spliced in raw, so it must start with a comma or be empty.
        // importParams(3000000001L, 2, ",'perfLevelId':3000000010") gives
        // "extparam={'activity':3000000001,'nodeindex':2,'perfLevelId':3000000010,'scoreSystemId':3000000020}".
        return "extparam={'activity':" + activityId + ",'nodeindex':" + nodeIndex + perfLevelId + ",'scoreSystemId':3000000020}";
    }

    @Test
    public void resetClearsTheGroupOfTheFirstObject() throws Exception {
        // Both members belong to group 901, so resetting them resets that one group and clears
        // both members' results.
        RunOperation.Result result = run("CalibGroupObjResetOp", "epa_calibgroupobj", "reset", "951,952");

        assertTrue(result.errors.isEmpty());
        DynamicObject group = DataStore.load("epa_calibgroup", 901);
        assertEquals("10", group.getString("datastatus"));
        // The group goes back to status "10" and its ruproc reference is cleared, so the id reads
        // 0.
        assertEquals(0L, group.getLong("ruproc.id"));
        for (long id : new long[]{951, 952}) {
            DynamicObject member = DataStore.load("epa_calibgroupobj", id);
            // signum tests for zero whatever the BigDecimal's scale, which equals against a
            // constant would not.
            assertEquals(0, member.getBigDecimal("csop").signum());
            assertEquals("", member.getString("clop"));
            assertEquals(0L, member.getLong("csoplevel"));
        }
        // Process 1200 is set to "40" and its waiting task 1301 to "8".
        assertEquals("40", DataStore.load("pbs_flowruproc", 1200).getString("procstatus"));
        assertEquals("8", DataStore.load("epa_calibflowrutask", 1301).getString("taskstatus"));
        // Record 1700 belongs to task 1300 of the reset process and is deleted; record 1400 has no
        // task and is kept.
        assertNull(DataStore.load("epa_calibrecord", 1700));
        assertTrue(DataStore.load("epa_calibrecord", 1400) != null);
    }

    @Test
    public void resetIsRefusedForGroupsToCalibrateStartingOrWithCalibratedMembers() throws Exception {
        // 950's group 900 is still to calibrate, and 955's group 904 has the pending batch flow
        // task 1600. 953's group 902 holds object 12, whose node record 1500 already has node
        // status "30".
        assertEquals(Collections.singletonList("待校准的校准组，不支持此操作。"),
                run("CalibGroupObjResetOp", "epa_calibgroupobj", "reset", "950").errors.get("row 950"));
        assertEquals(Collections.singletonList("绩效校准流程正在启动中，请稍后再试"),
                run("CalibGroupObjResetOp", "epa_calibgroupobj", "reset", "955").errors.get("row 955"));
        assertEquals(Collections.singletonList("存在校准人员已结束校准、校准结果已流转到下一业务活动环节的情况，不支持重置。"),
                run("CalibGroupObjResetOp", "epa_calibgroupobj", "reset", "953").errors.get("row 953"));
        // The refused reset leaves completed group 902 as it was.
        assertEquals("30", DataStore.load("epa_calibgroup", 902).getString("datastatus"));
    }

    @Test
    public void importMakesTheCalibratedResultFinalAndCompletesAtTheLastNode() throws Exception {
        // Activity 3000000001 has two time plan entries, so node index 2 is its last node.
        RunOperation.Result result = run("CalibResultImportSaveOP", "epa_actevalobj", "importdata", "10,11",
                importParams(3000000001L, 2, ",'perfLevelId':3000000010"));

        assertEquals(2, result.passed.size());
        DynamicObject calibrated = DataStore.load("epa_actevalobj", 10);
        // The previous final score 82 and level 3000000011 move to ocsop and ocsoplevel. The
        // calibrated 90 and A then become final, with source "CSOP" and the level id from
        // perfLevelId.
        assertEquals(82, calibrated.getInt("ocsop"));
        assertEquals(3000000011L, calibrated.getLong("ocsoplevel"));
        assertEquals(4000L, calibrated.getLong("perffilev"));
        assertEquals(90, calibrated.getInt("fsop"));
        assertEquals("A", calibrated.getString("flop"));
        assertEquals("CSOP", calibrated.getString("fsopsource"));
        assertEquals(3000000010L, calibrated.getLong("floplevel"));
        // At the last node the object is completed and its assessment node is cleared.
        assertEquals("30", calibrated.getString("assessstaus"));
        assertNull(calibrated.get("assessnode"));
        DynamicObject noScore = DataStore.load("epa_actevalobj", 11);
        // Object 11 has csopisnull true, so its fsop 75 stays while flop takes its clop "B".
        assertEquals(75, noScore.getInt("fsop"));
        assertEquals("B", noScore.getString("flop"));
        // Exactly one node record is written for object 10, with status "30" at node index 2.
        DynamicObject[] records = DataStore.query("epa_actobjrecord", new QFilter[]{new QFilter("actevalobj", "=", 10L)});
        assertEquals(1, records.length);
        assertEquals("30", records[0].getString("nodestatus"));
        assertEquals(2, records[0].getInt("nodeindex"));
        // Object 11 gets one calibration record that keeps csopisnull and takes scoreSystemId
        // 3000000020 from the parameters.
        DynamicObject[] calibRecords = DataStore.query("epa_calibrecord", new QFilter[]{new QFilter("actevalobj", "in", 11L)});
        assertEquals(1, calibRecords.length);
        assertTrue(calibRecords[0].getBoolean("csopisnull"));
        assertEquals(3000000020L, calibRecords[0].getLong("csopscoresystem"));
    }

    @Test
    public void importBeforeTheLastNodeLeavesTheObjectCalibratedWithItsOwnLevel() throws Exception {
        // Activity 3000000002 has three time plan entries, so node 2 is not its last; no
        // perfLevelId is passed.
        run("CalibResultImportSaveOP", "epa_actevalobj", "importdata", "12", importParams(3000000002L, 2, ""));

        DynamicObject object = DataStore.load("epa_actevalobj", 12);
        // The object stays "20" at node 6 with node status "30". Its floplevel comes from its own
        // csoplevel 3000000011, and its fsop comes from csop 72.
        assertEquals("20", object.getString("assessstaus"));
        assertEquals(6L, object.getLong("assessnode"));
        assertEquals("30", object.getString("nodestatus"));
        assertEquals(3000000011L, object.getLong("floplevel"));
        assertFalse(object.getBoolean("csopisnull"));
        assertEquals(72, object.getInt("fsop"));
    }
}
