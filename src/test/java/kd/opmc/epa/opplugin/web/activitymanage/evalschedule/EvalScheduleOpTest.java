/*
 * The evaluation schedule jobs, run through the operation pipeline of the start on a small store:
 * objects 100 (evaluating, process 200, node 300) and 101 (evaluating, process 201, node 301), 102
 * (completed, with a performance result), 103 (evaluated) and 104 (formulating, process 205);
 * evaluation tasks with their indicator rows, and formulation tasks. A custom term renames 协办人 to 协作人.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Most tests run one operation on a mixed selection of rows, then check the refusals, which
 * result.errors keys as "row <id>", and the rows left in the store.
 */
public class EvalScheduleOpTest {

    /**
     * Runs before each test and loads the fixture rows whose ids every assertion below refers to.
     */
    @Before
    public void setUp() {
        // Links run by id: each indicator row names its task in rutask, each task its process in
        // flowruproc, and each process its object in actevalobj. User 13 has enable '0'. Tasks
        // 1002 and 1003 of object 101 share node 301, while 1007 of the same process is on node
        // 304. Task 1005 of object 103 has no flowrurole. Object 104 has no activity, and its
        // formulation tasks 1500 and 1501 run on process 205.
        DataStore.loadJson("{'bos_user':[{'id':11,'name':'王五'},{'id':12,'name':'赵六'},{'id':13,'name':'孙七','enable':'0'},{'id':14,'name':'周八'}],"
                + "'hrpi_person':[{'id':500,'number':'P001','name':'张三'},{'id':501,'number':'P002','name':'李四'},"
                + "{'id':502,'number':'P003','name':'王芳'},{'id':503,'number':'P004','name':'陈十'}],"
                + "'epa_activity':[{'id':700,'timeplanentry':[{'activity':1},{'activity':4},{'activity':7}]}],"
                + "'epa_actevalobj':[{'id':100,'person':500,'activity':700,'assessnode':4,'nodestatus':'20','nodeindex':2,'evalflowins':200},"
                + "{'id':101,'person':501,'activity':700,'assessnode':4,'nodestatus':'20','nodeindex':2,'evalflowins':201},"
                + "{'id':102,'person':502,'activity':700,'assessnode':7,'nodestatus':'30','nodeindex':3,'assessstaus':'30','evalflowins':202},"
                + "{'id':103,'person':503,'activity':700,'assessnode':4,'nodestatus':'30','nodeindex':2,'evalflowins':203,'score':75},{'id':104,'person':501,'assessnode':1,'nodestatus':'20','nodeindex':1,'formulateflowins':205}],"
                + "'epa_perfresult':[{'id':800,'activity':700,'person':502}],'pbs_custerminology':[{'systerm':'协办人','custerm':'协作人'}],"
                + "'pbs_flowruproc':[{'id':200,'actevalobj':100,'procstatus':'20'},{'id':201,'actevalobj':101,'procstatus':'10'},"
                + "{'id':202,'actevalobj':102,'procstatus':'30'},{'id':203,'actevalobj':103,'procstatus':'30'},{'id':205,'actevalobj':104}],"
                + "'pbs_flowrurole':[{'id':400,'flowruproc':200},{'id':401,'flowruproc':201},{'id':402,'flowruproc':202}],"
                + "'epa_evalflowrutask':[{'id':1000,'flowruproc':200,'flowrunode':300,'flowrurole':400,'handler':11,'taskstatus':'2','cooperator':[{'fbasedataid':14}]},"
                + "{'id':1001,'flowruproc':200,'flowrunode':300,'flowrurole':400,'handler':12,'taskstatus':'5'},"
                + "{'id':1002,'flowruproc':201,'flowrunode':301,'flowrurole':401,'handler':13,'taskstatus':'1'},"
                + "{'id':1003,'flowruproc':201,'flowrunode':301,'flowrurole':401,'handler':11,'taskstatus':'4'},"
                + "{'id':1004,'flowruproc':202,'flowrunode':302,'flowrurole':402,'handler':12,'taskstatus':'5'},"
                + "{'id':1005,'flowruproc':203,'flowrunode':303,'handler':11,'taskstatus':'5'},"
                + "{'id':1007,'flowruproc':201,'flowrunode':304,'flowrurole':401,'handler':14,'taskstatus':'5'}],"
                + "'epa_formulateflowrutask':[{'id':1500,'flowruproc':205,'handler':12,'taskstatus':'1'},{'id':1501,'flowruproc':205,'handler':11,'taskstatus':'4'}],"
                + "'epa_evaltaskentry':[{'id':2000,'rutask':1000,'indicator':900,'weight':60,'score':80},"
                + "{'id':2001,'rutask':1000,'indicator':901,'weight':40,'score':90},{'id':2002,'rutask':1001,'indicator':900,'weight':60,'score':90},"
                + "{'id':2003,'rutask':1001,'indicator':901,'weight':40,'score':70},{'id':2004,'rutask':1002,'indicator':900,'weight':60},"
                + "{'id':2006,'rutask':1004,'indicator':900,'weight':60},{'id':2007,'rutask':1005,'indicator':900,'weight':100,'score':75}]}");
    }

