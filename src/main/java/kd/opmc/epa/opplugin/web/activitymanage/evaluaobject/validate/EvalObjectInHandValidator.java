/*
 * Blocks the exit-from-assessment operation for selected evaluation objects whose state forbids
 * it, raising one fatal error per failing check. validate collects all bill keys and asks
 * PerfCalibrationDomainService once which objects are in calibration. It then tests each entity in
 * a fixed order: confirmed node, then completed status, then not-started status and calibrating
 * node. The first two branches exclude each other and the rest, but an entity in the last branch
 * can get both the not-started and the calibrating errors. Every message is filled with the
 * entity's person name and number.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class EvalObjectInHandValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// A null or empty batch skips every check, so this validator reports nothing.
		if(null != dataEntities && dataEntities.length > 0){
			List<Long> evalObjIdList = Arrays.stream(dataEntities).map(data->{
				// The cast assumes every bill primary key is a Long; any other key type throws
				// ClassCastException here.
				return (Long) data.getBillPkId();
			}).collect(Collectors.toList());
			PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
			// One batched query for the whole selection keeps service calls out of the loop; the
			// map is read only in the calibrating branch.
			Map<Long, Boolean> calibratingDataMap = perfCalibrationDomainService.queryCalibratingData(evalObjIdList);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				Long nodeId = dataEntity.getDataEntity().getLong("assessnode.id");
				String nodeStatus = dataEntity.getDataEntity().getString("nodestatus");
				String assessStatus = dataEntity.getDataEntity().getString("assessstaus");
				// Both node id and node status must equal the CONFIRMED values; a matching id with
				// another status falls through to the status checks.
				if(AssessNodeStatusEnum.CONFIRMED.getNodeId().equals(nodeId)  && AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)) {
					// 验证，如果当前状态为 已确认，则不支持退出考核
					checkConfirmValidateMessage(dataEntity);
				}else if(AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
					// 验证，如果当前状态为 已完成，则不支持退出考核
					checkCompleteValidateMessage(dataEntity);
				}else {
					if(AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
						// 验证，如果当前状态为 未开始，则不支持退出考核
						checkJoinedValidateMessage(dataEntity);
					}
					// The calibration map is consulted only when the node itself is in the
					// calibrating state, so an object flagged as calibrating at any other node
					// passes.
					if(AssessNodeStatusEnum.CALIBRATING.getNodeId().equals(nodeId)  && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus)) {
						// 验证，如果当前节点为 正在校准中，且评估对象在校准中，则不支持退出考核
						checkCalibratingValMessage(dataEntity,calibratingDataMap);
					}
				}
			}
		}
	}

	/**
	 *  验证，如果当前退出对象为 校准对象，则不允许退出（提示信息：“{人员名称}（{人员编码}）：评估对象在绩效校准中，不支持退出考核。”）
	 * */
	private void checkCalibratingValMessage(ExtendedDataEntity dataEntity, Map<Long, Boolean> calibratingDataMap) {
		// A missing map entry counts as not calibrating; the map is read twice, once for the null
		// test and once for the value.
		boolean calibrating = null == calibratingDataMap.get(dataEntity.getBillPkId()) ? Boolean.FALSE : calibratingDataMap.get(dataEntity.getBillPkId());
		if(calibrating) {
			addFatalErrorMessage(dataEntity,ResManager.loadKDString("{0}（{1}）：评估对象在绩效校准中，不支持退出考核。", "EvalObjectInHandValidator_3", "opmc-epa-opplugin",
					new Object[] {dataEntity.getDataEntity().getDynamicObject("person").getString("name"),dataEntity.getDataEntity().getDynamicObject("person").getString("number")}
			));
		}
		
	}
	/**
	 * 	验证，如果当前状态为 已确认，则不支持退出考核
	 * */
	private void checkConfirmValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：绩效结果已确认，不支持退出考核。", "EvalObjectInHandValidator_0", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDataEntity().getDynamicObject("person").getString("name"),dataEntity.getDataEntity().getDynamicObject("person").getString("number")}
		));
	}
	/**
	 * 	验证，如果当前状态为 已完成，则不支持退出考核
	 * */
	private void checkCompleteValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：考核已完成，不支持退出考核。", "EvalObjectInHandValidator_1", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDataEntity().getDynamicObject("person").getString("name"),dataEntity.getDataEntity().getDynamicObject("person").getString("number")}
		));
	}
	/**
	 *  验证，如果当前状态为 未开始，则不支持退出考核
	 * */
	private void checkJoinedValidateMessage(ExtendedDataEntity dataEntity) {
		addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：未开始考核，不支持退出考核，可使用“删除”功能。", "EvalObjectInHandValidator_2", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDataEntity().getDynamicObject("person").getString("name"),dataEntity.getDataEntity().getDynamicObject("person").getString("number")}
		));
	}
}
