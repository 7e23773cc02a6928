/*
 * Checks a reset of calibration objects. Only the first data entity's calibration group is
 * examined, and every error is attached to that entity. A reset is refused while a
 * CALIBRATION_START task for the group is still uncompleted, or while the group is pending
 * calibration. For a completed group, all of its calibration objects are loaded, and their
 * activity evaluation objects are checked in epa_actobjrecord. If any of them already has a record
 * at the CALIBRATED node and status, the reset is refused. Every other group status passes without
 * further checks.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/**
 * @Description 校准对象重置校验
 */
public class CalibGroupObjResetValidator extends AbstractValidator {
    /**
     * 校准对象-重置校验规则
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null or empty array returns without adding any message.
        if(null == dataEntities || dataEntities.length <=0){
            return;
        }
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
        //校准组id
        Long calibGroupId = calibGroupEntity.getLong("id");
        // 查询校准组是否有未完成的校准启动流程
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        // Only this group's id is passed in, so a match means this group's own start process has
        // not finished.
        List<Long> startingGroupIds = batchStartEvalEntityService.getActevaobjUnCompletedTask(Collections.singletonList(calibGroupId), TaskTypeEnum.CALIBRATION_START.getValue());
        if(startingGroupIds.contains(calibGroupId)){
            this.addFatalErrorMessage(extendedDataEntity , ResManager.loadKDString("绩效校准流程正在启动中，请稍后再试","CalibGroupSetValidator_3", "opmc-epa-opplugin"));
            return ;
        }
        // The group is loaded only after the start check passes, so a group whose start is in
        // progress is never loaded.
        CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
        //查询校准组信息
        DynamicObject calibGroup = calibGroupDomainService.loadCalibGroup(calibGroupId);
        if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibGroup.get("datastatus"))) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("待校准的校准组，不支持此操作。","CalibGroupObjResetValidator_0", "opmc-epa-opplugin"));
            return;
        }
        // Only completed groups need the per-object check. A group in any other status that passed
        // the earlier checks is accepted.
        if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.get("datastatus"))) {
            CalibGroupObjDomainService calibGroupObjDomainService =new CalibGroupObjDomainService();
            // Objects are selected by group id, and only id, calibgroup and actevalobj are read.
            // The actevalobj reference is what isExistsFinishCalibObj needs.
            DynamicObject[] calibGroupObjs = calibGroupObjDomainService.query("id, calibgroup, actevalobj", new QFilter[] { new QFilter("calibgroup", "=", calibGroupId) });
            boolean exists = isExistsFinishCalibObj(calibGroupObjs);
            if (exists) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("存在校准人员已结束校准、校准结果已流转到下一业务活动环节的情况，不支持重置。","CalibGroupObjResetValidator_1", "opmc-epa-opplugin"));
                return;
            }
        }
    }


    /**
     * Collects the activity evaluation object ids of the given calibration objects. It then asks
     * epa_actobjrecord whether any record for those ids has the CALIBRATED node id and status. If
     * one does, calibration results have already moved on, and the caller refuses the reset.
     */
    private boolean isExistsFinishCalibObj(DynamicObject[] objs) {
        // A Set removes duplicates, so two calibration objects that point to the same activity
        // evaluation object give one id.
        Set<Long> objids = Stream.of(objs).map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toSet());
        QFilter objFilter = new QFilter("actevalobj", "in", objids);
        QFilter nodeFilter = new QFilter("assessnode", "in", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        QFilter statusFilter = new QFilter("nodestatus", "in", AssessNodeStatusEnum.CALIBRATED.getStatus());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actobjrecord");
        // The three filters are passed together, so a record counts only if it matches the object
        // ids as well as both CALIBRATED values.
        return helper.isExists(new QFilter[] {objFilter, nodeFilter, statusFilter });
    }
}
