/*
 * The evaluation-object jobs of an activity (join, exit, re-add, responsible persons, evaluator
 * roles), run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Each test starts from the rows loaded in setUp, runs one operation plugin or validator on chosen
 * rows through RunOperation, then checks the reported errors or passed rows and reads rows back
 * from DataStore to check what the plugin wrote.
 */
public class EvalObjOpTest {
    /**
     * The trailing dot lets both a plain class name ("EvalObjecInHandOp") and a sub-package path
     * ("validate.JoinObjFromNotJoinValidator") be appended to form the full class name that
     * RunOperation loads.
     */
    private static final String PACKAGE = "kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.";

    @Before
    public void setUp() {
        // Key rows: activity 700 (period 2024Q1) lists groups 30 and 31, 710 lists none and 720 is
        // monthly with group 31. Evaluation object 1000 is started (assessstaus '20') with process
        // 1100, two tasks and calibration row 1610. 1001 is not started ('10'), 1008 is flagged
        // incalib, and 1006 has exited ('40') and has interview row 1700. Workflow instance 1500
        // has businesskey '1002', the id of object 1002.
        DataStore.loadJson("{'bos_user':[{'id':2},{'id':3}],'epa_scheme':[{'id':1,'cycletype':200,'endyear':'2024-12-31'}],"
                + "'epa_executescheme':[{'id':20,'scheme':1,'assessscope':10,'topcycletype':200}],"
                + "'epa_assessgroup':[{'id':30,'name':'G30','scheme':1,'objectscope':10,'isdefault':true,'enable':'1'},"
                + "{'id':31,'name':'G31','scheme':1,'objectscope':10,'enable':'1'},{'id':32,'name':'G32','scheme':1,'objectscope':10,'enable':'1'}],"
                + "'epa_activity':[{'id':700,'name':'A','period':'2024Q1','scheme':1,'executescheme':20,"
                + "'assgroupentry':[{'assgroup':30},{'assgroup':31}],'timeplanentry':[{'activity':1},{'activity':4}]},"
                + "{'id':710,'name':'B','period':'2024Q1','scheme':1,'executescheme':20},"
                + "{'id':720,'name':'M','period':'2024M03','scheme':1,'executescheme':20,'assgroupentry':[{'assgroup':31}]}],"
                + "'hrpi_person':[{'id':500,'name':'P0','number':'N0'},{'id':501,'name':'P1','number':'N1'},{'id':502,'name':'P2','number':'N2'},"
                + "{'id':503,'name':'P3','number':'N3'},{'id':504,'name':'P4','number':'N4'},{'id':505,'name':'P5','number':'N5'},"
                + "{'id':506,'name':'P6','number':'N6'},{'id':507,'name':'P7','number':'N7'}],"
                + "'pmd_perffile':[{'id':600,'boid':600},{'id':601,'boid':601},{'id':603,'boid':603,'person':503}],"
                + "'epa_assessobject':[{'id':40,'scheme':1,'perfile':600,'person':500,'assgroup':30,'startcycle':'2024Q1','endcycle':'2024Q4'},"
                + "{'id':41,'scheme':1,'perfile':601,'person':501,'assgroup':30,'startcycle':'2024Q1','resperson':[{'fbasedataid':500}]},"
                + "{'id':42,'scheme':1,'perfile':602,'person':502,'assgroup':32,'startcycle':'2024Q1'},"
                + "{'id':43,'scheme':1,'perfile':603,'person':503,'assgroup':31},"
                + "{'id':44,'scheme':1,'perfile':604,'person':504,'assgroup':31,'startcycle':'2024Q1'},"
                + "{'id':45,'scheme':1,'perfile':605,'person':505,'assgroup':31,'startcycle':'2024Q1'},"
                + "{'id':46,'scheme':1,'perfile':606,'person':506,'assgroup':31,'startcycle':'2024M02','endcycle':'2024M06'},"
                + "{'id':47,'scheme':1,'perfile':607,'person':507,'assgroup':31,'startcycle':'2024M04'}],"
                + "'epa_actevalobj':[{'id':1000,'activity':700,'person':500,'perffile':600,'assessstaus':'20','assessnode':4,"
                + "'nodestatus':'20','nodeindex':2,'evalflowins':1100,'resperson':[{'fbasedataid':503}]},"
                + "{'id':1001,'activity':700,'person':501,'perffile':601,'assessstaus':'10'},"
                + "{'id':1002,'activity':700,'person':502,'perffile':602,'assessstaus':'20','assessnode':7,'nodestatus':'20'},"
                + "{'id':1003,'activity':710,'person':504,'perffile':604,'assessstaus':'10'},"
                + "{'id':1005,'activity':700,'person':501,'perffile':609,'assessstaus':'20','assessnode':1,'nodestatus':'30','nodeindex':1},"
                + "{'id':1006,'activity':700,'person':503,'perffile':603,'assessstaus':'40'},"
                + "{'id':1008,'activity':700,'person':505,'perffile':608,'assessstaus':'20','assessnode':6,'nodestatus':'20','incalib':true}],"
                + "'pbs_flowruproc':[{'id':1100,'actevalobj':1000,'procstatus':'20'},{'id':1102,'actevalobj':1005,'procstatus':'10'}],"
                + "'pbs_flowrurole':[{'id':1300,'flowruproc':1102,'flowrunode':1400},{'id':1302,'flowruproc':1100}],"
                + "'epa_evalflowrutask':[{'id':1200,'flowruproc':1100,'flowrurole':1302,'taskstatus':'2'},"
                + "{'id':1201,'flowruproc':1100,'flowrurole':1302,'taskstatus':'5'}],"
                + "'epa_calibgroupobj':[{'id':1610,'actevalobj':1000}],'epa_interviewobj':[{'id':1700,'evalobj':1006}],"
                + "'wf_processinstance':[{'id':1500,'businesskey':'1002','state':'running'}]}");
    }

