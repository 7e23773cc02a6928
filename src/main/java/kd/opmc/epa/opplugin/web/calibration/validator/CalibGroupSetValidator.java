/*
 * Checks a calibration-group setting operation against the group's current stored state. Only the
 * first data entity is read: its calibgroup reference gives the id, and the group is then reloaded
 * through CalibGroupDomainService. An error is raised if the group no longer exists, if a
 * calibration start task for it is still unfinished, or if its stored status maps to CALIBING or
 * COMPLETED.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/**
 * @Description 校准组 设置校验器
 */
public class CalibGroupSetValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        // Only dataEntities[0] is examined and only it can receive an error, whatever the batch
        // size.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
        // 数据被删除了
        Long calibGroupId = calibGroupEntity.getLong("id");
        CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
        // Reloading by id, rather than reading status from the submitted reference, makes the
        // checks below use the stored state, and a group removed in the meantime comes back empty.
        DynamicObject calibGroup = calibGroupDomainService.loadCalibGroup(calibGroupId);
        if (HRObjectUtils.isEmpty(calibGroup)) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u9875\u9762",
                    "CalibGroupSetValidator_0",
                    "opmc-epa-opplugin", new Object[]{}));
        } else {
            BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
            // The service returns those of the given ids that still have an uncompleted
            // CALIBRATION_START task; only this group's id is passed, so containment flags this
            // group.
            List<Long> startingGroupIds = batchStartEvalEntityService.getActevaobjUnCompletedTask(Collections.singletonList(calibGroupId),
                    TaskTypeEnum.CALIBRATION_START.getValue());
            if(startingGroupIds.contains(calibGroupId)){
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("\u7ee9\u6548\u6821\u51c6\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
                        "CalibGroupSetValidator_3",
                        "opmc-epa-opplugin", new Object[]{}));
                // Returning here skips the status switch, so a group that is still starting gets
                // just this one message.
                return;
            }
            // 数据已结束
            String dataStatus = calibGroup.getString("datastatus");
            // The stored datastatus string is mapped to CalibGroupDataStatusEnum so the switch can
            // reject the two blocked states by name.
            CalibGroupDataStatusEnum dataStatusEnum = CalibGroupDataStatusEnum
                    .getCalibGroupDataStatus(dataStatus);
            switch (dataStatusEnum) {
                case CALIBING:
                    // 校准中
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("\u6821\u51c6\u4e2d\u7684\u6821\u51c6\u7ec4\uff0c\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c\u3002",
                                    "CalibGroupSetValidator_1",
                                    "opmc-epa-opplugin", new Object[]{}));
                    break;
                case COMPLETED:
                    // 已完成
                    this.addFatalErrorMessage(extendedDataEntity,
                            ResManager
                                    .loadKDString("\u5df2\u5b8c\u6210\u7684\u6821\u51c6\u7ec4\uff0c\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c",
                                            "CalibGroupSetValidator_2",
                                            "opmc-epa-opplugin", new Object[]{}));
                    break;
                // Every other status passes without a message.
                default:
                    break;
            }
        }
    }
}
