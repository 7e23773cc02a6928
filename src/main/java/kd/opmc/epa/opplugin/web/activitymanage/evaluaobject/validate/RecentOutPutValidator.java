/*
 * Blocks the exit from assessment for selected performance files whose evaluation objects in the
 * current activity cannot leave. validate maps each selected entity by bill key, looks up those
 * files to get their boid values, then loads epa_actevalobj rows for the activity named in the
 * "activity" option. Calibration state for all loaded rows is fetched in one call. Each row then
 * goes through the order of checks confirmed, completed, then not-started and calibrating. Errors
 * are attached to the selected entity found in relations by the row's perffile_id, not to the
 * loaded row itself.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public class RecentOutPutValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// A null or empty selection skips the whole query chain.
		if (null != dataEntities && dataEntities.length > 0) {

			// Collectors.toMap throws IllegalStateException on a duplicate key, so every selected
			// bill key must be unique.
			Map<Long, ExtendedDataEntity> relations = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> (Long) k.getBillPkId(), v->v));

			// 有id组成的评估对象列表 要转换成boid
			List<Long> perfFiles = Arrays.stream(dataEntities).map(data->{
				return (Long) data.getBillPkId();
			}).collect(Collectors.toList());
			//查询 人员档案信息
			PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
			// Only id and boid are requested; the boid list, not the selected keys, filters the
			// activity rows loaded below.
			DynamicObject[] perfFileDynObjArr = perffileApplicationService.getPerffileListByIds(
					"id,boid",perfFiles);
			//获得boid
			List<Long> perfFileIds = new ArrayList<>(10);
			for(DynamicObject perf : perfFileDynObjArr){
				perfFileIds.add(perf.getLong("boid"));
			}
			// 获取当前活动下所选档案的评估对象数据
			long activityId = Long.parseLong(String.valueOf(this.getOption().getVariableValue("activity")));
			// These fields supply the person name and number for messages and the status, node,
			// calibration and perffile values the checks read.
			String fields ="person,person.number,person.name,assessstaus,assessnode,nodestatus,nodeindex,evalflow,"
					+ "quittime,evalflowru,perffile.id,activity.id,evalflowentry,formulateflowins,evalflowins.id,incalib";

			// Rows are limited to the current activity, so a selected file with no row in it
			// raises no error.
			DynamicObject[] actevalobjs = BusinessDataServiceHelper.load("epa_actevalobj",fields,
					new QFilter[] {
							new QFilter("activity", "=", activityId),
							new QFilter("perffile", "in", perfFileIds)
					}
			);

			List<Long> evalObjIdList = Arrays.stream(actevalobjs).map(data->{
				return data.getLong("id");
			}).collect(Collectors.toList());
			// 绩效校准
			PerfCalibrationDomainService perfCalibrationDomainService = PerfCalibrationDomainService.getInstance();
			// A row absent from this map counts as not calibrating in checkCalibratingValMessage.
			Map<Long, Boolean> calibratingDataMap = perfCalibrationDomainService.queryCalibratingData(evalObjIdList);
			for (DynamicObject dataEntity : actevalobjs) {
				Long nodeId = dataEntity.getLong("assessnode.id");
				String nodeStatus = dataEntity.getString("nodestatus");
				String assessStatus = dataEntity.getString("assessstaus");
				// Confirmed and completed exclude each other and the later checks; a not-started
				// row at the calibrating node can receive two errors.
				if(AssessNodeStatusEnum.CONFIRMED.getNodeId().equals(nodeId)  && AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)) {
					// 验证，如果当前状态为 已确认，则不支持退出考核
					checkConfirmValidateMessage(dataEntity, relations);
				}else if(AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
					// 验证，如果当前状态为 已完成，则不支持退出考核
					checkCompleteValidateMessage(dataEntity, relations);
				}else {
					if(AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
						// 验证，如果当前状态为 未开始，则无需退出考核
						checkJoinedValidateMessage(dataEntity, relations);
					}
					if(AssessNodeStatusEnum.CALIBRATING.getNodeId().equals(nodeId)  && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus)) {
						// 验证，如果当前节点为 正在校准中，且评估对象在校准中，则不支持退出考核
						checkCalibratingValMessage(dataEntity,calibratingDataMap, relations);
					}
				}
			}
		}
	}

	/**
	 *  验证，如果当前退出对象为 校准对象，则不允许退出（提示信息：“{人员名称}（{人员编码}）：评估对象正在绩效校准，不支持退出考核。”）
	 * */
	private void checkCalibratingValMessage(DynamicObject dataEntity, Map<Long, Boolean> calibratingDataMap, Map<Long, ExtendedDataEntity>relations) {
		boolean calibrating = null == calibratingDataMap.get(dataEntity.getLong("id")) ? Boolean.FALSE : calibratingDataMap.get(dataEntity.getLong("id"));
		if(calibrating) {
			// The row's perffile_id is the key into relations, so the message lands on the
			// selected entity whose bill key equals that value.
			ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));
			addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("{0}（{1}）：评估对象正在绩效校准，不支持退出考核。", "RecentOutPutValidator_1", "opmc-epa-opplugin",
					new Object[] {dataEntity.getDynamicObject("person").getString("name"),dataEntity.getDynamicObject("person").getString("number")}
			));
		}

	}
	/**
	 * 	验证，如果当前状态为 已确认，则不支持退出考核
	 * */
	private void checkConfirmValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity>relations) {
		ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));
		addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}（{1}）：绩效结果已确认，不支持退出考核。", "RecentOutPutValidator_2", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDynamicObject("person").getString("name"),dataEntity.getDynamicObject("person").getString("number")}
		));
	}
	/**
	 * 	验证，如果当前状态为 已完成，则不支持退出考核
	 * */
	private void checkCompleteValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity>relations) {
		ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));
		addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}（{1}）：考核已完成，不支持退出考核。", "RecentOutPutValidator_3", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDynamicObject("person").getString("name"),dataEntity.getDynamicObject("person").getString("number")}
		));
	}
	/**
	 *  验证，如果当前状态为 未开始，则无需退出考核
	 * */
	private void checkJoinedValidateMessage(DynamicObject dataEntity, Map<Long, ExtendedDataEntity>relations) {
		ExtendedDataEntity extendedDataEntity = relations.get(dataEntity.getLong("perffile_id"));
		// Unlike the other checks, this message tells the user no exit is needed rather than that
		// it is unsupported.
		addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}（{1}）：未开始考核，无需退出考核。", "RecentOutPutValidator_4", "opmc-epa-opplugin",
				new Object[] {dataEntity.getDynamicObject("person").getString("name"),dataEntity.getDynamicObject("person").getString("number")}
		));
	}
}