    /**
     * Every test that uses this helper passes "700" as RunOperation's last argument; only
     * monthlyPeriodNeedsTheCyclesAroundTheMonth calls RunOperation directly to pass "720".
     * OpTestSupport.options builds the OperateOption from "key=value" strings such as
     * "activity=700".
     */
    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows,
            String... options) throws ReflectiveOperationException {
        return RunOperation.run(PACKAGE + plugin, entityName, operationKey, rows, OpTestSupport.options(options), "700");
    }

    /**
     * The tests use a null result from this helper to show that a plugin deleted the row.
     */
    private static DynamicObject row(String entityName, long id) {
        return DataStore.load(entityName, id);
    }

    @Test
    public void exitEndsTheProcessAbandonsTheConfirmationAndRefusesNotStartedAndCalibratingObjects() throws Exception {
        // The batch mixes refused and accepted rows, so one run shows that refused rows are
        // reported per row while the others still go through.
        RunOperation.Result result = run("EvalObjecInHandOp", "epa_actevalobj", "exit", "1000,1001,1002,1008");

        // Object 1001 has assessstaus '10' (not started), so exit is refused and the message
        // points to delete instead.
        assertEquals(Collections.singletonList("P1（N1）：未开始考核，不支持退出考核，可使用“删除”功能。"), result.errors.get("row 1001"));
        // Object 1008 is started, but its incalib flag blocks the exit.
        assertEquals(Collections.singletonList("P5（N5）：评估对象在绩效校准中，不支持退出考核。"), result.errors.get("row 1008"));
        DynamicObject exited = row("epa_actevalobj", 1000);
        assertEquals("40", exited.getString("assessstaus"));
        // Exiting sets assessstaus to '40' and clears the current assessnode (4 before the run).
        assertNull(exited.get("assessnode"));
        assertEquals("40", row("pbs_flowruproc", 1100).getString("procstatus"));
        // Task 1200 was open (taskstatus '2') and becomes '8', while 1201, already '5', is left
        // unchanged.
        assertEquals("8", row("epa_evalflowrutask", 1200).getString("taskstatus"));
        assertEquals("5", row("epa_evalflowrutask", 1201).getString("taskstatus"));
        // The workflow instance is found through its businesskey '1002', so exiting object 1002
        // abandons it.
        assertEquals("abandoned", row("wf_processinstance", 1500).getString("state"));
        // Calibration row 1610 refers to object 1000 and is deleted when that object exits.
        assertNull(row("epa_calibgroupobj", 1610));
        // Scheme object 40 shares perfile 600 with object 1000, and exiting clears its startcycle
        // from '2024Q1' to an empty string.
        assertEquals("", row("epa_assessobject", 40).getString("startcycle"));
    }

    @Test
    public void recentOutPutExitsTheFilesOfTheActivity() throws Exception {
        // Here the selected rows are performance files, not evaluation objects: with activity=700,
        // file 600 leads to object 1000 and file 601 to object 1001.
        RunOperation.Result result = run("RecentOutPutOp", "pmd_perffile", "recentoutput", "600,601", "activity=700");

        assertEquals(Collections.singletonList("P1（N1）：未开始考核，无需退出考核。"), result.errors.get("row 601"));
        assertEquals("40", row("epa_actevalobj", 1000).getString("assessstaus"));
        assertEquals("40", row("pbs_flowruproc", 1100).getString("procstatus"));
        // Object 1001 was refused, so its status stays at '10'.
        assertEquals("10", row("epa_actevalobj", 1001).getString("assessstaus"));
    }

    @Test
    public void deleteOnlyNotStartedObjectsAndClearTheirSchemeCycles() throws Exception {
        // Only 1001 is not started; 1000 is started and must be refused.
        RunOperation.Result result = run("EvalObjectJoinedOp", "epa_actevalobj", "delete", "1001,1000");

        assertEquals(Collections.singletonList("P0（N0）：考核进度为“未开始”的评估对象才能删除。"), result.errors.get("row 1000"));
        assertNull(row("epa_actevalobj", 1001));
        // Deleting object 1001 clears the startcycle of scheme object 41, which shares perfile
        // 601.
        assertEquals("", row("epa_assessobject", 41).getString("startcycle"));
        // Object 40 keeps its cycle because its evaluation object 1000 was refused.
        assertEquals("2024Q1", row("epa_assessobject", 40).getString("startcycle"));
    }

    @Test
    public void reAddRebuildsTheExitedObjectInTheSchemeAndTheActivity() throws Exception {
        // Object 1006 has exited (status '40') and belongs to person 503, perffile 603.
        run("EvalObjExitedReAddOp", "epa_actevalobj", "readd", "1006");

        assertNull(row("epa_actevalobj", 1006));
        assertNull(row("epa_interviewobj", 1700));
        // The old scheme object 43 is removed and a new one is built in its place, so the new one
        // has to be found by perfile and not by id.
        assertNull(row("epa_assessobject", 43));
        DynamicObject[] assessObjects = DataStore.query("epa_assessobject", new QFilter[]{new QFilter("perfile", "=", 603L)});
        // Group 30 is the group marked isdefault, and activity 700 lists it in assgroupentry.
        assertEquals(30L, assessObjects[0].getLong("assgroup.id"));
        DynamicObject[] joined = DataStore.query("epa_actevalobj", new QFilter[]{new QFilter("perffile", "=", 603L)});
        // The rebuilt evaluation object starts over as not started ('10') in the same activity and
        // for the same person.
        assertEquals("10", joined[0].getString("assessstaus"));
        assertEquals(700L, joined[0].getLong("activity.id"));
        assertEquals(503L, joined[0].getLong("person.id"));
    }

    @Test
    public void reAddIntoAnActivityWithNoneOfTheSchemesGroupsLeavesTheGroupEmpty() throws Exception {
        DynamicObject exited = row("epa_actevalobj", 1006);
        // Moving 1006 to activity 710, which has no assgroupentry rows, before the re-add sets up
        // the case where the activity holds none of the scheme's groups.
        exited.set("activity", row("epa_activity", 710));
        DataStore.save(exited);
        RunOperation.Result result = run("EvalObjExitedReAddOp", "epa_actevalobj", "readd", "1006");

        assertEquals(1, result.passed.size());
        DynamicObject[] joined = DataStore.query("epa_actevalobj", new QFilter[]{new QFilter("perffile", "=", 603L)});
        assertEquals(710L, joined[0].getLong("activity.id"));
        // The re-add still passes, but no group is assigned.
        assertNull(joined[0].get("assgroup"));
    }

    @Test
    public void responsiblePersonsAreCopiedToTheSchemeObjectAndRemovedFromBoth() throws Exception {
        // Saving object 1000 copies its resperson 503 onto scheme object 40, which it finds
        // through the shared perfile 600.
        run("EvalObjResPersonOp", "epa_actevalobj", "save", "1000");
        assertEquals(503L, row("epa_assessobject", 40).getDynamicObjectCollection("resperson").get(0).getLong("fbasedataid.id"));

        // A second operation on the same object then clears the responsible persons on both the
        // scheme object and the evaluation object.
        run("EvalObjResPersonOp", "epa_actevalobj", "removeresperson", "1000");
        assertTrue(row("epa_assessobject", 40).getDynamicObjectCollection("resperson").isEmpty());
        assertTrue(row("epa_actevalobj", 1000).getDynamicObjectCollection("resperson").isEmpty());
    }

    @Test
    public void removeResPersonClearsTheSchemeObjects() throws Exception {
        // Scheme object 41 starts with resperson 500, and this plugin works on the scheme object
        // directly.
        run("EvalObjRemoveResPersonOp", "epa_assessobject", "removeresperson", "41");

        assertTrue(row("epa_assessobject", 41).getDynamicObjectCollection("resperson").isEmpty());
    }

    @Test
    public void evaluatorsBecomeInactiveTasksOfRolesWaitingToStart() throws Exception {
        // Role 1300 belongs to process 1102 (procstatus '10') and role 1302 to process 1100
        // (procstatus '20'). The option gives bos_user ids 2 and 3 as evaluators.
        RunOperation.Result result = run("SetEvaluatorRoleOp", "pbs_flowrurole", "setevaluatorrole", "1300,1302", "evaluaties=[2,3]");

        // Role 1302 is refused because its process has already moved past the waiting state.
        assertEquals(Collections.singletonList("P0（N0）：评估活动状态不为“待启动”，修改失败。"), result.errors.get("row 1302"));
        DynamicObject[] tasks = DataStore.query("epa_evalflowrutask", new QFilter[]{new QFilter("flowrurole", "=", 1300L)});
        assertEquals(2, tasks.length);
        // One task is created per evaluator in the order given, so the second task holds user 3.
        assertEquals(3L, tasks[1].getLong("handler.id"));
        assertEquals("0", tasks[1].getString("taskstatus"));
        // The new task takes its process (1102) from the role it was created for.
        assertEquals(1102L, tasks[1].getLong("flowruproc.id"));
    }

    @Test
    public void joinFromNotJoinedLeavesTheStoreAsItIs() throws Exception {
        // The whole store is snapshotted as JSON so any write by the plugin would show up as a
        // difference.
        String before = DataStore.toJson();
        RunOperation.Result result = run("JoinEvalObjFromNotJoinOp", "epa_assessobject", "join", "45,42");

        // Both rows pass, including 42 whose group is not in the activity, because only this
        // plugin runs here and no validator is called.
        assertEquals(2, result.passed.size());
        assertEquals(before, DataStore.toJson());
    }

    @Test
    public void joinValidatorRefusesMissingGroupJoinedAndJoinedElsewhere() throws Exception {
        // Running the validator alone shows each rule: 45 is in group 31, which activity 700
        // lists, so it passes.
        RunOperation.Result result = run("validate.JoinObjFromNotJoinValidator", "epa_assessobject", "join", "45,42,44,40");

        assertEquals(Collections.singletonList("P2（N2）：考核活动中无考核组“G32”。"), result.errors.get("row 42"));
        // Scheme object 44 shares perfile 604 with object 1003, which is already in activity 710.
        assertEquals(Collections.singletonList("P4（N4）：已在考核活动“B”参与考核。"), result.errors.get("row 44"));
        // Scheme object 40 already takes part in activity 700 through evaluation object 1000.
        assertEquals(Collections.singletonList("P0（N0）：当前列表未找到该数据，或已加入考核活动。"), result.errors.get("row 40"));
        assertEquals(45L, result.passed.get(0).getLong("id"));
    }

    @Test
    public void monthlyPeriodNeedsTheCyclesAroundTheMonth() throws Exception {
        // Activity 720 has the monthly period 2024M03, and OperateOption.create() supplies no
        // options.
        RunOperation.Result result = RunOperation.run(PACKAGE + "validate.JoinObjFromNotJoinValidator", "epa_assessobject",
                "join", "46,47,45", OperateOption.create(), "720");

        assertEquals(1, result.passed.size());
        // Only 46, whose cycles run from 2024M02 to 2024M06 and so cover March, passes; 47 starts
        // in 2024M04, and 45 is refused as well.
        assertEquals(46L, result.passed.get(0).getLong("id"));
        assertEquals(2, result.errors.size());
    }
}
