/*
 * Checks a batch of calibration groups before the finish-calibration operation and adds fatal
 * errors that block it. It first asks BatchStartEvalEntityService which groups still have an
 * uncompleted EVAL_START task. If any do, one error naming all of them stops the whole batch.
 * Otherwise it loads every task of every group's runtime process in one query and groups them by
 * process id. Each group is then checked on its own: it is rejected if its datastatus is "10"
 * (pending calibration) or "30" (completed), or if its process has no task whose taskstatus is
 * "5" (processed).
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 完成校准
 */
public class CalibGroupFinishValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch returns without adding any message.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // Ids keep entity order, and duplicates are kept. The result is used only as input to the
        // uncompleted-task lookup.
        List<Long> groupIds = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> startingGroupIds = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(groupIds, TaskTypeEnum.EVAL_START.getValue());
        List<String> validCalibGroupList = new ArrayList(10);
        for (Long startingGroupId : startingGroupIds) {
            // Each id that comes back is matched to the entity with the same id, so its name can
            // go into the message.
            DynamicObject calibGroup = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).filter(obj -> startingGroupId.equals(obj.getLong("id"))).findFirst().get();
            validCalibGroupList.add(calibGroup.getString("name"));
        }
        // 如果有没完成的启动流程，不允许完成校准
        if (!validCalibGroupList.isEmpty()) {
            // Names are joined with a full-width comma, so groups "A" and "B" give "A，B". Only the
            // first entity carries the error, yet it blocks the whole batch.
            this.addFatalErrorMessage(dataEntities[0] , ResManager.loadKDString("{0}绩效校准流程正在启动，请稍后再试。","CalibGroupFinishValidator_3", "opmc-epa-opplugin", String.join("，", validCalibGroupList.toArray(new String[validCalibGroupList.size()]))));
            return;
        }
        // 批量查询 任务
        List<Long> ruprocIds = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).map(dynamicObject -> dynamicObject.getLong("ruproc.id")).collect(Collectors.toList());
        // One query covers every group's process, so the loop below makes no further task queries.
        DynamicObject[] dynamicObjects = new FlowRuTaskEntityService().queryAllTasksByProcIdList(ruprocIds);
        // Tasks are keyed by their flowruproc.id. hasFinishedTask looks them up by the group's
        // ruproc.id.
        Map<Long, List<DynamicObject>> ruprocIdToTasksMap = Stream.of(dynamicObjects).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("flowruproc.id")));
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject calibGroup = dataEntity.getDataEntity();
            // Status checks come before the task check, and each branch ends with continue, so a
            // group gets at most one message.
            if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibGroup.get("datastatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("待校准的校准组，不支持此操作。","CalibGroupFinishValidator_0", "opmc-epa-formplugin"));
                continue;
            }else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.get("datastatus"))) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("已完成的校准组，不支持此操作。","CalibGroupFinishValidator_1", "opmc-epa-formplugin"));
                continue;
            }
            if (!hasFinishedTask(ruprocIdToTasksMap, calibGroup)) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("还未产生校准结果，不支持操作。","CalibGroupFinishValidator_2", "opmc-epa-formplugin"));
                continue;
            }
        }
    }

    /**
     * Returns TRUE at the first task of the group's process whose taskstatus is "5". It returns
     * FALSE when the process has no entry in the map or when no task matches. The Boolean result
     * is unboxed by the negation in validate.
     */
    private Boolean hasFinishedTask(Map<Long, List<DynamicObject>> ruprocIdToTasksMap, DynamicObject calibGroup) {
        List<DynamicObject> tasks = ruprocIdToTasksMap.get(calibGroup.getLong("ruproc.id"));
        if (tasks == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject task : tasks) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
