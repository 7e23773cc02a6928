/*
 * Blocks a reset of calibration groups in three cases: a calibration start task for the group is
 * still unfinished, the group's datastatus is "10", or its datastatus is "30" and at least one of
 * its calibration persons already has a record at the calibrated assessment node and status.
 * Calibration-person rows for every selected group are fetched in one query up front and then
 * split per group in memory. The unfinished-task check is made one group at a time, before the
 * status checks.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/**
 * 校准组重置 校验器
 */
public class CalibGroupResetValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // Ids of all selected groups, used only to load the epa_calibgroupobj rows for the whole
        // batch in a single query.
        List<Long> groupids = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());

        //查询关联的校准人员数据
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroupobj");
        QFilter qFilter = new QFilter("calibgroup","in",groupids);
        // Only id, actevalobj and calibgroup are selected, which is all that the later per-group
        // filter and the record lookup read.
        DynamicObject[] objs = baseServiceHelper.query("id,actevalobj,calibgroup", new QFilter[]{qFilter});

        for(int i=0;i<dataEntities.length;i++){
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject calibGroup = dataEntity.getDataEntity();
            Long calibGroupId = calibGroup.getLong("id");
            BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
            // The service returns those of the given ids that still have an uncompleted
            // CALIBRATION_START task; since only this group's id is passed, containment means this
            // group is still starting.
            List<Long> startingGroupIds = batchStartEvalEntityService.getActevaobjUnCompletedTask(Collections.singletonList(calibGroupId),
                    TaskTypeEnum.CALIBRATION_START.getValue());
            if(startingGroupIds.contains(calibGroupId)){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u7ee9\u6548\u6821\u51c6\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5",
                        "CalibGroupResetValidator_2",
                        "opmc-epa-opplugin", new Object[]{}));
                // Skipping the status checks means a group that is still starting gets only this
                // one error.
                continue;
            }

            // Statuses other than "10" and "30" fall through with no message.
            if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibGroup.get("datastatus")) ) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u5f85\u6821\u51c6\u7684\u6821\u51c6\u7ec4\u4e0d\u53ef\u64cd\u4f5c\u3002",
                        "CalibGroupResetValidator_3",
                        "opmc-epa-opplugin", new Object[]{}));
            } else if(CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.get("datastatus"))){
                // 只检查当前校准组内的校准人员
                DynamicObject[] groupObjs = Stream.of(objs)
                        .filter(obj -> calibGroupId.equals(obj.getLong("calibgroup.id")))
                        .toArray(DynamicObject[]::new);
                // Example: with groups 5 and 6 in the batch, objs holds rows of both, and for
                // group 6 only rows whose calibgroup.id is 6 reach the check, so a finished person
                // in group 5 never blocks group 6.
                boolean exists = this.isExistsFinishCalibObj(groupObjs);
                if(exists){
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u5b58\u5728\u6821\u51c6\u4eba\u5458\u5df2\u7ed3\u675f\u6821\u51c6\u3001\u6821\u51c6\u7ed3\u679c\u5df2\u6d41\u8f6c\u5230\u4e0b\u4e00\u4e1a\u52a1\u6d3b\u52a8\u73af\u8282\u7684\u60c5\u51b5\uff0c\u4e0d\u652f\u6301\u91cd\u7f6e\u3002",
                            "CalibGroupResetValidator_1",
                            "opmc-epa-opplugin", new Object[]{}));
                }
            }
        }
    }

    /**
     * Returns true when any epa_actobjrecord row matches all three filters together: its
     * actevalobj is one of the given persons' evaluation objects, its assessnode is the CALIBRATED
     * node id, and its nodestatus is the CALIBRATED status. Duplicate actevalobj ids collapse in
     * the set before the query.
     */
    private boolean isExistsFinishCalibObj(DynamicObject[] objs) {
        Set<Long> objids = Stream.of(objs).map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toSet());

        QFilter objFilter = new QFilter("actevalobj", "in", objids);
        QFilter nodeFilter = new QFilter("assessnode","in", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        QFilter statusFilter = new QFilter("nodestatus","in",AssessNodeStatusEnum.CALIBRATED.getStatus());

        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actobjrecord");
        return helper.isExists(new QFilter[]{objFilter, nodeFilter, statusFilter});
    }



}
