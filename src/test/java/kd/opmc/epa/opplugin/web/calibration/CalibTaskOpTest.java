/*
 * The calibration task jobs (roll back and submit a whole task), run through the operation pipeline
 * of the start on a small store: group 900 in process 1200 (node 1210: task 1300 submitted with
 * records 1400, 1401; node 1211: tasks 1301 in process with records 1402, 1403, and 1302 waiting),
 * group 901 in process 1201 (node 1212: task 1303 waiting; node 1213: task 1304 not active).
 */
package kd.opmc.epa.opplugin.web.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

/**
 * Runs the task roll-back and submit plugins against a seeded store and checks each process's task
 * statuses and current node afterwards. setUp reseeds the store before every test, so each test
 * starts from the same ids and states. run invokes a plugin by simple name, and state snapshots
 * one process as a list of id:status strings ending with its node. Each assertion therefore
 * compares a whole process at once. Every expectation is tied to the fixture ids, so a change to
 * the seed changes the expected lists.
 */
public class CalibTaskOpTest {

    @Before
    public void setUp() {
        // Besides the statuses, member 950 starts with 92/'1' and 951 with 80/'2', which differ
        // from records 1400 and 1401 of task 1300 (85/'2', 78/'3'); the roll-back test relies on
        // this to tell which records were applied to the members. Record 1404 belongs to the
        // waiting task 1302.
        DataStore.loadJson("{'epa_calibgroup':[{'id':900,'datastatus':'20','ruproc':1200},{'id':901,'datastatus':'20','ruproc':1201}],"
                + "'epa_calibgroupobj':[{'id':950,'calibgroup':900,'actevalobj':1000,'csop':92,'clop':'1'},{'id':951,'calibgroup':900,'actevalobj':1001,'csop':80,'clop':'2'}],"
                + "'pbs_flowruproc':[{'id':1200,'calibgroup':900,'procstatus':'20','currentnode':1211},{'id':1201,'calibgroup':901,'procstatus':'20','currentnode':1212}],"
                + "'pbs_flowrunode':[{'id':1210,'flowruproc':1200,'nodeseq':1},{'id':1211,'flowruproc':1200,'nodeseq':2},"
                + "{'id':1212,'flowruproc':1201,'nodeseq':1},{'id':1213,'flowruproc':1201,'nodeseq':2}],"
                + "'epa_calibflowrutask':[{'id':1300,'flowruproc':1200,'flowrunode':1210,'taskstatus':'5'},{'id':1301,'flowruproc':1200,'flowrunode':1211,'taskstatus':'2'},"
                + "{'id':1302,'flowruproc':1200,'flowrunode':1211,'taskstatus':'1'},{'id':1303,'flowruproc':1201,'flowrunode':1212,'taskstatus':'1'},"
                + "{'id':1304,'flowruproc':1201,'flowrunode':1213,'taskstatus':'0'}],"
                + "'epa_calibrecord':[{'id':1400,'actevalobj':1000,'rutask':1300,'csop':85,'clop':'2'},{'id':1401,'actevalobj':1001,'rutask':1300,'csop':78,'clop':'3'},"
                + "{'id':1402,'actevalobj':1000,'rutask':1301,'csop':92,'clop':'1'},{'id':1403,'actevalobj':1001,'rutask':1301,'csop':80,'clop':'2'},"
                + "{'id':1404,'actevalobj':1000,'rutask':1302,'csop':60,'clop':'4'}]}");
    }

    private static RunOperation.Result run(String plugin, String... options) throws ReflectiveOperationException {
        // Every run loads both groups 900 and 901 with operation key "donothing". The task acted
        // on comes from the taskId option, and the group from pkId for roll back. The option
        // strings are key=value pairs handed to OpTestSupport.options.
        return RunOperation.run("kd.opmc.epa.opplugin.web.calibration.task." + plugin, "epa_calibgroup", "donothing", "900,901",
                OpTestSupport.options(options));
    }

