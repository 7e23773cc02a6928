/*
 * The target formulation schedule jobs, run through the operation pipeline of the start on a small
 * store: objects 100 (formulating on workflow version 90, indicators 60% scored 80 and 40% scored 90,
 * process 200: tasks 1000 processing with cooperator 14 and 1001 processed, role 400), 101
 * (formulating, process 201: tasks 1002 and 1003 waiting, role 401; task 1006 not active, role 406
 * of a later node), 102
 * (formulated, with an evaluation process 210), 103 (evaluating), 104 (process 204 not started, role
 * 404) and 105 (not started, dispatched in a batch, role 405).
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import static kd.opmc.epa.opplugin.web.OpTestSupport.handlers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
 * Each test runs one formulation plugin on selected tasks, roles or objects through RunOperation
 * with the fixed operation key "op", then reads the store back to see what was written.
 */
public class FormulateScheduleOpTest {
    /**
     * Every task-level test reads and writes this entity.
     */
    private static final String TASK = "epa_formulateflowrutask";

    @Before
    public void setUp() {
        // Tasks 1000 and 1001 belong to role 400 on node 300, which is the current node of process
        // 200. Tasks 1002 and 1003 belong to role 401 on node 301, the current node of process
        // 201. Task 1006 sits on role 406 at node 306. Lock 1200 is held by user 11 on task 1003,
        // and lock 1201 by user 12 on task 1001. Batch task 1300 points to object 105.
        DataStore.loadJson("{'pbs_workflow':[{'id':89,'boid':89},{'id':90,'boid':89,'workflowtype':'1'}],"
                + "'epa_areains':[{'id':900,'indicatorentry':[{'weight':60,'score':80},{'weight':40,'score':90}]}],'bos_user':[{'id':11,'name':'王五'},{'id':12,'name':'赵六'},{'id':13,'name':'孙七'},{'id':14,'name':'周八'},{'id':15,'name':'吴九'}],"
                + "'hrpi_person':[{'id':500,'number':'P001','name':'张三'},{'id':501,'number':'P002','name':'李四'},{'id':502,'number':'P003','name':'王芳'},"
                + "{'id':503,'number':'P004','name':'陈十'},{'id':504,'number':'P005','name':'刘一'},{'id':505,'number':'P006','name':'钱二'}],"
                + "'epa_activity':[{'id':700,'timeplanentry':[{'activity':1},{'activity':4}]}],"
                + "'epa_actevalobj':[{'id':100,'person':500,'activity':700,'assessnode':1,'nodestatus':'20','nodeindex':1,'formulateflow':90,'formulateflowins':200,"
                + "'areaentry':[{'areareg':2,'areains':900}]},"
                + "{'id':101,'person':501,'activity':700,'assessnode':1,'nodestatus':'20','nodeindex':1,'formulateflow':90,'formulateflowins':201},"
                + "{'id':102,'person':502,'activity':700,'assessnode':1,'nodestatus':'30','nodeindex':1,'formulateflowins':202,'evalflowins':210},"
                + "{'id':103,'person':503,'assessnode':4,'nodestatus':'20','nodeindex':2,'formulateflowins':203},"
                + "{'id':104,'person':504,'assessnode':1,'nodestatus':'10','nodeindex':1,'formulateflowins':204},"
                + "{'id':105,'person':505,'assessnode':1,'nodestatus':'10','nodeindex':1,'formulateflowins':205}],"
                + "'pbs_flowruproc':[{'id':200,'actevalobj':100,'procstatus':'20','currentnode':300},{'id':201,'actevalobj':101,'procstatus':'20','currentnode':301},"
                + "{'id':202,'actevalobj':102,'procstatus':'30'},{'id':203,'actevalobj':103,'procstatus':'30'},{'id':204,'actevalobj':104,'procstatus':'10'},"
                + "{'id':205,'actevalobj':105,'procstatus':'10'},{'id':210,'actevalobj':102,'procstatus':'10'}],"
                + "'pbs_flowrunode':[{'id':300,'flowruproc':200},{'id':301,'flowruproc':201},{'id':304,'flowruproc':204},{'id':306,'flowruproc':201}],"
                + "'pbs_flowrurole':[{'id':400,'flowruproc':200,'flowrunode':300,'rolestatus':'1'},{'id':401,'flowruproc':201,'flowrunode':301},"
                + "{'id':403,'flowruproc':203},{'id':404,'flowruproc':204,'flowrunode':304},{'id':405,'flowruproc':205},{'id':406,'flowruproc':201,'flowrunode':306}],"
                + "'epa_formulateflowrutask':[{'id':1000,'flowruproc':200,'flowrunode':300,'flowrurole':400,'handler':11,'taskstatus':'2','cooperator':[{'fbasedataid':14}]},"
                + "{'id':1001,'flowruproc':200,'flowrunode':300,'flowrurole':400,'handler':12,'taskstatus':'5'},"
                + "{'id':1002,'flowruproc':201,'flowrunode':301,'flowrurole':401,'handler':13,'taskstatus':'1'},"
                + "{'id':1003,'flowruproc':201,'flowrunode':301,'flowrurole':401,'handler':11,'taskstatus':'1'},"
                + "{'id':1005,'flowruproc':203,'flowrurole':403,'handler':11,'taskstatus':'5'},"
                + "{'id':1006,'flowruproc':201,'flowrunode':306,'flowrurole':406,'handler':12,'taskstatus':'0'}],"
                + "'epa_taskviewlock':[{'id':1200,'rutaskid':1003,'user':11},{'id':1201,'rutaskid':1001,'user':12}],"
                + "'pbs_batchflowtask':[{'id':1300,'bizid':105,'tasktype':'1','taskstatus':'1'}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String rows, String... options)
            throws ReflectiveOperationException {
        // Unlike the activity test helper, no trailing argument is passed to RunOperation here.
        return RunOperation.run("kd.opmc.epa.opplugin.web.activitymanage.formulateschedule." + plugin, entityName, "op", rows,
                OpTestSupport.options(options));
    }

    private static DynamicObject task(long id) {
        return DataStore.load(TASK, id);
    }

    private static List<Long> cooperators(long taskId) {
        // Reads the user ids in the task's cooperator collection in stored order, so the tests can
        // check both which users are present and their order.
        return task(taskId).getDynamicObjectCollection("cooperator").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    private static DynamicObject[] roleTasks(long roleId) {
        // Tests index into the result (for example [1] or [2]), relying on newly created tasks
        // coming after the existing ones of the role.
        return DataStore.query(TASK, new QFilter[]{new QFilter("flowrurole", "=", roleId)});
    }

    private static List<String> errors(String... messages) {
        return Arrays.asList(messages);
    }

    @Test
    public void addCooperatorAddsTheUsersToTheSelectedTasks() throws Exception {
        // User 15 is passed as the cooperator to add, and tasks 1000 and 1005 are the selected
        // ones.
        RunOperation.Result result = run("FormulateAddCooperatorOp", TASK, "1000,1005", handlers(Arrays.asList(1000L, 1005L), 15L));

        // Task 1005 belongs to process 203 of object 103, which sits at assessnode 4, so it is
        // refused.
        assertEquals(errors("陈十（P004）：制定对象的考核进度已不在“指标制定-制定中”，不支持新增协办人。"), result.errors.get("row 1005"));
        // The new user is appended after the existing cooperator 14 rather than replacing it.
        assertEquals(Arrays.asList(14L, 15L), cooperators(1000));
        assertEquals(Collections.emptyList(), cooperators(1005));
    }

    @Test
    public void addFormulatorGivesTheHandlerATaskInTheRoleInTheStatusOfItsNode() throws Exception {
        // Tasks 1000 and 1006 belong to formulating object 100 and 101; 1005 belongs to object 103
        // and gives the single error.
        RunOperation.Result result = run("FormulateAddFormulatorOp", TASK, "1000,1006,1005", handlers(Collections.emptyList(), 14L));

        assertEquals(1, result.errors.size());
        // Role 400 already had tasks 1000 and 1001, so the added task is the third one.
        DynamicObject added = roleTasks(400)[2];
        assertEquals(14L, added.getLong("handler.id"));
        assertEquals("1", added.getString("taskstatus"));
        // Role 406 had only task 1006, whose status is '0', so its added task is created with
        // status '0' as well and not '1'.
        assertEquals("0", roleTasks(406)[1].getString("taskstatus"));
    }

    @Test
    public void adjustCooperatorReplacesTheCooperators() throws Exception {
        // Task 1001 is processed ('5') and is refused; task 1000's cooperator 14 is replaced by
        // 12.
        RunOperation.Result result = run("FormulateAdjustCooperatorOp", TASK, "1000,1001", handlers(Arrays.asList(1000L, 1001L), 12L));

        assertEquals(errors("张三（P001）：制定人“赵六”的任务状态为“已处理”，不支持调整协办人。"), result.errors.get("row 1001"));
        assertEquals(Collections.singletonList(12L), cooperators(1000));
        assertEquals(Collections.emptyList(), cooperators(1001));
    }

    @Test
    public void adjustFormulatorChangesTheHandlerAndReleasesTheOldHandlersLock() throws Exception {
        // Task 1003 belongs to object 101 and task 1001 to object 100; select_size=2 tells the
        // plugin that two rows were selected.
        RunOperation.Result result = run("FormulateAdjustFormulatorOp", TASK, "1003,1001", "select_size=2", handlers(Collections.emptyList(), 15L));

        assertEquals(errors("张三（P001）：制定人“赵六”的任务状态为“已处理”，不支持调整制定人。"), result.errors.get("row 1001"));
        assertEquals(15L, task(1003).getLong("handler.id"));
        // Lock 1200 was user 11's lock on task 1003 and is removed when the handler changes to 15.
        assertNull(DataStore.load("epa_taskviewlock", 1200));
        // The refused task keeps its handler 12.
        assertEquals(12L, task(1001).getLong("handler.id"));
    }

    @Test
    public void delCooperatorClearsTheCooperatorsOfTasksThatHaveThem() throws Exception {
        // Task 1003 has no cooperator rows, so it is refused; 1000 loses its only cooperator 14.
        RunOperation.Result result = run("FormulateDelCooperatorOp", TASK, "1000,1003");

        assertEquals(errors("李四（P002）：“王五”的任务当前没有协办人，不支持删除协办人。"), result.errors.get("row 1003"));
        assertEquals(Collections.emptyList(), cooperators(1000));
    }

    @Test
    public void delFormulatorDeletesTheTask() throws Exception {
        // Task 1002 is deleted, leaving role 401 with task 1003; 1005 belongs to object 103, which
        // is not formulating.
        RunOperation.Result result = run("FormulateDelFormulatorOp", TASK, "1002,1005");

        assertEquals(errors("陈十（P004）：活动状态不为“制定中”，不能删除制定人。"), result.errors.get("row 1005"));
        assertNull(task(1002));
        assertEquals(1, roleTasks(401).length);
    }

    @Test
    public void delFormulatorKeepsTheOnlyTaskOfARoleWhateverTheOtherRoles() throws Exception {
        // Role 401 has two tasks, but role 406 has only task 1006, so 1006 is refused; the count
        // is checked per role.
        RunOperation.Result result = run("FormulateDelFormulatorOp", TASK, "1003,1006");

        assertEquals(errors("李四（P002）：制定人“赵六”的任务所对应角色至少要有一个制定任务，不支持删除。"), result.errors.get("row 1006"));
    }

    @Test
    public void setCooperatorSetsTheCooperatorsOfOpenTasks() throws Exception {
        // Task 1001 is processed and refused; 1000 ends with exactly 14 and 15.
        RunOperation.Result result = run("FormulateSetCooperatorOp", TASK, "1000,1001", handlers(Arrays.asList(1000L, 1001L), 14L, 15L));

        assertEquals(errors("张三（P001）：任务对应任务状态处于“已处理”不能设置协办人。"), result.errors.get("row 1001"));
        assertEquals(Arrays.asList(14L, 15L), cooperators(1000));
        assertEquals(Collections.emptyList(), cooperators(1001));
    }

    @Test
    public void setFormulatorGivesTheRoleInactiveTasksBeforeTheProcessStarts() throws Exception {
        // Role 404 belongs to process 204, which has not started ('10'). Role 401's process 201
        // has started, and role 405's object 105 is the bizid of batch task 1300.
        RunOperation.Result result = run("FormulateSetFormulatorOp", "pbs_flowrurole", "404,401,405", handlers(Collections.singletonList(404L), 11L, 12L));

        assertEquals(errors("李四（P002）：制定对象已启动指标制定流程，不支持设置处理人。"), result.errors.get("row 401"));
        assertEquals(errors("钱二（P006）：制定对象已统一派发，不支持设置。"), result.errors.get("row 405"));
        DynamicObject[] tasks = roleTasks(404);
        // One task is created per user (11 and 12) in order, each with status '0' because the
        // process has not started.
        assertEquals(2, tasks.length);
        assertEquals("0", tasks[1].getString("taskstatus"));
        assertEquals(12L, tasks[1].getLong("handler.id"));
    }

    @Test
    public void setFormulatorInTheDetailViewLeavesTheRolesOfAStartedProcess() throws Exception {
        // Both roles are listed in the handlers argument, and 401 is still refused while 404 goes
        // through.
        RunOperation.Result result = run("FormulateSetFormulatorOp", "pbs_flowrurole", "401,404", handlers(Arrays.asList(401L, 404L), 15L));

        assertEquals(errors("李四（P002）：制定对象已启动指标制定流程，不支持设置处理人。"), result.errors.get("row 401"));
        // Role 401 keeps exactly its two tasks 1002 and 1003.
        assertEquals(2, roleTasks(401).length);
        assertEquals(15L, roleTasks(404)[0].getLong("handler.id"));
    }

    @Test
    public void setFormulatorInTheDetailViewLeavesTheRefusedRoles() throws Exception {
        RunOperation.Result result = run("FormulateSetFormulatorOp", "pbs_flowrurole", "404,405", handlers(Arrays.asList(404L, 405L), 15L));

        assertEquals(errors("钱二（P006）：制定对象已统一派发，不支持设置。"), result.errors.get("row 405"));
        // The refused role gets no task, even though it was listed in the handlers argument.
        assertEquals(0, roleTasks(405).length);
    }

    @Test
    public void taskPushRemindsTheOpenTasksOfTheCurrentNode() throws Exception {
        // Object 103 is at assessnode 4 and is refused. For 100 and 101 only open tasks on the
        // current node are reminded: 1000 ('2'), 1002 and 1003 ('1'), but not 1001 ('5') or 1006,
        // which is on node 306 and not the current node 301.
        RunOperation.Result result = run("FormulateTaskPushOp", "epa_actevalobj", "100,101,103");

        assertEquals(errors("陈十（P004）：“指标制定>制定中”列表找不到该制定对象，请检查后再执行。"), result.errors.get("row 103"));
        assertEquals(Arrays.asList(1000L, 1002L, 1003L), Arrays.stream(DataStore.query("pbs_flowruremind", null))
                .map(remind -> remind.getLong("rutaskid")).collect(Collectors.toList()));
    }

    @Test
    public void resetFormulateStartsTheObjectOverOnANewProcess() throws Exception {
        // OP_SOURCE names the list the operation comes from; from the formulating list, object 103
        // is not found.
        RunOperation.Result result = run("ResetFormulateOp", "epa_actevalobj", "100,103", "OP_SOURCE=epa_formulatingschedule");

        assertEquals(errors("陈十（P004）：“指标制定>制定中”列表找不到该制定对象，不支持重置流程。"), result.errors.get("row 103"));
        DynamicObject obj = DataStore.load("epa_actevalobj", 100);
        // Object 100 goes back to nodestatus '10' on a newly created process, while old process
        // 200 ends ('40') and its open task 1000 becomes '8'.
        assertEquals("10", obj.getString("nodestatus"));
        DynamicObject proc = obj.getDynamicObject("formulateflowins");
        assertEquals("10", proc.getString("procstatus"));
        // The new process takes version 90 from formulateflow, workflow 89 from that version's
        // boid, and type '1' from its workflowtype.
        assertEquals(90L, proc.getLong("flowv.id"));
        assertEquals(89L, proc.getLong("workflow.id"));
        assertEquals("1", proc.getString("workflowtype"));
        assertEquals("40", DataStore.load("pbs_flowruproc", 200).getString("procstatus"));
        assertEquals("8", task(1000).getString("taskstatus"));
        DynamicObject role = DataStore.query("pbs_flowrurole", new QFilter[]{new QFilter("flowruproc", "=", proc.getLong("id"))})[0];
        // The role created for the new process hangs on a node of that same process.
        assertEquals(proc.getLong("id"), role.getLong("flowrunode.flowruproc.id"));
    }

    @Test
    public void returnFormulateReopensProcessedTasksWithTheReason() throws Exception {
        DynamicObject role = DataStore.load("pbs_flowrurole", 400);
        // Role 400 is set to status '2' first, so the test can show that the return sets it back
        // to '1'.
        role.set("rolestatus", "2");
        DataStore.save(role);
        // Task 1001 is processed ('5') and can be returned; 1000 is still processing ('2') and is
        // refused.
        RunOperation.Result result = run("ReturnFormulateOp", TASK, "1001,1000", "reason=指标不全");

        assertEquals(errors("张三（P001）：“王五”的任务状态为“处理中”，不支持退回。"), result.errors.get("row 1000"));
        assertEquals("1", task(1001).getString("taskstatus"));
        assertEquals("指标不全", task(1001).getString("returnreason"));
        // Lock 1201 was user 12's lock on the returned task 1001 and is removed.
        assertNull(DataStore.load("epa_taskviewlock", 1201));
        assertEquals("1", DataStore.load("pbs_flowrurole", 400).getString("rolestatus"));
        // The score is recomputed from area 900's weighted indicators: 80 × 60% + 90 × 40% = 48 +
        // 36 = 84, kept to two decimals.
        assertEquals("84.00", DataStore.load("epa_actevalobj", 100).getBigDecimal("score").toPlainString());
    }

    @Test
    public void handlerRulesOfARole() throws Exception {
        // two selected tasks of one role cannot both be adjusted to one handler
        RunOperation.Result result = run("FormulateAdjustFormulatorOp", TASK, "1002,1003", "select_size=2", handlers(Collections.emptyList(), 15L));
        assertEquals(2, result.errors.size());
        // nor can a task go to a user who already handles one in the role
        result = run("FormulateAdjustFormulatorOp", TASK, "1002", "select_size=1", handlers(Collections.emptyList(), 11L));
        assertEquals(errors("李四（P002）：“王五”已是该角色的处理人。"), result.errors.get("row 1002"));
        // the last handler of a role stays
        result = run("FormulateDelFormulatorOp", TASK, "1002,1003");
        assertEquals(errors("李四（P002）：处理人“王五”是当前角色唯一的处理人，不支持删除。"), result.errors.get("row 1003"));
        assertEquals(1, roleTasks(401).length);
        // a handler who is not a user is refused on the role
        result = run("FormulateSetFormulatorOp", "pbs_flowrurole", "404", handlers(Collections.singletonList(404L), 11L, 99L));
        assertEquals(errors("刘一（P005）：处理人“99”不存在。"), result.errors.get("row 404"));
        assertEquals(0, roleTasks(404).length);
    }

    @Test
    public void resetFromTheFormulatedListEndsTheEvaluationProcessToo() throws Exception {
        // From the formulated list, object 102 (nodestatus '30') is accepted, while 101, still
        // formulating, gives the single error.
        RunOperation.Result result = run("ResetFormulateOp", "epa_actevalobj", "102,101", "OP_SOURCE=epa_formulatedschedule");

        assertEquals(1, result.errors.size());
        // Both process links on object 102 are cleared, and its evaluation process 210 is ended
        // with status '40'.
        assertNull(DataStore.load("epa_actevalobj", 102).get("evalflowins"));
        assertNull(DataStore.load("epa_actevalobj", 102).get("formulateflowins"));
        assertEquals("40", DataStore.load("pbs_flowruproc", 210).getString("procstatus"));
    }
}
