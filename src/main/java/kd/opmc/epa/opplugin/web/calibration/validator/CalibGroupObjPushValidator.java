/*
 * Checks a push (reminder) on calibration objects. Only the first data entity is inspected, and
 * every error is attached to it. The full calibration group is loaded from the first object's
 * group reference. The push is rejected if a CALIBRATION_START task for that group is still
 * uncompleted, or if the group is pending calibration or completed. It is also rejected if the
 * reminder information for the group's runtime process carries an error message. Each failed check
 * returns at once, so at most one error is added.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

/**
 * @Description 校准对象-校验操作
 */
public class CalibGroupObjPushValidator extends AbstractValidator {
    /**
     * 校准对象-推送校验规则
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
        // This reference supplies only the group id. The full group record, with datastatus and
        // ruproc, is loaded through CalibGroupDomainService.
        DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
        //校准组id
        Long calibGroupId = calibGroupEntity.getLong("id");
        CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
        //查询校准组信息
        DynamicObject calibGroup = calibGroupDomainService.loadCalibGroup(calibGroupId);
        // 查询校准组是否有未完成的校准启动流程
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        // The lookup takes a one-element list, so the result can only contain this group's id or
        // nothing.
        List<Long> startingGroupIds = batchStartEvalEntityService.getActevaobjUnCompletedTask(Collections.singletonList(calibGroupId), TaskTypeEnum.CALIBRATION_START.getValue());
        if(startingGroupIds.contains(calibGroupId)){
            this.addFatalErrorMessage(extendedDataEntity , ResManager.loadKDString("绩效校准流程正在启动中，请稍后再试","CalibGroupSetValidator_3", "opmc-epa-opplugin"));
            return ;
        }
        // The group's runtime process id is wrapped in a one-element list so the reminder query
        // can be asked for just this process.
        List<Long> ruProcIdList = Collections.singletonList(calibGroup.getLong("ruproc.id"));
        CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
        //查询当前流程的催办信息
        Map<Long, ReminderVO> longReminderVOMap = calibrationFlowRunDomainService.reminderCalibrationProcess(ruProcIdList);
        // The reminder map has already been built at this point, but it is read only after both
        // status checks pass.
        if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibGroup.get("datastatus"))) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("待校准的校准组，不支持操作。","CalibGroupObjPushValidator_0", "opmc-epa-formplugin"));
            return;
        } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.get("datastatus"))) {
            this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("已完成的校准组，不支持此操作。","CalibGroupObjPushValidator_1", "opmc-epa-formplugin"));
            return;
        }
        //校验当前处理人能否收到催办消息
        if (calibGroup.getLong("ruproc.id") != 0) {
            ReminderVO reminderVO = longReminderVOMap.get(calibGroup.getLong("ruproc.id"));
            // If the map has no entry for the process, nothing is reported. Only a non-empty error
            // message on the ReminderVO blocks the push.
            if (null != reminderVO && !StringUtils.isEmpty(reminderVO.getErrorMessage())) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("当前处理人无法收到消息，请及时联系确认处理人。","CalibGroupObjPushValidator_2", "opmc-epa-formplugin"));
                return;
            }
        }
    }
}