    /** Each task of the process as id:status, then the process's current node. */
    private static List<String> state(long procId) {
        // Only tasks of the given process are kept, in the store's query order; the expected lists
        // assume that order is by id.
        List<String> state = Arrays.stream(DataStore.query("epa_calibflowrutask", new QFilter[]{new QFilter("flowruproc", "=", procId)}))
                .map(task -> task.getLong("id") + ":" + task.getString("taskstatus")).collect(Collectors.toList());
        // The node is appended last, so every expected list ends with its "node <id>" entry.
        state.add("node " + DataStore.load("pbs_flowruproc", procId).getLong("currentnode.id"));
        return state;
    }

    @Test
    public void rollBackReturnsTheTaskToThePreviousNodeWhoseRecordsGiveTheMembersResults() throws Exception {
        RunOperation.Result result = run("CalibGroupRollBackOp", "taskId=1301", "pkId=900", "reason={'zh_CN':'分数偏高'}");

        assertNull(result.failure);
        // Roll back of 1301 moves the process from node 1211 (nodeseq 2) back to 1210 (nodeseq 1).
        // Task 1300 reopens as waiting ('1'), 1301 becomes '7', and the other task of the left
        // node, 1302, drops from '1' to '0'.
        assertEquals(Arrays.asList("1300:1", "1301:7", "1302:0", "node 1210"), state(1200));
        assertEquals("分数偏高", DataStore.load("epa_calibflowrutask", 1301).getString("returnreason"));
        // Five records exist before the roll back and three after, so two records are removed.
        assertEquals(3, DataStore.query("epa_calibrecord", null).length);
        // Member 950 (object 1000) takes clop '2' from record 1400, and member 951 (object 1001)
        // takes csop 78 from record 1401. Both values replace the seed values, so the members now
        // carry the previous node's results.
        assertEquals("2", DataStore.load("epa_calibgroupobj", 950).getString("clop"));
        assertEquals(78, DataStore.load("epa_calibgroupobj", 951).getInt("csop"));
    }

    @Test
    public void submitOfTheNodesLastOpenTaskActivatesTheNextNode() throws Exception {
        // 1303 is the only task on node 1212, so this submit leaves no open task on that node.
        assertNull(run("CalibGroupSubmitOp", "taskId=1303").failure);

        // 1303 goes from '1' to '5', the next node's task 1304 goes from '0' to '1', and the
        // process moves to node 1213.
        assertEquals(Arrays.asList("1303:5", "1304:1", "node 1213"), state(1201));
    }

    @Test
    public void tasksNotOpenOrOnTheFirstNodeAreRefusedAndAResubmittedNodeReactivatesTheReturnedTask() throws Exception {
        // Task 1300 is already submitted ('5'), so submit refuses the whole operation through
        // result.failure.
        assertEquals("校准任务不在待处理中，不支持此操作。", run("CalibGroupSubmitOp", "taskId=1300").failure);
        // Task 1303 sits on node 1212 with nodeseq 1, so there is no earlier node to return to.
        assertEquals("校准任务处于流程的首个节点，没有可退回的节点。",
                run("CalibGroupRollBackOp", "taskId=1303", "pkId=901", "reason=").failure);

        // Another task of the node is still open: the process stays on it.
        run("CalibGroupSubmitOp", "taskId=1302");
        // Task 1301 is still in process ('2') on node 1211, so submitting 1302 only changes 1302's
        // status.
        assertEquals(Arrays.asList("1300:5", "1301:2", "1302:5", "node 1211"), state(1200));
        // This returns the process to 1210 and reopens 1300. 1302 is already submitted, so it is
        // not expected to change.
        run("CalibGroupRollBackOp", "taskId=1301", "pkId=900", "reason=");
        run("CalibGroupSubmitOp", "taskId=1300");
        // Submitting 1300 again brings the process back to node 1211. The returned task 1301 comes
        // back as waiting ('1') rather than its earlier '2', and 1302 keeps '5'.
        assertEquals(Arrays.asList("1300:5", "1301:1", "1302:5", "node 1211"), state(1200));
        // The last node's submit leaves the process on it.
        run("CalibGroupSubmitOp", "taskId=1301");
        // Node 1211 has nodeseq 2, the highest in process 1200, so once all three tasks are '5'
        // there is no later node to move to.
        assertEquals(Arrays.asList("1300:5", "1301:5", "1302:5", "node 1211"), state(1200));
    }
}
