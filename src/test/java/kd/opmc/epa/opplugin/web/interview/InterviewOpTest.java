/*
 * The interview jobs, run through the operation pipeline of the start on a small store: interview
 * objects 600 (joined, process 220: task 1400 waiting, 1401 processed, role 420), 601 (joined,
 * process 221: task 1402 of a disabled handler), 602 (interviewed, process 222 finished), 603
 * (interviewed in a completed interview activity), 604 (joined, process 224 not started, role 424)
 * and 605 (interviewing, process 225 running with task 1405); the processes' actevalobj is the
 * interview object.
 */
package kd.opmc.epa.opplugin.web.interview;

import static kd.opmc.epa.opplugin.web.OpTestSupport.handlers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Runs the interview plugins on a store reseeded before each test and checks per-row refusals and
 * the tasks, locks, reminders and processes they leave. run builds the class name from a path
 * under the web package and always passes operation key "op". The rows are tasks, roles or
 * interview objects, depending on the plugin. task reloads one interview task, and errors builds
 * the expected message list for a row. The handler options come from OpTestSupport.handlers, and
 * other options are key=value strings.
 */
public class InterviewOpTest {
    /**
     * Entity of the interview tasks, used both as the rows' entity and in queries.
     */
    private static final String TASK = "epa_interflowrutask";

    @Before
    public void setUp() {
        // Points the assertions rely on: user 13 has enable '0'. Workflow 92 has boid 91. View
        // locks 1500 and 1501 are held on tasks 1400 and 1401. Role 421 of task 1402 has no
        // pbs_flowrurole row. Only process 225 has a pbs_flowrunode row.
        DataStore.loadJson("{'pbs_workflow':[{'id':92,'boid':91,'workflowtype':'3'}],'bos_user':[{'id':11,'name':'王五'},{'id':12,'name':'赵六'},{'id':13,'name':'孙七','enable':'0'},{'id':15,'name':'吴九'}],"
                + "'hrpi_person':[{'id':500,'number':'P001','name':'张三'},{'id':501,'number':'P002','name':'李四'},{'id':502,'number':'P003','name':'王芳'},"
                + "{'id':503,'number':'P004','name':'陈十'},{'id':504,'number':'P005','name':'刘一'},{'id':505,'number':'P006','name':'钱二'}],"
                + "'epa_interviewact':[{'id':800,'activitystatus':'20'},{'id':801,'activitystatus':'30'}],"
                + "'epa_interviewobj':[{'id':600,'person':500,'interact':800,'interstatus':'10','interflowins':220},"
                + "{'id':601,'person':501,'interact':800,'interstatus':'10','interflowins':221},"
                + "{'id':602,'person':502,'interact':800,'interstatus':'30','interflow':92,'interflowins':222},"
                + "{'id':603,'person':503,'interact':801,'interstatus':'30','interflowins':223},"
                + "{'id':604,'person':504,'interact':800,'interstatus':'10','interflowins':224},"
                + "{'id':605,'person':505,'interact':800,'interstatus':'20','interflow':92,'interflowins':225}],"
                + "'pbs_flowruproc':[{'id':220,'actevalobj':600,'procstatus':'20'},{'id':221,'actevalobj':601,'procstatus':'20'},"
                + "{'id':222,'actevalobj':602,'procstatus':'30'},{'id':223,'actevalobj':603,'procstatus':'30'},{'id':224,'actevalobj':604,'procstatus':'10'},"
                + "{'id':225,'actevalobj':605,'procstatus':'20'}],"
                + "'pbs_flowrurole':[{'id':420,'flowruproc':220,'flowrunode':320},{'id':422,'flowruproc':222},{'id':424,'flowruproc':224},"
                + "{'id':425,'flowruproc':225,'flowrunode':325}],'pbs_flowrunode':[{'id':325,'flowruproc':225}],"
                + "'epa_interflowrutask':[{'id':1400,'flowruproc':220,'flowrunode':320,'flowrurole':420,'handler':11,'taskstatus':'1'},"
                + "{'id':1401,'flowruproc':220,'flowrunode':320,'flowrurole':420,'handler':12,'taskstatus':'5'},"
                + "{'id':1402,'flowruproc':221,'flowrurole':421,'handler':13,'taskstatus':'1'},"
                + "{'id':1404,'flowruproc':222,'flowrurole':422,'handler':12,'taskstatus':'5'},"
                + "{'id':1405,'flowruproc':225,'flowrunode':325,'flowrurole':425,'handler':11,'taskstatus':'2'}],"
                + "'epa_taskviewlock':[{'id':1500,'rutaskid':1400,'user':11},{'id':1501,'rutaskid':1401,'user':12}]}");
    }

