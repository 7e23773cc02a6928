/*
 * Rolls back the workflows linked to each deleted record to the version they were copied from. For
 * every record, the workflow ids in its "flowentry" rows go to WorkFlowApplicationService to fetch
 * their current temporary copies. The "sourcevid" of each copy then loads the earlier versions.
 * Each earlier version is matched to a copy by "boid", its business fields are copied onto that
 * copy, and all matched copies are saved in one call. The work runs inside the operation
 * transaction, after the base class handler.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * @Description: 删除单据回滚到之前的工作流版本
 **/
public class PerfWorkFlowHisDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // rollbackFlows reads "flowid" from each entry row, so the field must be loaded here or
        // the ids would not be available.
        e.getFieldKeys().add("flowentry.flowid");
        e.getFieldKeys().add("flowentry.flowvid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject flow : dataEntities) {
            // Each record is rolled back on its own, so a batch of N records makes up to N service
            // round trips and N saves.
            rollbackFlows(flow);
        }
    }

    /**
     * 将单据分录中的工作流回滚到上一个版本
     *
     * @param flow flow
     */
    private void rollbackFlows(DynamicObject flow) {
        DynamicObjectCollection dynamicObjects = flow.getDynamicObjectCollection("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(b -> b.getLong("flowid")).collect(Collectors.toList());
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        // With no entry rows, the method returns before any workflow query or save.
        if (flowIds.isEmpty()) {
            return;
        }
        //工作流
        DynamicObject[] copyTempWorkflow = workFlowApplicationService.getCurrentTempWorkflows(flowIds);
        // If none of the ids has a current temporary copy, nothing is fetched or saved.
        if (copyTempWorkflow.length > 0) {
            //(被修改)最近的版本id
            List<Long> hisVersionFlows = Arrays.stream(copyTempWorkflow).map(b -> b.getLong("sourcevid")).collect(Collectors.toList());
            //找到上一个版本的工作流
            DynamicObject[] allWorkFlows = workFlowApplicationService.getWorkflowsByVids(hisVersionFlows);
            //(将要被修改的数据实体）
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Each earlier version is matched to the first copy with the same "boid", and the
            // break stops the search there, so one earlier version updates at most one copy. With
            // m earlier versions and n copies this is at most m×n comparisons.
            for (DynamicObject backupFlow : allWorkFlows) {
                long backupBoId = backupFlow.getLong("boid");
                for (DynamicObject changeFlow : copyTempWorkflow) {
                    long changeBoId = changeFlow.getLong("boid");
                    if (backupBoId == changeBoId) {
                        //修改工作流关键数据，在复制数据的时候，忽略id/sourcevid/masterid/版本等关键字段
                        Set<String> ignoreFieldsAll = Stream.of("id", "masterid", "sourcevid", "boid",
                                "iscurrentversion", "hisversion").collect(Collectors.toSet());
                        // The ignore set keeps the copy's own id, master id, source link, business
                        // object id and version flags, so the copy keeps its identity while taking
                        // the earlier version's content.
                        HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
                        //撤回后，数据状态为暂存
                        String publishStatus = backupFlow.getString("publishstatus");
                        // "status" is not in the ignore set, so it first comes from the earlier
                        // version. It and "datastatus" are overwritten only when the earlier
                        // version's publishstatus is "10"; otherwise the copied values stay.
                        if (HRStringUtils.equals(publishStatus, "10")) {
                            changeFlow.set("status", "A");
                            changeFlow.set("datastatus", "-3");
                        }
                        // Copies with no matching earlier version never reach the collection and
                        // stay unchanged.
                        collection.add(changeFlow);
                        break;
                    }
                }
            }
            //更新工作流
            workFlowApplicationService.save(collection);
        }
    }
}
