/*
 * Validates a reminder on calibration groups in two stages. First, one batch call finds groups
 * whose calibration start task is still unfinished; if any exist, a single error naming all of
 * them is attached to the first entity and nothing else is checked. Otherwise
 * reminderCalibrationProcess is called once with every group's ruproc id. Each group is then
 * rejected for datastatus "10" or "30", or when the ReminderVO returned for its process carries an
 * error message.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

/**
 * @Description 校准组 单据提醒 校验器
 */
public class CalibGroupUrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(ObjectUtils.isEmpty(dataEntities)) return;
        List<Long> groupIds = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // All group ids go in one call; the result holds those that still have an uncompleted
        // CALIBRATION_START task.
        List<Long> startingGroupIds = new BatchStartEvalEntityService()
                        .getActevaobjUnCompletedTask(groupIds,
                        TaskTypeEnum.CALIBRATION_START.getValue());
        List<String> validCalibGroupList = new ArrayList<>(10);
        // Each returned id is matched back to its entity to collect the group name. Example:
        // groups A (id 1) and B (id 2) are selected and the service returns [2], so the list
        // becomes ["B"] and the message names only B.
        for (Long startingGroupId : startingGroupIds) {
            DynamicObject calibGroup = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .filter(obj -> startingGroupId.equals(obj.getLong("id"))).findFirst().get();
            validCalibGroupList.add(calibGroup.getString("name"));
        }
        if (!validCalibGroupList.isEmpty()) {
            // The names are joined into the message's {0} placeholder, and the error is tied to
            // dataEntities[0] even when it concerns other groups.
            this.addFatalErrorMessage(dataEntities[0], ResManager.loadKDString
                    ("{0}\u7ee9\u6548\u6821\u51c6\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "CalibGroupUrgValidator_3",
                            "opmc-epa-opplugin", new Object[]{String.join("\uff0c", validCalibGroupList.toArray(new String[validCalibGroupList.size()]))
                            }));
            return;
        }
        // ruproc ids are collected for every entity, including ones whose status later triggers an
        // error.
        List<Long> ruProcIdList = Stream.of(dataEntities)
                .map(data -> data.getDataEntity().getLong("ruproc.id")).collect(Collectors.toList());
        CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
        // The map is keyed by ruproc id and is read per entity in the loop below.
        Map<Long, ReminderVO> longReminderVOMap = calibrationFlowRunDomainService.reminderCalibrationProcess(ruProcIdList);
        for(int i=0;i<dataEntities.length;i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject calibGroup = dataEntity.getDataEntity();
            if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibGroup.get("datastatus")) ) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u5f85\u6821\u51c6\u7684\u6821\u51c6\u7ec4\uff0c\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c\u3002",
                        "CalibGroupUrgValidator_0",
                        "opmc-epa-opplugin", new Object[]{}));
            } else if(CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.get("datastatus"))){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u5df2\u5b8c\u6210\u7684\u6821\u51c6\u7ec4\uff0c\u4e0d\u652f\u6301\u6b64\u64cd\u4f5c\u3002",
                        "CalibGroupUrgValidator_1",
                        "opmc-epa-opplugin", new Object[]{}));
            }
            else if(calibGroup.getLong("ruproc.id") != 0){
                // Reached only for statuses other than "10" and "30" with a nonzero ruproc id; a
                // missing map entry or an empty error message lets the group pass.
                ReminderVO reminderVO = longReminderVOMap.get(calibGroup.getLong("ruproc.id"));
                if(reminderVO != null && !StringUtils.isEmpty(reminderVO.getErrorMessage())){
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u5f53\u524d\u5904\u7406\u4eba\u65e0\u6cd5\u6536\u5230\u6d88\u606f\uff0c\u8bf7\u53ca\u65f6\u8054\u7cfb\u786e\u8ba4\u5904\u7406\u4eba\u3002",
                            "CalibGroupUrgValidator_2",
                            "opmc-epa-opplugin", new Object[]{}));
                }
            }
        }
    }
}