    /**
     * Names a plugin by its simple class name inside this package and always runs it with the
     * operation key "op". Rows are a comma list of ids, and option strings such as "evaluaties=14"
     * go to OpTestSupport.options.
     */
    private static RunOperation.Result run(String plugin, String entityName, String rows, String... options)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web.activitymanage.evalschedule." + plugin, entityName, "op", rows,
                OpTestSupport.options(options));
    }

    /**
     * Gives null when the task no longer loads, so task(id, "id") being null is how the tests
     * check that a task was deleted.
     */
    private static String task(long id, String field) {
        DynamicObject task = DataStore.load("epa_evalflowrutask", id);
        return task == null ? null : task.getString(field);
    }

    /**
     * The loaded row is used without a null check, so call this only for rows the test expects to
     * still exist.
     */
    private static Object score(long entryId) {
        return DataStore.load("epa_evaltaskentry", entryId).get("score");
    }

    /**
     * The tests compare the whole message list of a row, so an extra or missing message fails the
     * assertion.
     */
    private static List<String> errors(String... messages) {
        return Arrays.asList(messages);
    }

    @Test
    public void deleteEvalCrossDeletesRowsOfOpenTasksAndTheEmptiedTask() throws Exception {
        // Row 2004 is the only row of task 1002, on running object 101. Row 2002 is on task 1001,
        // which has status '5'. Row 2006 is on task 1004 of completed object 102.
        RunOperation.Result result = run("DeleteEvalCrossOp", "epa_evaltaskentry", "2004,2002,2006");

        assertEquals(errors("张三（P001）：评估人“赵六”已完成评估，不支持删除。"), result.errors.get("row 2002"));
        assertEquals(errors("王芳（P003）：评估流程“已结束”或被“重置”，不支持删除评估人。"), result.errors.get("row 2006"));
        // Only the two refused rows appear, so deleting row 2004 reported nothing.
        assertEquals(2, result.errors.size());
        assertNull(DataStore.load("epa_evaltaskentry", 2004));
        // Task 1002 lost its only row, so it is deleted as well.
        assertNull(task(1002, "id"));
        // The refused row keeps its score of 90.
        assertEquals(90, ((Number) score(2002)).intValue());
    }

    @Test
    public void deleteEvalTaskDeletesTheTaskWithItsRowsButKeepsTheLastEvaluatorOfANode() throws Exception {
        // Task 1003 is refused as the node's only evaluator, although task 1002 is also on node
        // 301 in the fixture. Task 1002 is deleted together with its row 2004.
        RunOperation.Result result = run("DeleteEvalTaskOp", "epa_evalflowrutask", "1002,1003,1004");

        assertEquals(errors("李四（P002）：评估人“王五”是当前节点唯一的评估人，不支持删除。"), result.errors.get("row 1003"));
        assertEquals(errors("王芳（P003）：评估流程“已结束”或被“重置”，不支持删除评估人。"), result.errors.get("row 1004"));
        assertNull(task(1002, "id"));
        assertNull(DataStore.load("epa_evaltaskentry", 2004));
        // The refused task keeps its fixture status '4'.
        assertEquals("4", task(1003, "taskstatus"));
    }

    @Test
    public void evalCrossDelCooperatorClearsTheCooperatorsOfTheRowsTask() throws Exception {
        // Row 2000 is on task 1000, whose cooperator list holds user 14. Task 1002 of row 2004 has
        // no cooperator.
        RunOperation.Result result = run("EvalCrossDelCooperatorOp", "epa_evaltaskentry", "2000,2004,2006");

        assertEquals(errors("选中了没有协作人的数据，请重新选择。"), result.errors.get("row 2004"));
        assertEquals(errors("王芳（P003）：评估流程“已结束”或被“重置”，不支持删除协作人。"), result.errors.get("row 2006"));
        // Cooperators live on the task rather than the row, so clearing through row 2000 empties
        // task 1000's list.
        assertEquals(0, DataStore.load("epa_evalflowrutask", 1000).getDynamicObjectCollection("cooperator").size());
    }

    @Test
    public void evalDelCooperatorClearsTheCooperatorsOfOpenTasks() throws Exception {
        // Task 1000 has status '2' and is cleared. Task 1001 has status '5' and task 1004 belongs
        // to completed object 102, so both are refused.
        RunOperation.Result result = run("EvalDelCooperatorOp", "epa_evalflowrutask", "1000,1001,1004");

        assertEquals(errors("张三（P001）：评估人“赵六”评估状态为“已评估”，不支持删除协作人。"), result.errors.get("row 1001"));
        assertEquals(errors("王芳（P003）：活动状态已不为“评估中”，不能删除协作人。"), result.errors.get("row 1004"));
        assertEquals(0, DataStore.load("epa_evalflowrutask", 1000).getDynamicObjectCollection("cooperator").size());
    }

    @Test
    public void evalIndicatorTaskPushRemindsTheHandlerOfAnOpenTask() throws Exception {
        // The rows point at task 1000 (status '2', user 11), task 1002 (user 13, disabled) and
        // task 1001 (status '5'), so only the first can produce a reminder.
        RunOperation.Result result = run("EvalIndicatorTaskPushOp", "epa_evaltaskentry", "2000,2004,2002");

        assertEquals(errors("李四（P002）：评估人“孙七”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。"), result.errors.get("row 2004"));
        assertEquals(errors("张三（P001）：评估人“赵六”在当前节点的评估任务状态为“已处理”，不支持催办。"), result.errors.get("row 2002"));
        // A null filter array returns every reminder, so a count of one shows that the refused
        // rows created none.
        DynamicObject[] reminders = DataStore.query("pbs_flowruremind", null);
        assertEquals(1, reminders.length);
        assertEquals(1000L, reminders[0].getLong("rutaskid"));
        // receiver.name reads through the reference to user 11, the handler of task 1000.
        assertEquals("王五", reminders[0].getString("receiver.name"));
    }

    @Test
    public void evalTaskPushRemindsTheHandlersOfOpenTasks() throws Exception {
        RunOperation.Result result = run("EvalTaskPushOp", "epa_evalflowrutask", "1000,1002,1001");

        assertEquals(errors("李四（P002）：评估人“孙七”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。"), result.errors.get("row 1002"));
        assertEquals(errors("张三（P001）：评估人“赵六”在当前节点的评估任务状态为“已处理”，不支持催办。"), result.errors.get("row 1001"));
        // The filtered query ties the one reminder to task 1000. The unfiltered count on the next
        // line shows there is no other reminder.
        assertEquals(1, DataStore.query("pbs_flowruremind", new QFilter[]{new QFilter("rutaskid", "=", 1000L)}).length);
        assertEquals(1, DataStore.query("pbs_flowruremind", null).length);
    }

    @Test
    public void modifyEvalCrossMovesTheRowToANewTaskOfTheEvaluator() throws Exception {
        // Row 2004 is on task 1002 of node 301. User 14 has no task on that node, since its task
        // 1007 is on node 304, so a new task is expected.
        RunOperation.Result result = run("ModifyEvalCrossOp", "epa_evaltaskentry", "2004,2003", "evaluaties=14");

        assertEquals(errors("张三（P001）：评估人“赵六”已完成评估，不支持调整。"), result.errors.get("row 2003"));
        DynamicObject newTask = DataStore.load("epa_evaltaskentry", 2004).getDynamicObject("rutask");
        assertEquals(14L, newTask.getLong("handler.id"));
        assertEquals(301L, newTask.getLong("flowrunode.id"));
        assertEquals("1", newTask.getString("taskstatus"));
        // Moving its only row away leaves task 1002 empty, and it is deleted.
        assertNull(task(1002, "id"));
    }

    @Test
    public void modifyEvalCrossLeavesTheRowsOfAnObjectNoLongerEvaluating() throws Exception {
        // Task 1004 is set to status '2' first, so the refusal that remains comes from the
        // finished process of object 102 and not from the task status.
        DynamicObject open = DataStore.load("epa_evalflowrutask", 1004);
        open.set("taskstatus", "2");
        DataStore.save(open);
        RunOperation.Result result = run("ModifyEvalCrossOp", "epa_evaltaskentry", "2006", "evaluaties=14");

        assertEquals(errors("王芳（P003）：评估流程“已结束”或被“重置”，不支持调整评估人。"), result.errors.get("row 2006"));
        // The refused row still points at its old task.
        assertEquals(1004L, DataStore.load("epa_evaltaskentry", 2006).getLong("rutask.id"));
    }

    @Test
    public void modifyEvalPersonGivesOpenTasksTheNewEvaluator() throws Exception {
        // Only task 1000 takes user 14. Task 1001 is refused for its status '5' and task 1004 for
        // its finished process, so both keep their handlers.
        RunOperation.Result result = run("ModifyEvalPersonOp", "epa_evalflowrutask", "1000,1001,1004", "evaluaties=14");

        assertEquals(errors("张三（P001）：评估人“赵六”在当前节点的评估任务状态为“已处理”，不支持调整。"), result.errors.get("row 1001"));
        assertEquals(errors("王芳（P003）：评估流程“已结束”或被“重置”，不支持调整评估人。"), result.errors.get("row 1004"));
        assertEquals("周八", task(1000, "handler.name"));
        assertEquals("赵六", task(1001, "handler.name"));
    }

    @Test
    public void refreshScoreWeighsTheAverageScoreOfEachIndicator() throws Exception {
        // Object 100 has rows on tasks 1000 and 1001. Object 102 sits at node 7 with nodestatus
        // '30' and is refused.
        RunOperation.Result result = run("RefreshScoreOp", "epa_actevalobj", "100,102");

        // Worked through: indicator 900 averages (80 + 90) / 2 = 85 and indicator 901 averages (90
        // + 70) / 2 = 80, so 85 × 0.6 + 80 × 0.4 = 51 + 32 = 83. The score is compared with
        // compareTo because BigDecimal.equals also compares scale.
        assertEquals(errors("王芳（P003）：已不在评估节点，不支持重新算分。"), result.errors.get("row 102"));
        // (80 + 90) / 2 * 60% + (90 + 70) / 2 * 40%
        assertEquals(0, new BigDecimal("83").compareTo(DataStore.load("epa_actevalobj", 100).getBigDecimal("score")));
    }

    @Test
    public void importedScoresAndTheRefreshTakeOnlyTheRowsOfTheCurrentProcess() throws Exception {
        // an earlier, terminated process of object 100 with an expired task that holds a score
        DataStore.save(DataStore.newRows("pbs_flowruproc", "[{'id':206,'actevalobj':100,'procstatus':'40'}]")[0]);
        // Task 1008 belongs to user 11, the same evaluator as task 1000 in the current process
        // 200. The import must therefore pick the task by process and not by evaluator alone.
        DataStore.save(DataStore.newRows("epa_evalflowrutask", "[{'id':1008,'flowruproc':206,'handler':11,'taskstatus':'8'}]")[0]);
        DataStore.save(DataStore.newRows("epa_evaltaskentry", "[{'id':2010,'rutask':1008,'indicator':900,'weight':60,'score':10}]")[0]);
        // The import is in another package and uses the operation key "save" with JSON rows, so it
        // calls RunOperation directly. Its score of 100 should land on row 2000 of task 1000.
        RunOperation.run("kd.opmc.epa.opplugin.web.activitymanage.importindsoi.IndScoreSavaOp", "epa_importindsoi", "save",
                "[{'actevalobj':100,'indicator':900,'evaluator':11,'score':100}]", OpTestSupport.options());
        run("RefreshScoreOp", "epa_actevalobj", "100");

        // Row 2010 keeps its 10. If it had been counted, indicator 900 would average (100 + 90 +
        // 10) / 3 ≈ 66.7 and the total would not be 89.
        assertEquals(10, ((Number) score(2010)).intValue());
        // (100 + 90) / 2 * 60% + (90 + 70) / 2 * 40%
        assertEquals(0, new BigDecimal("89").compareTo(DataStore.load("epa_actevalobj", 100).getBigDecimal("score")));
    }

    @Test
    public void resetEvalCompleteBringsAnEvaluatedObjectBackToEvaluating() throws Exception {
        // Object 103 has nodestatus '30' at nodeindex 2, matching the option nodeindex=2. Object
        // 102 is at nodeindex 3 and is refused.
        RunOperation.Result result = run("ResetEvalCompleteOp", "epa_actevalobj", "103,102", "activity=700", "nodeindex=2");

        assertEquals(errors("王芳（P003）：已进入其它“考核步骤”或已被“重置”，不支持重置。"), result.errors.get("row 102"));
        // After the reset, object 103's score is cleared, its task 1005 goes back to '1', row 2007
        // loses its 75, and process 203 returns to '20', the status that running process 200 has.
        DynamicObject obj = DataStore.load("epa_actevalobj", 103);
        assertEquals("20", obj.getString("nodestatus"));
        assertNull(obj.get("score"));
        assertEquals("1", task(1005, "taskstatus"));
        assertNull(score(2007));
        assertEquals("20", DataStore.load("pbs_flowruproc", 203).getString("procstatus"));
    }

    @Test
    public void resetEvalStartsTheEvaluationOver() throws Exception {
        // Object 102 has nodestatus '30' and is refused. Both tasks of object 100 are reopened,
        // even task 1001 with status '5'.
        RunOperation.Result result = run("ResetEvalOp", "epa_actevalobj", "100,102");

        assertEquals(errors("王芳（P003）：“绩效评估>评估中”列表中找不到该评估对象，请检查后再执行。"), result.errors.get("row 102"));
        assertEquals("1", task(1000, "taskstatus"));
        assertEquals("1", task(1001, "taskstatus"));
        // Scores are cleared on both tasks, for example row 2000 on task 1000 and row 2003 on task
        // 1001.
        assertNull(score(2000));
        assertNull(score(2003));
    }

    @Test
    public void returnEvalCrossReopensAnEvaluatedTaskAndClearsTheReturnedIndicators() throws Exception {
        // Row 2002 is on evaluated task 1001 and row 2000 on task 1000, which has status '2'. The
        // reason option is stored in the task's returnreason.
        RunOperation.Result result = run("ReturnEvalCrossOp", "epa_evaltaskentry", "2002,2000,2006", "reason=重评");

        assertEquals(errors("张三（P001）：评估人“王五”的评估任务状态为“处理中”，不支持驳回。"), result.errors.get("row 2000"));
        assertEquals(errors("王芳（P003）：已不在评估中。"), result.errors.get("row 2006"));
        assertEquals("1", task(1001, "taskstatus"));
        assertEquals("重评", task(1001, "returnreason"));
        assertNull(score(2002));
        // Only the returned row loses its score. Row 2003 is on the same task but was not
        // selected, so it keeps its 70.
        assertEquals(70, ((Number) score(2003)).intValue());
    }

    @Test
    public void returnEvalReopensAllTasksOrNone() throws Exception {
        // Task 1004 of completed object 102 makes the whole run fail with one message, and task
        // 1001 keeps its status '5', so no task is returned partway.
        RunOperation.Result refused = run("ReturnEvalOp", "epa_evalflowrutask", "1001,1004");
        assertEquals("退回失败，评估对象已不在评估业务活动中。", refused.failure);
        assertEquals("5", task(1001, "taskstatus"));

        // Task 1001 (process 200) and task 1007 (process 201) both have status '5', both pass, and
        // both are reopened with the reason.
        RunOperation.Result result = run("ReturnEvalOp", "epa_evalflowrutask", "1001,1007", "reason=重评");
        assertEquals(2, result.passed.size());
        assertEquals("1", task(1001, "taskstatus"));
        assertEquals("重评", task(1007, "returnreason"));
    }

    @Test
    public void sendEvalTaskSendsATaskToBeStartedAndRunsItsProcess() throws Exception {
        // Task 1003 has status '4' and is sent. Task 1000 has status '2' and is refused.
        RunOperation.Result result = run("SendEvalTaskOp", "epa_evalflowrutask", "1003,1000");

        assertEquals(errors("张三（P001）：评估人“王五”在当前节点的评估任务已不在“等待中”。"), result.errors.get("row 1000"));
        assertEquals("1", task(1003, "taskstatus"));
        // Sending also moves process 201 from its fixture status '10' to '20'.
        assertEquals("20", DataStore.load("pbs_flowruproc", 201).getString("procstatus"));
    }

    @Test
    public void aNewEvaluatorMustBeAUserAndNotYetOneOfTheNode() throws Exception {
        // User 11 already has task 1003 on node 301 of object 101, so the change is refused.
        assertEquals(errors("李四（P002）：“王五”已是当前节点的评估人，不支持调整。"),
                run("ModifyEvalPersonOp", "epa_evalflowrutask", "1002", "evaluaties=11").errors.get("row 1002"));
        // No user in the fixture has id 99.
        assertEquals(errors("李四（P002）：新评估人不存在。"),
                run("ModifyEvalPersonOp", "epa_evalflowrutask", "1002", "evaluaties=99").errors.get("row 1002"));
        // An indicator row goes to the evaluator's task that the node already has, reopened when evaluated.
        DynamicObject evaluated = DataStore.load("epa_evalflowrutask", 1003);
        // Task 1003 is marked '5' so that moving a row onto it must reopen it.
        evaluated.set("taskstatus", "5");
        DataStore.save(evaluated);
        run("ModifyEvalCrossOp", "epa_evaltaskentry", "2004", "evaluaties=11");
        // The row joins user 11's existing task 1003 instead of a new one, and task 1002, left
        // empty, is deleted.
        assertEquals(1003L, DataStore.load("epa_evaltaskentry", 2004).getLong("rutask.id"));
        assertEquals("1", task(1003, "taskstatus"));
        assertNull(task(1002, "id"));
    }

    @Test
    public void aCompletedObjectIsResetToTheEvaluationNodeUnlessItHasAPerformanceResult() throws Exception {
        // Object 102 has performance result 800, so it is refused and its assessstaus stays '30'.
        RunOperation.Result result = run("ResetEvalCompleteOp", "epa_actevalobj", "102", "activity=700", "nodeindex=3");

        assertEquals(errors("王芳（P003）：已生成绩效结果，不支持重置。"), result.errors.get("row 102"));
        assertEquals("30", DataStore.load("epa_actevalobj", 102).getString("assessstaus"));

        // With result 800 gone, the same reset passes. The object moves to node 4, which comes
        // just before node 7 in the activity's time plan, at nodeindex 2.
        DataStore.delete("epa_perfresult", Arrays.asList(800L));
        assertEquals(1, run("ResetEvalCompleteOp", "epa_actevalobj", "102", "activity=700", "nodeindex=3").passed.size());
        DynamicObject obj = DataStore.load("epa_actevalobj", 102);
        assertEquals(4L, obj.getLong("assessnode.id"));
        assertEquals(2, obj.getInt("nodeindex"));
        assertEquals("20", obj.getString("assessstaus"));
    }

    @Test
    public void formulationTasksAreRemindedWhenOpenAndSentWhenToBeStarted() throws Exception {
        // With OP_SOURCE=formulate, the operation works on formulation tasks of object 104. Task
        // 1500 has status '1' and gets the reminder, while task 1501 has status '4' and is
        // refused.
        RunOperation.Result pushed = run("EvalTaskPushOp", "epa_formulateflowrutask", "1500,1501", "OP_SOURCE=formulate");
        assertEquals(errors("李四（P002）：制定人“王五”在当前节点的制定任务状态为“待开始”，不支持催办。"), pushed.errors.get("row 1501"));
        assertEquals(1500L, DataStore.query("pbs_flowruremind", null)[0].getLong("rutaskid"));

        // Sending works the other way round: task 1501 with status '4' is sent and becomes '1',
        // while task 1500 is refused.
        RunOperation.Result sent = run("SendEvalTaskOp", "epa_formulateflowrutask", "1501,1500", "OP_SOURCE=formulate");
        assertEquals(errors("李四（P002）：“等待中”的数据才能发送制定任务。"), sent.errors.get("row 1500"));
        assertEquals("1", DataStore.load("epa_formulateflowrutask", 1501).getString("taskstatus"));
    }
}
