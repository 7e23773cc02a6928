/*
 * The calibration process jobs, run through the operation pipeline of the start on a small store:
 * group 900 (to calibrate, activity 100 to start, workflow 860 with handlers 11 then 12), group 901
 * (calibrating in process 1200: task 1300 submitted, 1301 waiting for user 12) and group 902
 * (calibrating in process 1201, its waiting task's handler 13 disabled); group 903 is completed.
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Every test runs one operation plugin by class name through RunOperation. It then checks the
 * per-row error lists, keyed "row <id>" in result.errors, and the rows the plugin left in
 * DataStore.
 */
public class CalibProcessOpTest {

    @Before
    public void setUp() {
        // JUnit runs this before each test. Entry rows sit nested under their parent: group 901's
        // procentry rows 9011 and 9012 pair tasks 1301 and 1300 with deal user 14, and only 9011
        // is flagged ischange. Workflow 860's nodes carry their handlers as users rows with
        // fbasedataid.
        DataStore.loadJson("{'bos_user':[{'id':11,'name':'甲'},{'id':12,'name':'乙'},{'id':13,'name':'丙','enable':'0'},{'id':14,'name':'丁'}],"
                + "'hrpi_person':[{'id':500,'name':'张伟','number':'E1'}],"
                + "'epa_actevalobj':[{'id':1000,'person':500,'calibstatus':'20'},{'id':1001,'calibstatus':'20'},{'id':1002,'calibstatus':'20'}],"
                + "'epa_calibactivity':[{'id':100,'datastatus':'10'},{'id':101,'datastatus':'20'}],"
                + "'epa_calibgroup':[{'id':900,'number':'G1','name':'一组','calibactivity':100,'datastatus':'10','perflevel':800,'workflow':860},"
                + "{'id':901,'number':'G2','name':'二组','calibactivity':101,'datastatus':'20','ruproc':1200,"
                + "'procentry':[{'id':9011,'dealuser':14,'taskid':1301,'ischange':true},{'id':9012,'dealuser':14,'taskid':1300,'ischange':false}]},"
                + "{'id':902,'number':'G3','name':'三组','calibactivity':101,'datastatus':'20','ruproc':1201},{'id':903,'datastatus':'30'}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'calibactivity':100,'actevalobj':1000},"
                + "{'id':951,'calibgroup':901,'calibactivity':101,'actevalobj':1001,'csop':88,'clop':'A','csoplevel':800},"
                + "{'id':952,'calibgroup':902,'calibactivity':101,'actevalobj':1002}],"
                + "'pbs_workflow':[{'id':860,'number':'G1','nodeentry':[{'id':8601,'nodename':'校准','nodeseq':1,'users':[{'id':8602,'fbasedataid':11}]},"
                + "{'id':8603,'nodename':'审核','nodeseq':2,'users':[{'id':8604,'fbasedataid':12}]}]}],"
                + "'pbs_flowruproc':[{'id':1200,'calibgroup':901,'procstatus':'20'},{'id':1201,'calibgroup':902,'procstatus':'20'}],"
                + "'epa_calibflowrutask':[{'id':1300,'flowruproc':1200,'handler':11,'taskstatus':'5'},{'id':1301,'flowruproc':1200,'handler':12,'taskstatus':'1'},"
                + "{'id':1302,'flowruproc':1201,'handler':13,'taskstatus':'1'}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows)
            throws ReflectiveOperationException {
        // Prefixes the calibration package, so tests pass a short class name that may reach into a
        // subpackage, as "validator.CalibGroupBeginProcessValidator" does; rows is a
        // comma-separated list of ids.
        return RunOperation.run("kd.opmc.epa.opplugin.web.calibration." + plugin, entityName, operationKey, rows,
                OpTestSupport.options());
    }

    private static DynamicObject load(String entityName, long id) {
        return DataStore.load(entityName, id);
    }

    /** The handler and status of each task of the group's process, in node order. */
    private static List<String> tasksOfGroup(long groupId) {
        // Goes from the group to its running process through the ruproc reference, then renders
        // each task of that process as "handler:status"; for group 901 as loaded this gives "11:5"
        // and "12:1".
        long procId = load("epa_calibgroup", groupId).getLong("ruproc.id");
        return Arrays.stream(DataStore.query("epa_calibflowrutask", new QFilter[]{new QFilter("flowruproc", "=", procId)}))
                .map(task -> task.getLong("handler.id") + ":" + task.getString("taskstatus")).collect(Collectors.toList());
    }

    private static List<Long> remindedTasks() {
        // The query gets no filter and each remind row is reduced to the id of the task it reminds
        // of; tests compare the whole list, so an extra reminder would show.
        return Arrays.stream(DataStore.query("pbs_flowruremind", null)).map(remind -> remind.getLong("rutaskid")).collect(Collectors.toList());
    }

    @Test
    public void beginStartsTheGroupsProcessAndActivatesItsActivity() throws Exception {
        // Rows 900 and 903 go in one call; 903 is refused while 900 still starts, so a refused row
        // doesn't stop the rest of the batch.
        RunOperation.Result result = run("CalibGroupBeginProcessOp", "epa_calibgroup", "beginprocess", "900,903");

        assertEquals(Collections.singletonList("已完成的校准组，不支持此操作。"), result.errors.get("row 903"));
        assertEquals("20", load("epa_calibgroup", 900).getString("datastatus"));
        // There is one task per workflow node: the first node's handler 11 gets status "1", the
        // same as the loaded waiting task 1301, and the second node's handler 12 gets "0".
        assertEquals(Arrays.asList("11:1", "12:0"), tasksOfGroup(900));
        assertEquals("20", load("epa_calibactivity", 100).getString("datastatus"));
        // setUp loads no batch flow task, so the row read here can only be one the start created.
        assertEquals("1", DataStore.query("pbs_batchflowtask", null)[0].getString("taskstatus"));
    }

    @Test
    public void startFromAGroupMemberStartsTheMembersGroup() throws Exception {
        // Member 950 belongs to group 900, so starting from the member must leave the group and
        // its tasks as beginprocess on the group does.
        run("CalibGroupObjStartCalibOp", "epa_calibgroupobj", "startcalib", "950");

        assertEquals("20", load("epa_calibgroup", 900).getString("datastatus"));
        assertEquals(Arrays.asList("11:1", "12:0"), tasksOfGroup(900));
    }

    @Test
    public void changeHandlerGivesTheChangedNodesTaskToTheNewHandler() throws Exception {
        // Only entry 9011 is flagged ischange, so task 1301 passes to its deal user 14 and keeps
        // status "1", while task 1300 keeps handler 11.
        run("CalibGroupChangeHandlerOp", "epa_calibgroup", "changehandler", "901");

        assertEquals(Arrays.asList("11:5", "14:1"), tasksOfGroup(901));
    }

    @Test
    public void changeHandlerGoesOnPastAGroupWithoutNodes() throws Exception {
        // Group 902 has no procentry rows and comes first, yet 901 must end with the same tasks as
        // when changed alone.
        run("CalibGroupChangeHandlerOp", "epa_calibgroup", "changehandler", "902,901");

        assertEquals(Arrays.asList("11:5", "14:1"), tasksOfGroup(901));
    }

    @Test
    public void finishEndsTheGroupWithAResultAndItsProcess() throws Exception {
        // 900 is still to calibrate and 902's only member 952 carries no csop or clop, so only 901
        // is finished, since its member 951 holds clop "A".
        RunOperation.Result result = run("CalibGroupFinishOp", "epa_calibgroup", "finish", "900,901,902");

        assertEquals(Collections.singletonList("待校准的校准组，不支持此操作。"), result.errors.get("row 900"));
        assertEquals(Collections.singletonList("还未产生校准结果，不支持操作。"), result.errors.get("row 902"));
        assertEquals("30", load("epa_calibgroup", 901).getString("datastatus"));
        DynamicObject evalObj = load("epa_actevalobj", 1001);
        // The member's level reaches evaluation object 1001 together with the finished calibration
        // status.
        assertEquals("30", evalObj.getString("calibstatus"));
        assertEquals("A", evalObj.getString("clop"));
        assertEquals("30", load("pbs_flowruproc", 1200).getString("procstatus"));
        // Submitted task 1300 keeps "5", while waiting task 1301 is moved to "8" as process 1200
        // ends.
        assertEquals(Arrays.asList("11:5", "12:8"), tasksOfGroup(901));
    }

    @Test
    public void pushRemindsTheOpenTasksOfTheMembersGroup() throws Exception {
        // Member 951 is in group 901, with task 1300 submitted and 1301 waiting; only the waiting
        // one is reminded.
        RunOperation.Result result = run("CalibGroupObjPushOp", "epa_calibgroupobj", "push", "951");

        assertEquals(0, result.errors.size());
        assertEquals(Collections.singletonList(1301L), remindedTasks());
    }

    @Test
    public void urgeRemindsTheHandlersThatCanReceiveIt() throws Exception {
        // 900 is refused as to calibrate and 902's waiting task belongs to disabled user 13, so
        // the single reminder is for 901's task 1301.
        RunOperation.Result result = run("CalibGroupUrgOp", "epa_calibgroup", "urge", "900,901,902");

        assertEquals(Collections.singletonList("待校准的校准组，不支持此操作。"), result.errors.get("row 900"));
        assertEquals(Collections.singletonList("当前处理人无法收到消息，请及时联系确认处理人。"), result.errors.get("row 902"));
        assertEquals(Collections.singletonList(1301L), remindedTasks());
    }

    @Test
    public void aChangeOfASubmittedTaskFailsAndUndoesTheOtherChanges() throws Exception {
        DynamicObject group = load("epa_calibgroup", 901);
        // Also flags the second procentry row, 9012, which points at the already submitted task
        // 1300.
        group.getDynamicObjectCollection("procentry").get(1).set("ischange", true);
        DataStore.save(group);

        RunOperation.Result result = run("CalibGroupChangeHandlerOp", "epa_calibgroup", "changehandler", "901");

        // The refusal is the whole call's failure rather than a row error, and 9011's change of
        // task 1301 to user 14 goes back with it, leaving "12:1".
        assertEquals("存在校准人已提交校准任务，无法调整处理人。", result.failure);
        assertEquals(Arrays.asList("11:5", "12:1"), tasksOfGroup(901));
    }

    @Test
    public void aStartIsRefusedForDisabledHandlersMembersNoLongerCalibratingAndALevelRuleOfAnotherRecord() throws Exception {
        DynamicObject user = load("bos_user", 12);
        // User 12 handles workflow 860's second node, so disabling it must block group 900's start
        // with a message naming that user.
        user.set("enable", "0");
        DataStore.save(user);
        assertEquals(Collections.singletonList("校准流程处理人“乙”的系统账号异常，无法收到校准任务，请调整后再发起流程。"),
                run("CalibGroupBeginProcessOp", "epa_calibgroup", "beginprocess", "900").errors.get("row 900"));

        // Loads another set of rows for the next two starts. Object 1000, behind member 950, now
        // has calibration status "30", and object 1001 has three calibration records over task
        // 1300 (status "5") and task 1301 (status "1").
        DataStore.loadJson("{'bos_user':[{'id':11}],'hrpi_person':[{'id':500,'name':'张伟','number':'E1'}],"
                + "'epa_actevalobj':[{'id':1000,'person':500,'calibstatus':'30'},{'id':1001,'person':500,'calibstatus':'20'}],"
                + "'epa_calibgroup':[{'id':900,'number':'G1','datastatus':'10','perflevel':800,'workflow':860},{'id':901,'number':'G2','datastatus':'10','perflevel':800,'workflow':861}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'actevalobj':1000},{'id':951,'calibgroup':901,'actevalobj':1001}],"
                + "'pbs_workflow':[{'id':860,'number':'G1','nodeentry':[{'id':8601,'users':[{'id':8602,'fbasedataid':11}]}]},"
                + "{'id':861,'number':'G2','nodeentry':[{'id':8611,'users':[{'id':8612,'fbasedataid':11}]}]}],"
                + "'epa_calibflowrutask':[{'id':1300,'taskstatus':'5'},{'id':1301,'taskstatus':'1'}],"
                + "'epa_calibrecord':[{'id':1400,'actevalobj':1001,'rutask':1300,'csoplevel':800},{'id':1401,'actevalobj':1001,'rutask':1300,'csoplevel':801},"
                + "{'id':1402,'actevalobj':1001,'rutask':1301,'csoplevel':800}]}");
        // The message puts the person's name and number from hrpi_person 500 as "name（number）"
        // before the reason.
        assertEquals(Collections.singletonList("张伟（E1）：已不在校准中，不支持发起流程。"),
                run("CalibGroupObjStartCalibOp", "epa_calibgroupobj", "startcalib", "950").errors.get("row 950"));
        // The latest record of a submitted task (1401) has another level rule; 1402's task is still open.
        assertEquals(Collections.singletonList("校验所有等级按比例计算出人数是否符合｛人数上限≥组内总人数&&人数下限≤组内总人数｝。"),
                run("CalibGroupObjStartCalibOp", "epa_calibgroupobj", "startcalib", "951").errors.get("row 951"));
    }

    @Test
    public void aStartInABatchRefusesOnlyTheGroupWhoseOwnMembersFail() throws Exception {
        // Group 904's member 1002 is also a member of group 902, which is calibrating.
        DataStore.save(DataStore.newRows("epa_calibgroup", "[{'id':904,'number':'G1','calibactivity':100,'datastatus':'10','workflow':860}]")[0]);
        DataStore.save(DataStore.newRows("epa_calibgroupobj", "[{'id':953,'calibgroup':904,'calibactivity':100,'actevalobj':1002}]")[0]);
        String validator = "validator.CalibGroupBeginProcessValidator";
        // The validator runs alone on 900 and 904; only row 904 collects errors, so 900 passes in
        // the same batch.
        assertEquals(Collections.singleton("row 904"), run(validator, "epa_calibgroup", "beginprocess", "900,904").errors.keySet());

        // Once group 902 is completed, 1002 is no longer calibrating.
        DynamicObject group = load("epa_calibgroup", 902);
        // Completing group 902 and object 1002 removes the calibrating state 1002 had, yet 904 is
        // still the only refused row.
        group.set("datastatus", "30");
        DataStore.save(group);
        DynamicObject member = load("epa_actevalobj", 1002);
        member.set("calibstatus", "30");
        DataStore.save(member);
        assertEquals(Collections.singleton("row 904"), run(validator, "epa_calibgroup", "beginprocess", "900,904").errors.keySet());
    }

    @Test
    public void whileAGroupsStartIsUnderWayItsUrgeIsRefused() throws Exception {
        // A batch flow task for bizid 902 with tasktype "3" and taskstatus "0" marks a start of
        // group 902 that has not ended.
        DataStore.save(DataStore.newRows("pbs_batchflowtask", "[{'bizid':902,'tasktype':'3','taskstatus':'0'}]")[0]);

        RunOperation.Result result = run("CalibGroupUrgOp", "epa_calibgroup", "urge", "901,902");

        // The message names group 902 and is filed under row 901. The reminder list stays empty,
        // so 901's task 1301 is not reminded either.
        assertEquals(Collections.singletonList("三组绩效校准流程正在启动，请稍后再试。"), result.errors.get("row 901"));
        assertEquals(Collections.emptyList(), remindedTasks());
    }
}