    private static RunOperation.Result run(String plugin, String entityName, String rows, String... options)
            throws ReflectiveOperationException {
        return RunOperation.run("kd.opmc.epa.opplugin.web." + plugin, entityName, "op", rows, OpTestSupport.options(options));
    }

    private static DynamicObject task(long id) {
        return DataStore.load(TASK, id);
    }

    private static List<String> errors(String... messages) {
        return Arrays.asList(messages);
    }

    @Test
    public void adjustGivesTheTaskTheNewHandler() throws Exception {
        // select_size=2 matches the two rows given, and 15 is the new handler.
        RunOperation.Result result = run("activitymanage.interview.InterviewAdjustOp", TASK, "1400,1404", "select_size=2",
                handlers(Collections.emptyList(), 15L));

        // Task 1404 belongs to process 222, which is finished ('30'), so it is refused.
        assertEquals(errors("王芳（P003）：面谈流程已完成或被重置，不支持调整处理人。"), result.errors.get("row 1404"));
        assertEquals(15L, task(1400).getLong("handler.id"));
        // The view lock of 1400's old handler 11 is removed along with the handler change.
        assertNull(DataStore.load("epa_taskviewlock", 1500));
    }

    @Test
    public void returnReopensTheProcessedTask() throws Exception {
        RunOperation.Result result = run("activitymanage.interview.InterviewReturnOp", TASK, "1401,1400", "reason=记录不全");

        // Task 1400 is still waiting ('1'), and only the processed 1401 can be returned.
        assertEquals(errors("张三（P001）：面谈人“王五”的任务状态为“待处理”，不支持退回。"), result.errors.get("row 1400"));
        // The returned task goes from '5' back to '1' and stores the reason option.
        assertEquals("1", task(1401).getString("taskstatus"));
        assertEquals("记录不全", task(1401).getString("returnreason"));
        // Lock 1500 is on task 1400, which is not returned, so it remains.
        assertNotNull(DataStore.load("epa_taskviewlock", 1500));
    }

    @Test
    public void setHandlerGivesTheRoleInactiveInterviewTasks() throws Exception {
        // The rows are roles. Role 424 belongs to the not-started process 224, and 422 to the
        // finished process of interviewed object 602.
        RunOperation.Result result = run("activitymanage.interview.InterviewSetHandlerOp", "pbs_flowrurole", "424,422",
                handlers(Collections.emptyList(), 11L, 12L));

        assertEquals(errors("王芳（P003）：该对象已不在待面谈列表，无法设置，请刷新。"), result.errors.get("row 422"));
        DynamicObject[] tasks = DataStore.query(TASK, new QFilter[]{new QFilter("flowrurole", "=", 424L)});
        // Handlers 11 and 12 give one task each for role 424, and the first is expected to be
        // inactive ('0').
        assertEquals(2, tasks.length);
        assertEquals("0", tasks[0].getString("taskstatus"));
    }

    @Test
    public void setHandlerFromTheDetailViewLeavesTheRefusedRoles() throws Exception {
        // Object 604 is moved to '20' so that it no longer counts as waiting for interview.
        DynamicObject obj = DataStore.load("epa_interviewobj", 604);
        obj.set("interstatus", "20");
        DataStore.save(obj);
        RunOperation.Result result = run("activitymanage.interview.InterviewSetHandlerOp", "pbs_flowrurole", "424",
                "OP_SOURCE=epa_interviewdetail", handlers(Collections.singletonList(424L), 15L));

        assertEquals(errors("刘一（P005）：该对象已不在待面谈列表，无法设置，请刷新。"), result.errors.get("row 424"));
        // The refused role from the detail view gets no tasks, even though it is also in the
        // handler option.
        assertEquals(0, DataStore.query(TASK, new QFilter[]{new QFilter("flowrurole", "=", 424L)}).length);
    }

