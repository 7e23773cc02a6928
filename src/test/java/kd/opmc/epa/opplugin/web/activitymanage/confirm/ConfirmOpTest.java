/*
 * The indicator assignment, result confirmation, coorganizer and indicator score import jobs, run
 * through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;
import kd.opmc.epa.opplugin.web.activitymanage.coorganizer.CoorganizerSaveOp;

/**
 * Tests the indicator, confirmation, coorganizer and score import operation plugins through
 * RunOperation on a DataStore fixture, with user 1 as the current user. Each run names its plugin
 * by subpackage and class under WEB and passes its options as "name=value" strings. Tests then
 * read back statuses, records, messages and attachments, or compare the refusal messages keyed
 * "row <id>" and "new row <n>".
 */
public class ConfirmOpTest {
    /**
     * Plugin names passed to run are appended to this package, for example
     * "confirm.ConfirmCompleteOp".
     */
    private static final String WEB = "kd.opmc.epa.opplugin.web.activitymanage.";

    @Before
    public void setUp() {
        // Object 1000 is in activity 700, with area 800 weights 60+40=100 and score 100 inside the
        // 0–100 system. Object 1001 is in activity 710, with weight 90 and score 120. Activity 700
        // lists node 1 then node 7, so objects on node 7 at nodeindex 2 are on its last step.
        // Object 1010 has two records, the later one created by user 2. Objects 1011 and 1012 have
        // none. Task 1200 is at "2" and task 1201 is at "8". Tasks 1300 and 1301 of process 1100
        // belong to handlers 2 and 3, and each has an entry for indicator 900. User 3 already
        // coorganizes business "1" of activity 700.
        DataStore.loadJson("{'bos_user':[{'id':1,'name':'管理员'},{'id':2,'name':'李经理'},{'id':3,'name':'王协办'}],"
                + "'hrpi_person':[{'id':500,'number':'P500','name':'张三'},{'id':501,'number':'P501','name':'李四'}],"
                + "'pbs_scoresystem':[{'id':300,'name':'百分制','minscore':0,'maxscore':100}],"
                + "'pbs_indicator':[{'id':900,'name':'工作业绩'},{'id':901,'name':'团队协作'}],"
                + "'epa_normalconf':[{'id':410,'areacustname':'业绩指标'}],"
                + "'epa_assessform':[{'id':400,'scoresystem':300}],"
                + "'epa_activity':[{'id':700,'name':'一季度考核','assessform':400,'timeplanentry':[{'id':701,'activity':1},{'id':702,'activity':7}]},"
                + "{'id':710,'name':'二季度考核','assessform':400}],"
                + "'epa_areains':[{'id':800,'indicatorentry':[{'id':802,'indicator':900,'weight':60,'score':100},{'id':803,'indicator':901,'weight':40}]},"
                + "{'id':801,'indicatorentry':[{'id':804,'indicator':900,'weight':90,'score':120}]}],"
                + "'epa_actevalobj':["
                + "{'id':1000,'activity':700,'person':500,'assessnode':1,'nodestatus':'20','nodeindex':1,'areaentry':[{'id':1031,'areareg':2,'areains':800,'areaconf':410}]},"
                + "{'id':1001,'activity':710,'person':501,'assessnode':1,'nodestatus':'20','nodeindex':1,'areaentry':[{'id':1032,'areareg':2,'areains':801,'areaconf':410}]},"
                + "{'id':1010,'activity':700,'person':500,'assessnode':7,'nodestatus':'20','nodeindex':2,'fsop':88,'flop':'B'},"
                + "{'id':1011,'activity':700,'person':501,'assessnode':7,'nodestatus':'30','nodeindex':2},"
                + "{'id':1012,'activity':700,'person':501,'assessnode':7,'nodestatus':'20','nodeindex':1},"
                + "{'id':1020,'activity':700,'person':500,'affiliateadminorg':102,'evalflowins':1100}],"
                + "'epa_actobjrecord':[{'id':1050,'actevalobj':1010,'assessnode':7,'nodestatus':'20','creator':1,'createtime':'2024-04-01 09:00:00'},"
                + "{'id':1051,'actevalobj':1010,'assessnode':7,'nodestatus':'20','creator':2,'createtime':'2024-04-02 09:00:00'}],"
                + "'epa_formulateflowrutask':[{'id':1200,'taskstatus':'2'},{'id':1201,'taskstatus':'8'}],"
                + "'pbs_flowruproc':[{'id':1100,'actevalobj':1020}],"
                + "'epa_evalflowrutask':[{'id':1300,'flowruproc':1100,'handler':2},{'id':1301,'flowruproc':1100,'handler':3}],"
                + "'epa_evaltaskentry':[{'id':1400,'rutask':1300,'indicator':900},{'id':1401,'rutask':1301,'indicator':900}],"
                + "'epa_coorganizer':[{'id':1600,'activity':700,'user':3,'business':'1','thisbusiness':'1'}]}");
        // Written as modifier, and used as the receiver when an object has no record.
        RequestContext.get().setCurrUserId(1L);
    }

