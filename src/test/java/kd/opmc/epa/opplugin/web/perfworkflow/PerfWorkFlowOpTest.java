/*
 * The performance workflow jobs, run through the operation pipeline of the start on a small store.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.example.RunOperation;
import kd.opmc.epa.opplugin.web.OpTestSupport;

public class PerfWorkFlowOpTest {
    /**
     * Area page id that the audit adds to the content areas under key "8" while the summary node
     * is shown, and takes out once that node is hidden.
     */
    private static final String SUMMARY_AREA = "1960097310314606592";

    @Before
    public void setUp() {
        // Flows 300 and 310 each have a current row (empty hisversion) pointing through sourcevid
        // at version row 001. Flow 320 is published with no version, 330 has no boid, and 340 is a
        // draft row whose version 341 is named v1. Workflow 15 shows nodes 1, 4 and 5, hides 8,
        // and marks flow 300 as changed and 320 as deleted; 16 and 19 list flows 340, 310 and 330.
        DataStore.loadJson("{'pbs_workflow':["
                + "{'id':300,'boid':300,'workflowtype':'1','publishstatus':'10','datastatus':'1','status':'C','sourcevid':301,'hisversion':''},"
                + "{'id':301,'boid':300,'workflowtype':'1','publishstatus':'10','hisversion':'001'},"
                + "{'id':310,'boid':310,'workflowtype':'2','publishstatus':'10','sourcevid':311,'hisversion':''},"
                + "{'id':311,'boid':310,'workflowtype':'2','publishstatus':'10','hisversion':'001'},"
                + "{'id':320,'boid':320,'workflowtype':'2','publishstatus':'20','hisversion':''},"
                + "{'id':330,'workflowtype':'2','publishstatus':'10','hisversion':''},"
                + "{'id':340,'boid':340,'name':'draft','publishstatus':'10','datastatus':'-3','status':'A','sourcevid':341,'hisversion':''},"
                + "{'id':341,'boid':340,'name':'v1','publishstatus':'20','datastatus':'1','status':'C','hisversion':'001'}],"
                // workflow 15 is the activity's, edited on the activity's form (epa_activity_perfworkflow) over the same table
                + "'epa_perfworkflow':[{'id':15,'activityid':40,'number':'WF01','adminorg':101,"
                + "'entryentity':[{'node':1,'isshow':true},{'node':4,'isshow':true},{'node':5,'isshow':true},{'node':8,'isshow':false}],"
                + "'flowentry':[{'passnode':1,'flowid':300,'flowvid':301,'isdefaultflow':true,'ischange':true},"
                + "{'passnode':4,'flowid':310,'flowvid':311,'isdefaultflow':true},{'passnode':4,'flowid':320,'isdelete':true}]},"
                + "{'id':16,'number':'WF02','adminorg':101,'flowentry':[{'flowid':340},{'flowid':310}]},"
                + "{'id':19,'number':'WF05','adminorg':101,'flowentry':[{'flowid':330}]}],"
                + "'epa_areareg':[{'id':701,'name':'KPI'}],'epa_assessform':[{'id':400,'areaconfentry':[{'id':4101,'areareg':701}]}],"
                + "'epa_activity':[{'id':40,'perfworkflow':15,'dynamicpermission':50,'timeplanentry':[{'activity':1},{'activity':4}]}],"
                + "'epa_dynpermission':[{'id':50,'activity':40,'perfworkflow':15,'assessform':400}],"
                + "'bos_cache':[{'id':70,'region':'opmc_epa_commonRegion','cachekey':'perm50','expiretime':'2099-12-31',"
                + "'value':'{\"permissionId\":50,\"contentAreaEntriesMap\":{\"8\":[{\"areapageId\":701,\"seq\":1}]}}'}],"
                + "'epa_actevalobj':[{'id':900,'activity':40,'assessnode':1,'nodestatus':'10','assessstaus':'10','formulateflow':301},"
                + "{'id':902,'activity':40,'assessnode':4,'nodestatus':'20','assessstaus':'20','evalflow':311,'evalflowins':803,'mpscore':75},"
                + "{'id':903,'activity':40,'assessstaus':'30','evalflow':311,'evalflowins':804,'mpscore':88},"
                + "{'id':904,'activity':40,'assessstaus':'30','evalflow':311,'evalflowins':806},"
                + "{'id':905,'activity':40,'assessnode':1,'nodestatus':'30','assessstaus':'20','evalflow':320}],"
                // 903 completed at the evaluation node, 904 at the summary node
                + "'epa_actobjrecord':[{'actevalobj':903,'assessnode':4},{'actevalobj':904,'assessnode':4,'createtime':'2024-12-01'},"
                + "{'actevalobj':904,'assessnode':5,'createtime':'2024-12-20'}]}");
    }

    /** The options of the last run, which the plugin may write back to. */
    private OperateOption option;

    /**
     * Stores the built option before running so a test can read variables written back to it, as
     * the audit test does with activityNodeHaveChange.
     */
    private RunOperation.Result run(String plugin, String entityName, String operationKey, String rows,
            String... options) throws ReflectiveOperationException {
        option = OpTestSupport.options(options);
        return RunOperation.run("kd.opmc.epa.opplugin.web.perfworkflow." + plugin, entityName, operationKey, rows, option);
    }

    /**
     * Takes the last row for the boid as the newest, so it relies on the query keeping the order
     * in which rows were added; a boid with no rows would throw.
     */
    private static DynamicObject newestVersion(long boid) {
        DynamicObject[] rows = DataStore.query("pbs_workflow", new QFilter[]{new QFilter("boid", "=", boid)});
        return rows[rows.length - 1];
    }

    @Test
    public void confirmChangeVersionsThePublishedChildFlowsAndPointsTheWorkflowsAtThem() throws Exception {
        // operateType=confirmchange is given here, while the save test below runs without it and
        // no version is made.
        RunOperation.Result result = run("PerfWorkFlowBaseOp", "epa_perfworkflow", "confirmchange", "15",
                "operateType=confirmchange");

        assertEquals(1, result.passed.size());
        DynamicObject version = newestVersion(300);
        // The version number counts up from the existing 001 to 002.
        assertEquals("002", version.getString("hisversion"));
        // The current row 300 now points at the new version instead of 301.
        assertEquals(version.getLong("id"), DataStore.load("pbs_workflow", 300).getLong("sourcevid"));
        // The current row takes the same draft values that row 340 has in the setup.
        assertEquals("-3", DataStore.load("pbs_workflow", 300).getString("datastatus"));
        assertEquals("A", DataStore.load("pbs_workflow", 300).getString("status"));
        // The first flow entry, the one marked ischange, now refers to the new version.
        assertEquals(version.getLong("id"), DataStore.load("epa_perfworkflow", 15).getDynamicObjectCollection("flowentry")
                .get(0).getLong("flowvid"));
        // Flow 320, whose entry is marked isdelete, gets no version, so its single row remains.
        assertEquals(1, DataStore.query("pbs_workflow", new QFilter[]{new QFilter("boid", "=", 320L)}).length);
    }

    @Test
    public void withoutOperateTypeTheOperationGoesThroughAndVersionsNothing() throws Exception {
        RunOperation.Result result = run("PerfWorkFlowBaseOp", "epa_perfworkflow", "save", "15");

        assertEquals(1, result.passed.size());
        // No version beyond 001 is created.
        assertEquals("001", newestVersion(300).getString("hisversion"));
    }

    @Test
    public void aFailedVersionChangeStopsTheBatchAndKeepsTheData() throws Exception {
        // Workflow 19 refers to flow 330, the only flow without a boid, and the whole batch fails
        // with one message.
        RunOperation.Result result = run("PerfWorkFlowBaseOp", "epa_perfworkflow", "audit", "15,19", "operateType=audit");

        assertEquals("子流程生成新历史版本失败。", result.failure);
        // Flow 300, which workflow 15 alone would version, keeps version 001 and its data status.
        assertEquals("001", newestVersion(300).getString("hisversion"));
        assertEquals("1", DataStore.load("pbs_workflow", 300).getString("datastatus"));
    }

    @Test
    public void auditVersionsTheChangedFlowsAndBringsTheActivityInStep() throws Exception {
        // The cache key names the bos_cache entry holding the permission's content areas;
        // haveChange is true here, while the hidden-node test below passes false and object 902
        // keeps its score there.
        RunOperation.Result result = run("ActivityPerfWorkFlowAuditOp", "epa_activity_perfworkflow", "audit", "15",
                "dynamic_permission_cache_key=perm50", "haveChange=true");

        assertEquals(1, result.passed.size());
        long formulateVersion = newestVersion(300).getLong("id");
        DynamicObject joined = DataStore.load("epa_actevalobj", 900);
        // Object 900 sits at node 1 on version 301 and is moved to the new version, with a flow
        // instance whose procstatus is '10'.
        assertEquals(formulateVersion, joined.getLong("formulateflow"));
        assertEquals(formulateVersion, joined.getLong("formulateflowins.flowv.id"));
        assertEquals("10", joined.getString("formulateflowins.procstatus"));
        // the object on the deleted flow 320 moves to the default evaluation flow
        assertEquals(311L, DataStore.load("epa_actevalobj", 905).getLong("evalflow"));
        // only the object completed before the last shown node (5) goes back into assessment
        assertEquals("20", DataStore.load("epa_actevalobj", 903).getString("assessstaus"));
        // Object 904 has records at nodes 4 and 5, and the one with the later createtime is at
        // node 5, so it stays '30'.
        assertEquals("30", DataStore.load("epa_actevalobj", 904).getString("assessstaus"));
        // Object 902, in progress at node 4, loses its score.
        assertNull(DataStore.load("epa_actevalobj", 902).get("mpscore"));
        // Object 903 goes back into assessment but keeps its score of 88.
        assertEquals(88, DataStore.load("epa_actevalobj", 903).getInt("mpscore"));
        DynamicObject workflow = DataStore.load("epa_perfworkflow", 15);
        // The entry of deleted flow 320 is dropped, leaving 2 of the 3 entries.
        assertEquals(2, workflow.getDynamicObjectCollection("flowentry").size());
        assertEquals(formulateVersion, workflow.getDynamicObjectCollection("flowentry").get(0).getLong("flowvid"));
        // The node 4 entry keeps version 311; flow 310 was not marked as changed.
        assertEquals(311L, workflow.getDynamicObjectCollection("flowentry").get(1).getLong("flowvid"));
        // The plugin writes this variable into the option the test passed in.
        assertEquals("true", option.getVariableValue("activityNodeHaveChange"));
        // The time plan grows from 2 rows (activities 1 and 4) to 3, against the shown nodes 1, 4
        // and 5.
        assertEquals(3, DataStore.load("epa_activity", 40).getDynamicObjectCollection("timeplanentry").size());
        String areas = DataStore.load("epa_dynpermission", 50).getString("contentareas");
        // The summary area joins 701 with seq 2; the assertion message prints the whole areas
        // string.
        assertTrue(areas, areas.contains("\"areapageId\":" + SUMMARY_AREA + ",") && areas.contains("\"seq\":2"));
    }

    @Test
    public void auditWithoutTheCachedPermissionFailsAndKeepsTheData() throws Exception {
        // No bos_cache entry has the key perm99.
        RunOperation.Result result = run("ActivityPerfWorkFlowAuditOp", "epa_activity_perfworkflow", "audit", "15",
                "dynamic_permission_cache_key=perm99", "haveChange=true");

        assertEquals("系统繁忙，请稍后重试。", result.failure);
        // All 3 flow entries, including the deleted one, are kept.
        assertEquals(3, DataStore.load("epa_perfworkflow", 15).getDynamicObjectCollection("flowentry").size());
        // Object 900 still has no flow instance.
        assertEquals(0L, DataStore.load("epa_actevalobj", 900).getLong("formulateflowins"));
    }

    @Test
    public void hiddenSummaryNodeTakesTheSummaryAreaOut() throws Exception {
        // Replaces cache entry 70 so the permission already lists the summary area between 701 and
        // 702.
        DataStore.save(DataStore.newRows("bos_cache", "[{'id':70,'region':'opmc_epa_commonRegion','cachekey':'perm50',"
                + "'expiretime':'2099-12-31','value':'{\"permissionId\":50,\"contentAreaEntriesMap\":{\"8\":["
                + "{\"areapageId\":701,\"seq\":1},{\"areapageId\":" + SUMMARY_AREA + ",\"seq\":2},{\"areapageId\":702,\"seq\":3}]}}'}]")[0]);
        DynamicObject view = DataStore.load("epa_activity_perfworkflow", 15);
        // Index 2 of entryentity is node 5, hidden here through the activity form entity.
        view.getDynamicObjectCollection("entryentity").get(2).set("isshow", false);
        DataStore.save(view);

        run("ActivityPerfWorkFlowAuditOp", "epa_activity_perfworkflow", "audit", "15",
                "dynamic_permission_cache_key=perm50", "haveChange=false");

        // The summary area is removed, 702 moves up from seq 3 to 2, and each entry is written
        // back with areapageInsId 0.
        assertEquals("{\"8\":[{\"areapageId\":701,\"areapageInsId\":0,\"seq\":1},{\"areapageId\":702,\"areapageInsId\":0,\"seq\":2}]}",
                DataStore.load("epa_dynpermission", 50).getString("contentareas"));
        // With haveChange=false, object 902 keeps its score of 75.
        assertEquals(75, DataStore.load("epa_actevalobj", 902).getInt("mpscore"));
    }

    @Test
    public void deleteRollsTheTemporaryFlowsBackToTheVersionTheyCameFrom() throws Exception {
        RunOperation.Result result = run("PerfWorkFlowHisDeleteOp", "epa_perfworkflow", "delete", "16,19");

        // Both workflows 16 and 19 pass.
        assertEquals(2, result.passed.size());
        // Row 340 was a draft ('A', datastatus '-3', name 'draft'); it takes back its name and
        // status from its version 341.
        DynamicObject flow = DataStore.load("pbs_workflow", 340);
        assertEquals("v1", flow.getString("name"));
        assertEquals("C", flow.getString("status"));
        assertEquals(341L, flow.getLong("sourcevid"));
        // Flow 310, which workflow 16 also lists, keeps the empty hisversion of its current row.
        assertEquals("", DataStore.load("pbs_workflow", 310).getString("hisversion"));
        // The workflow row itself is deleted.
        assertNull(DataStore.load("epa_perfworkflow", 16));
    }
}