    @Test
    public void taskPushRemindsOpenTasksOfEnabledHandlers() throws Exception {
        // Only 1400 is reminded: 1402's handler 13 is disabled, and 1404's object 602 is already
        // interviewed.
        RunOperation.Result result = run("activitymanage.interview.InterviewTaskPushOp", TASK, "1400,1402,1404");

        assertEquals(errors("王芳（P003）：已不在“面谈中”，不支持催办。"), result.errors.get("row 1404"));
        assertEquals(errors("李四（P002）：处理人“孙七”已经被禁用，任务状态为“已挂起”，不支持催办。"), result.errors.get("row 1402"));
        DynamicObject[] reminds = DataStore.query("pbs_flowruremind", null);
        assertEquals(1, reminds.length);
        // The reminder is linked to its task by rutaskid.
        assertEquals(1400L, reminds[0].getLong("rutaskid"));
    }

    @Test
    public void delFormulatorDeletesTheTask() throws Exception {
        // This plugin sits under web.interview rather than under activitymanage.interview.
        RunOperation.Result result = run("interview.InterviewDelFormulatorOp", TASK, "1400,1404");

        assertEquals(errors("王芳（P003）：已不在“面谈中”，不支持删除处理人。"), result.errors.get("row 1404"));
        assertNull(task(1400));
    }

    @Test
    public void delFormulatorKeepsTheOnlyHandlerOfARoleWhateverElseIsSelected() throws Exception {
        // Task 1400 can go because role 420 still has 1401 with handler 12. 1402 is the only task
        // of role 421, so it is refused even though other rows are selected.
        RunOperation.Result result = run("interview.InterviewDelFormulatorOp", TASK, "1402,1400");

        // The expected text has a space after the handler's name, and assertEquals needs it
        // exactly.
        assertEquals(errors("李四（P002）：处理人“孙七 ”为当前角色上的惟一有效处理人，不支持删除处理人。"), result.errors.get("row 1402"));
        assertNull(task(1400));
    }

    @Test
    public void resetInterviewingStartsTheObjectOverOnANewProcess() throws Exception {
        // OP_SOURCE selects the interviewing list. Object 605 is '20', while 604 is still '10' and
        // is refused.
        RunOperation.Result result = run("interview.ResetInterviewProcessOp", "epa_interviewobj", "605,604", "OP_SOURCE=epa_interviewingobj");

        assertEquals(errors("刘一（P005）：“面谈中”列表找不到该数据，请检查后再执行。"), result.errors.get("row 604"));
        DynamicObject obj = DataStore.load("epa_interviewobj", 605);
        // The object returns to '10' on a new process with procstatus '10', whose flowv is the
        // object's interflow 92 and whose workflow is 92's boid 91.
        assertEquals("10", obj.getString("interstatus"));
        assertEquals("10", obj.getString("interflowins.procstatus"));
        assertEquals(92L, obj.getLong("interflowins.flowv.id"));
        assertEquals(91L, obj.getLong("interflowins.workflow.id"));
        // The old process 225 ends with '40', and its running task 1405 goes from '2' to '8'.
        assertEquals("40", DataStore.load("pbs_flowruproc", 225).getString("procstatus"));
        assertEquals("8", task(1405).getString("taskstatus"));
    }

    @Test
    public void resetInterviewedNeedsAnOpenActivityAndAFinishedProcess() throws Exception {
        // With the interviewed list as source, an object passes only if it is interviewed ('30')
        // and its activity is not completed.
        RunOperation.Result result = run("interview.ResetInterviewProcessOp", "epa_interviewobj", "602,603,600", "OP_SOURCE=epa_interviewedobj");

        assertEquals(errors("陈十（P004）：当前活动状态为“已完成”，不支持重置。"), result.errors.get("row 603"));
        assertEquals(errors("张三（P001）：面谈状态为“待面谈”，不支持重置。"), result.errors.get("row 600"));
        // Object 602's finished process 222 ends with '40', and the object goes back to '10'.
        assertEquals("40", DataStore.load("pbs_flowruproc", 222).getString("procstatus"));
        assertEquals("10", DataStore.load("epa_interviewobj", 602).getString("interstatus"));
    }
}