    private static RunOperation.Result run(String plugin, String entityName, String operationKey, String rows, String... options)
            throws ReflectiveOperationException {
        return RunOperation.run(WEB + plugin, entityName, operationKey, rows, OpTestSupport.options(options));
    }

    /** The save of a coorganizer whose page holds an uploaded attachment, which the host binds to the saved entry. */
    public static class SaveWithAttachment extends CoorganizerSaveOp {
        /**
         * Saves one attachment bound to the first saved entry only, which lets the test check
         * whether the split entries each end up with it.
         */
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            DynamicObject attachment = DataStore.newRows("bos_attachment", "[{'entitynum':'epa_coorganizer','name':'授权书.pdf'}]")[0];
            attachment.set("interid", e.getDataEntities()[0].getLong("id"));
            DataStore.save(attachment);
        }
    }

    private static DynamicObject obj(long id) {
        return DataStore.load("epa_actevalobj", id);
    }

    /**
     * Rows of the entity whose property equals the value, compared with "=".
     */
    private static List<DynamicObject> rows(String entityName, String property, Object value) {
        return Arrays.asList(DataStore.query(entityName, new QFilter[]{new QFilter(property, "=", value)}));
    }

    @Test
    public void evaluationObjectSubmitMovesTheValidObjectsToFormulatedAndRecordsIt() throws Exception {
        // Object 1001 breaks three checks at once. It belongs to another activity than object
        // 1000, its weights total 90, and its score of 120 exceeds the maximum of 100. Each check
        // adds its own message, in this order. Object 1000 passes, moves to "30", and gets a
        // record for node 1.
        RunOperation.Result result = run("assignindicator.EvaluationObjectSubmitOp", "epa_actevalobj", "submit", "1000,1001");

        assertEquals(Arrays.asList("李四（P501）：不属于考核活动“一季度考核”，请按考核活动分别提交。",
                "李四（P501）：区域“业绩指标”的指标权重之和为90%，应为100%。",
                "李四（P501）：区域“业绩指标”的指标“工作业绩”分值120超出评分分制“百分制”的范围（0～100）。"), result.errors.get("row 1001"));
        assertEquals("30", obj(1000).getString("nodestatus"));
        assertEquals(1L, obj(1000).getLong("modifier"));
        assertEquals("20", obj(1001).getString("nodestatus"));
        DynamicObject record = rows("epa_actobjrecord", "actevalobj", 1000L).get(0);
        assertEquals(1L, record.getLong("assessnode.id"));
        assertEquals("30", record.getString("nodestatus"));
    }

    @Test
    public void indicatorSubmitIsRefusedOnceTheTaskWasHandledByAnother() throws Exception {
        // Task 1201's status "8" refuses row 1000, while the other row still passes. Task 1200, at
        // "2", lets row 1000 through and sets its status to "B".
        RunOperation.Result refused = run("assignindicator.IndicatorSubmitOp", "epa_actevalobj", "submit", "1000,1001", "taskId=1201");
        RunOperation.Result passed = run("assignindicator.IndicatorSubmitOp", "epa_actevalobj", "submit", "1000", "taskId=1200");

        assertEquals(Collections.singletonList("该任务已被他人处理。"), refused.errors.get("row 1000"));
        assertEquals(1, refused.passed.size());
        assertTrue(passed.errors.isEmpty());
        assertEquals("B", obj(1000).getString("status"));
    }

    @Test
    public void confirmCompleteOnTheLastNodeCompletesTheObjectAndClosesTheTodo() throws Exception {
        run("confirm.ConfirmCompleteOp", "epa_actevalobj", "confirm", "1010,1011");

        DynamicObject done = obj(1010);
        assertEquals("30", done.getString("assessstaus"));
        assertNull(done.get("assessnode"));
        assertNull(done.get("nodeindex"));
        assertEquals("CFSOP", done.getString("fsopsource"));
        DynamicObject record = rows("epa_actobjrecord", "nodestatus", "30").get(0);
        assertEquals(2, record.getInt("nodeindex"));
        assertEquals(88, record.getInt("ose"));
        assertEquals("confirmcomplete", rows("msg_message", "bizdataid", 1010L).get(0).getString("tag"));
        // Only the first object is handled.
        assertEquals("30", obj(1011).getString("nodestatus"));
        assertNull(obj(1011).get("assessstaus"));
    }

    @Test
    public void confirmCompleteBeforeTheLastNodeKeepsTheObjectOnItsNode() throws Exception {
        // Object 1012 is at index 1 of 2, so it stays on node 7 with only its node status set to
        // "30", and gets no complete time.
        run("confirm.ConfirmCompleteOp", "epa_actevalobj", "confirm", "1012");

        DynamicObject confirmed = obj(1012);
        assertEquals(7L, confirmed.getLong("assessnode.id"));
        assertEquals("30", confirmed.getString("nodestatus"));
        assertEquals(1, confirmed.getInt("nodeindex"));
        assertNull(confirmed.get("completetime"));
    }

    @Test
    public void confirmDisagreeRefusesAnObjectNotConfirmingAndTellsTheLatestInitiator() throws Exception {
        // Object 1011 at "30" is refused, and object 1010 at "20" moves to "40". The message goes
        // to user 2, the creator of record 1051 (2024-04-02), rather than user 1, whose record
        // 1050 is older.
        RunOperation.Result result = run("confirm.ConfirmDisagreeOp", "epa_actevalobj", "disagree", "1011,1010");

        assertEquals(Collections.singletonList("仅支持对状态为“确认中”的数据操作结果确认。"), result.errors.get("row 1011"));
        assertEquals("40", obj(1010).getString("nodestatus"));
        DynamicObject message = rows("msg_message", "bizdataid", 1010L).get(0);
        assertEquals("结果确认-不认同", message.getString("title"));
        assertEquals(2L, message.getDynamicObjectCollection("receivers").get(0).getLong("fbasedataid.id"));
    }

    @Test
    public void confirmTerminateTerminatesOnlyAConfirmingObject() throws Exception {
        // Object 1011 is at "30", so it is left as it is and no message is sent.
        run("confirm.ConfirmTerminateOp", "epa_actevalobj", "terminate", "1011");
        assertEquals("30", obj(1011).getString("nodestatus"));
        assertTrue(rows("msg_message", "bizdataid", 1011L).isEmpty());

        // Object 1010 at "20" is terminated to "50", with a record at "50" and a titled message.
        run("confirm.ConfirmTerminateOp", "epa_actevalobj", "terminate", "1010");
        assertEquals("50", obj(1010).getString("nodestatus"));
        assertEquals("50", rows("epa_actobjrecord", "nodestatus", "50").get(0).getString("nodestatus"));
        assertEquals("结果确认-已终止", rows("msg_message", "bizdataid", 1010L).get(0).getString("title"));

        // without a confirmation record the message goes to the current user
        run("confirm.ConfirmTerminateOp", "epa_actevalobj", "terminate", "1012");
        assertEquals(1L, rows("msg_message", "bizdataid", 1012L).get(0).getDynamicObjectCollection("receivers").get(0).getLong("fbasedataid.id"));
    }

    @Test
    public void coorganizerSaveRefusesADuplicateAndSplitsANewEntryPerBusinessWithItsAttachments() throws Exception {
        // The first row is refused because user 3 already holds business "1" in activity 700, even
        // though it also asks for "2". The second row's "1,,3" skips the empty item and splits
        // into one entry per business.
        RunOperation.Result result = run("confirm.ConfirmOpTest$SaveWithAttachment", "epa_coorganizer", "save",
                "[{'activity':700,'user':3,'business':'2,1'},{'activity':700,'user':2,'business':'1,,3'}]");

        assertEquals(Collections.singletonList("“王协办”已是该考核活动“目标制定”业务的协办人。"), result.errors.get("new row 1"));
        List<DynamicObject> entries = rows("epa_coorganizer", "user", 2L);
        assertEquals(Arrays.asList("3", "1"), entries.stream().map(row -> row.getString("thisbusiness")).collect(Collectors.toList()));
        // Only the first saved entry got the attachment in the store, yet both entries end up with
        // one.
        assertEquals("授权书.pdf", rows("bos_attachment", "interid", entries.get(0).getLong("id")).get(0).getString("name"));
        assertEquals(1, rows("bos_attachment", "interid", entries.get(1).getLong("id")).size());
        // A saved entry is checked on its own business only.
        assertTrue(run("coorganizer.CoorganizerSaveOp", "epa_coorganizer", "save", String.valueOf(entries.get(1).getLong("id"))).errors.isEmpty());
    }

    @Test
    public void indScoreSaveFillsPersonAndOrgAndWritesTheScoresOntoTheTaskRows() throws Exception {
        // Both rows belong to object 1020. Only the first names evaluator 3 and indicator 900,
        // which have a task entry under process 1100.
        run("importindsoi.IndScoreSavaOp", "epa_importindsoi", "save",
                "[{'actevalobj':1020,'indicator':900,'evaluator':3,'score':95},{'actevalobj':1020,'indicator':901,'score':70}]");

        List<DynamicObject> imported = Arrays.asList(DataStore.query("epa_importindsoi", null));
        // Person and admin org are filled in from object 1020.
        assertEquals(500L, imported.get(0).getLong("person.id"));
        assertEquals(102L, imported.get(0).getLong("affiliateadminorg.id"));
        // Rows get distinct process statuses: "1" for the row whose score was written, "2" for the
        // other.
        assertEquals(Arrays.asList("1", "2"), imported.stream().map(row -> row.getString("processstatus")).collect(Collectors.toList()));
        // Only the entry of the task handled by evaluator 3 (1401) takes score 95. Handler 2's
        // entry for the same indicator stays empty.
        assertNull(DataStore.load("epa_evaltaskentry", 1400).get("score"));
        assertEquals(95, DataStore.load("epa_evaltaskentry", 1401).getInt("score"));
    }
}
