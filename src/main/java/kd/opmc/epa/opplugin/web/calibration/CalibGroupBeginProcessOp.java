/*
 * Launches calibration groups. CalibGroupBeginProcessValidator checks the selection first. Inside
 * the transaction each group gets a FlowRuProcBo, is set to datastatus 20 with the current user as
 * launcher, and is saved, and batch flow task data is then generated. The result is serialized
 * into the option variable startEvaResultBo. afterExecuteOperationTransaction reads that variable
 * back to publish the start message after the transaction step. If the first group's activity is
 * still waiting to start, it is activated in the same step.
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupBeginProcessValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * 启动校准组的操作
 */
public class CalibGroupBeginProcessOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("workflow");
        args.getFieldKeys().add("calibactivity");
        args.getFieldKeys().add("nordisruleentry");
        args.getFieldKeys().add("datastatus");
        args.getFieldKeys().add("dividetype");
        args.getFieldKeys().add("number");
        args.getFieldKeys().add("nordisrule");
        args.getFieldKeys().add("perflevel");
        args.getFieldKeys().add("launcher");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new CalibGroupBeginProcessValidator());
	}


	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroup");

		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		DynamicObject calibActivityDy =  null;
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// A batch number is requested for each group in turn, so every FlowRuProcBo carries its
		// own number from BatchFlowTaskService.
		for (DynamicObject dataEntity : e.getDataEntities()) {
			String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.CALIBRATION_START);
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dataEntity, batchNo);
			evalFlowRuProcBoList.add(flowRuProcBo);

			dataEntity.set("datastatus", CalibGroupDataStatusEnum.CALIBING.getValue());
			dataEntity.set("launcher", currentUserId);

			// Only the first group's calibactivity is kept, so only that activity is ever
			// considered for activation below.
			if (calibActivityDy == null) {
				calibActivityDy = dataEntity.getDynamicObject("calibactivity");
			}
		}
		// Activation runs only while that activity's datastatus equals TO_BE_START. Launching
		// another group in an activity that is already active skips it.
		if (calibActivityDy != null && CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(calibActivityDy.getString("datastatus"))) {
			CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
			calibActivityApplicationService.activateCalibActivity(calibActivityDy.getLong("id"));
		}

		// One save after the loop persists the status and launcher changes for all groups
		// together.
		baseServiceHelper.save(e.getDataEntities());

		BatchStartEvalEntityService batchEvaluationFlowTaskDomainService = new BatchStartEvalEntityService();
		BatchFlowTaskResultBo startEvaResultBo = batchEvaluationFlowTaskDomainService.generateBatchFlowTaskData(evalFlowRuProcBoList,
				TaskTypeEnum.CALIBRATION_START.getValue());
		// The option variable carries the JSON result across to afterExecuteOperationTransaction,
		// which is where the publish happens.
		getOption().setVariableValue("startEvaResultBo", SerializationUtils.toJsonString(startEvaResultBo));

	}


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String startEvaResultBoStr = getOption().getVariableValue("startEvaResultBo", null);
		// A null variable means no result was stored, so nothing is published.
		if (null != startEvaResultBoStr) {
			BatchFlowTaskResultBo startEvaResultBo = SerializationUtils.fromJsonString(startEvaResultBoStr, BatchFlowTaskResultBo.class);
			StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(),startEvaResultBo.getTaskType());
		}
	}

	/**
	 * Builds the flow record from the group's workflow value, its own id as actEvalObjId and its
	 * calibactivity id. Setting mode "20" and workflow type "4" are the same for every group.
	 */
	private FlowRuProcBo buildEvaluationProcBo(DynamicObject calibGroup, String batchNo) {
		long flowVid = calibGroup.getLong("workflow");
		long actEvalObjId = calibGroup.getLong("id");
		Long activityId = calibGroup.getLong("calibactivity.id");
		return FlowRuProcBo.builder().flowVid(flowVid).actEvalObjId(actEvalObjId).activityId(activityId)
				.settingMode("20")
				.workflowType("4").batchNo(batchNo).build();
	}

}
