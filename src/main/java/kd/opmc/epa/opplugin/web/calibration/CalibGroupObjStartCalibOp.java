/*
 * Starts calibration for the group that the first selected record references. Inside the
 * transaction it activates the group's calibration activity if that activity is still waiting to
 * start, obtains a batch number, builds one process BO, marks the group as calibrating with the
 * current user as launcher, saves it, and generates batch flow task data. That result is
 * serialized to JSON into the operation option variable "startEvaResultBo".
 * afterExecuteOperationTransaction reads the variable back and publishes the batch task ids, so
 * the start message goes out only after the transaction ends. If the transaction step did nothing,
 * the variable is absent and nothing is published.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupObjStartCalibValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public class CalibGroupObjStartCalibOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalibGroupObjStartCalibValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities != null && dataEntities.length > 0){
            // Only one BO is ever added, but generateBatchFlowTaskData takes a list.
            List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
            DynamicObject dataEntity = dataEntities[0];
            DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
            Long calibGroupId = calibGroupEntity.getLong("id");
            DynamicObject calibGroup = new CalibGroupDomainService().loadCalibGroup(calibGroupId);
            final DynamicObject calibactivityObj = calibGroup.getDynamicObject("calibactivity");
            //当有校准批次且批次待启动时，激活该批次
            if (calibactivityObj != null) {
                final CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
                final DynamicObject calibActivityDy = calibActivityApplicationService.queryCalibActivityByPkValue(calibactivityObj.getLong("id"));
                // Activation happens only when the activity is found and its status string equals
                // TO_BE_START; an activity in any other status is left as it is.
                if (calibActivityDy != null
                        && CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(calibActivityDy.getString("datastatus"))) {
                    calibActivityApplicationService.activateCalibActivity(calibActivityDy.getLong("id"));
                }
            }
            //启动校准：获取批次号并构建流程实例
            BatchFlowTaskService batchFlowTaskService = new BatchFlowTaskService();
            // The batch number is requested for CALIBRATION_START, the same task type passed to
            // generateBatchFlowTaskData below, so the process BO and the generated tasks share one
            // batch.
            String batchNo=batchFlowTaskService.requireBatchNoByBatchTask(TaskTypeEnum.CALIBRATION_START);
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(calibGroup,batchNo);
            evalFlowRuProcBoList.add(flowRuProcBo);
            //修改校准组数据状态为校准中
            calibGroup.set("datastatus", CalibGroupDataStatusEnum.CALIBING.getValue());
            //更新发起人
            calibGroup.set("launcher", UserServiceHelper.getCurrentUserId());
            // The group is reloaded here only to be read; the status and launcher changes are
            // saved on the instance loaded at the top of the method.
            new CalibGroupDomainService().saveCalibGroup(calibGroup);
            //创建校准任务，事务结束后再发送队列
            BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(evalFlowRuProcBoList,
                    TaskTypeEnum.CALIBRATION_START.getValue());
            // The option variable carries the task result from the transaction hook to the
            // post-transaction hook as a JSON string.
            this.getOption().setVariableValue("startEvaResultBo", SerializationUtils.toJsonString(startEvaResultBo));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // A null default means the publish step is skipped whenever the begin hook stored nothing.
        String startEvaResultBoStr = this.getOption().getVariableValue("startEvaResultBo", null);
        if(null != startEvaResultBoStr){
            BatchFlowTaskResultBo startEvaResultBo = SerializationUtils.fromJsonString(startEvaResultBoStr, BatchFlowTaskResultBo.class);
            StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
        }
    }

    /**
     * 构建待插入的实例数据
     * @param calibGroup 校准组数据
     * @param batchNo 批次号
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject calibGroup,String batchNo){

        // The group's workflow field is read as a long id and passed as flowVid, and the group id
        // serves as actEvalObjId; the literals "20" and "4" are passed through unchanged.
        long flowVid=calibGroup.getLong("workflow");
        long actEvalObjId=calibGroup.getLong("id");
        // The activity id is read through the "calibactivity.id" path, the same reference checked
        // before activation.
        Long activityId=calibGroup.getLong("calibactivity.id");
        return FlowRuProcBo.builder().flowVid(flowVid)
                .actEvalObjId(actEvalObjId).activityId(activityId).settingMode("20")
                .workflowType("4").batchNo(batchNo).build();
    }
}
