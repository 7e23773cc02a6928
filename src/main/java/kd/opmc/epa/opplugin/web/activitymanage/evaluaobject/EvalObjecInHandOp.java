/*
 * Exits evaluation objects from an assessment activity, running in the platform's operation
 * phases. A validator runs first. Before the transaction, any workflow keyed by the evaluation
 * object id is abandoned for objects at the confirming node. At the start of the transaction, the
 * calibration objects tied to these rows are deleted. At the end, each row is marked exited,
 * stamped with the quit time and stripped of its node fields, and its running evaluation or
 * target-formulation process is ended. exitObject is then called, and the scheme assessment
 * objects' cycles are cleared when the top cycle types match.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectInHandValidator;

/**
 * 退出考核活动操作插件
 */
public class EvalObjecInHandOp extends HRDataBaseOp {

	private static final Log log = LogFactory.getLog(EvalObjecInHandOp.class);

	/**
	 * Loads status, node, flow instance and calibration fields so the later phases can read and
	 * reset them on the operated rows.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// 人员
		args.getFieldKeys().add("person");
		// 考核状态
		args.getFieldKeys().add("assessstaus");
		// 当前考核节点
		args.getFieldKeys().add("assessnode");
		// 节点状态
		args.getFieldKeys().add("nodestatus");
		// 节点次序
		args.getFieldKeys().add("nodeindex");
		// 评估流程
		args.getFieldKeys().add("evalflow");
		// 退出日期
		args.getFieldKeys().add("quittime");
		args.getFieldKeys().add("evalflowru");
		// 绩效档案
		args.getFieldKeys().add("perffile.id");
		// 考核活动
		args.getFieldKeys().add("activity.id");
		// 考核流程
		args.getFieldKeys().add("evalflowentry");
		// 目标制定流程实例
		args.getFieldKeys().add("formulateflowins");
		// 评估流程实例id
		args.getFieldKeys().add("evalflowins.id");
		// 是否在校准中
		args.getFieldKeys().add("incalib");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new EvalObjectInHandValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// Null rows are skipped; calibration cleanup runs only when at least one id was collected.
		if (dataEntities != null) {
			List<Long> actEvalObjIdList = new ArrayList<>(10);
			for (DynamicObject dataEntity : dataEntities) {
				if (dataEntity != null) {
					actEvalObjIdList.add(dataEntity.getLong("id"));
				}
			}

			if (!actEvalObjIdList.isEmpty()) {
				CalibActObjApplicationService actObjApplicationService = new CalibActObjApplicationService();
				// Removes the calibration activity objects and group objects linked to these
				// evaluation objects, inside the same transaction as the exit.
				actObjApplicationService.delActObjAndGroupObjByEvalObjId(actEvalObjIdList);
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		super.endOperationTransaction(args);
		DynamicObject[] dataEntities = args.getDataEntities();
		ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
		// Performance file ids are gathered during the loop for setCycle after all rows are
		// processed.
		List<Long> perfiles = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			perfiles.add(dataEntity.getLong("perffile.id"));
			Long nodeId = dataEntity.getLong("assessnode.id");

			// 设置退出状态并清空节点信息
			dataEntity.set("assessstaus", AssessStausEnum.Exited.getStatus());
			dataEntity.set("quittime", new Date());
			dataEntity.set("nodeindex", null);
			dataEntity.set("nodestatus", null);
			dataEntity.set("assessnode", null);
			dataEntity.set("incalib", Boolean.FALSE);

			// 结束流程
			if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(nodeId)) {
				long flowRuId = dataEntity.getLong("evalflowins_id");
				if (flowRuId != 0) {
					actEvalObjManageApplicationService.endProcess(flowRuId);
				}
			} else if (AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().equals(nodeId)) {
				long flowId = dataEntity.getLong("formulateflowins.id");
				if (flowId != 0) {
					actEvalObjManageApplicationService.endProcess(flowId);
				}
			}
		}
		// Called once with all rows, after their status and node fields have been reset in memory.
		actEvalObjManageApplicationService.exitObject(dataEntities);

		// 清空考核对象考核周期
		if (dataEntities.length > 0)
			setCycle(dataEntities[0].getLong("activity.id"), perfiles);
	}

	/**
	 * Runs before the transaction. For rows at the confirming node, the workflow business key is
	 * the evaluation object id as a string; a failure is logged and rethrown as KDBizException
	 * with the same message, which stops the operation.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			Long nodeId = dataEntity.getLong("assessnode.id");
			if (AssessNodeStatusEnum.CONFIRMING.getNodeId().equals(nodeId)) {
				String businessKey = String.valueOf(dataEntity.getLong("id"));
				try {
					if (WorkflowServiceHelper.inProcess(businessKey)) {
						WorkflowServiceHelper.abandonByBusienssKey(businessKey);
					}
				} catch (Exception ex) {
					log.error(ex);
					throw new KDBizException(ex.getMessage());
				}
			}
		}
	}

	/**
	 * 清空考核对象考核周期
	 */
	void setCycle(long activityId, List<Long> perfiles) {
		// Returns early when activityId is 0. It also returns when isSameTopCycleType is false, so
		// the cycles are cleared only when the scheme and the execute scheme share a top cycle
		// type.
		if (activityId == 0)
			return;
		AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
		DynamicObject curActivity = assessActivityApplicationService.queryOne(activityId);
		long schemeId = curActivity.getLong("scheme.id");
		long executeSchemeId = curActivity.getLong("executescheme.id");
		ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
		boolean sameTopCycleType = executeSchemeApplicationService.isSameTopCycleType(schemeId, executeSchemeId);
		if (!sameTopCycleType) {
			return;
		}
		AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
		DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeIdAndPerfiles(schemeId, perfiles);
		if (assessObjects != null && assessObjects.length > 0) {
			for (DynamicObject assessObject : assessObjects) {
				// Setting both cycles to an empty string clears them on every matched assessment
				// object before one batch save.
				assessObject.set("startcycle", "");
				assessObject.set("endcycle", "");
			}
			AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
			assessObjectApplicationService.save(assessObjects);
		}
	}
}
