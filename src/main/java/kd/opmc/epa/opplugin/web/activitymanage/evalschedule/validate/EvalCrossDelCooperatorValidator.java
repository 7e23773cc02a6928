/*
 * Validates selected task entries before their cooperators are removed, then asks the workflow
 * service to remove them. Selected entry ids are resolved to entry records, then to run tasks,
 * then to evaluation objects, which builds per-entry maps for object, task and cooperator. Each
 * entry is checked against its object's node state, its task status and whether it has a
 * cooperator. Entries that pass contribute their task id to one setCooperator call with
 * DEL_COOPERATOR. A thrown exception becomes error messages on the passing rows, while a returned
 * result is only logged.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @Description 评估流程-删除协办人
 */
public class EvalCrossDelCooperatorValidator extends AbstractValidator {
    /**
     * Used only to log the result of the workflow call.
     */
    private static final Log LOG = LogFactory.getLog(EvalCrossDelCooperatorValidator.class);

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Row ids are entry ids, not task ids. Everything below is keyed either by entry id or by
        // run task id, and the two must not be mixed.
        Long[] taskEntryIdArrs = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
        DynamicObject[] taskEntryDys = actEvalObjManageApplicationService.loadTaskEntryDy(taskEntryIdArrs);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each entry id here,
        // and each task id in the maps below, must appear only once in the loaded records.
        Map<Long, Long> entryIdIdMap = Arrays.stream(taskEntryDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id")));
        DynamicObject[] ruTaskDys = actEvalObjManageApplicationService.queryTaskByIds(taskIds);
        Map<Long, DynamicObject> taskIdTaskDyMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        Map<Long, Long> taskIdObjIdMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj")));
        Map<Long, Long> entryIdObjIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryIdTaskDyMap = new HashMap<>(16);
        // Joins entry to task to object. For entry 5 on task 9 whose object is 3, entryIdObjIdMap
        // gets 5->3 and entryIdTaskDyMap gets 5->task 9. An entry whose task was not loaded maps
        // to null.
        entryIdIdMap.forEach((entryId, taskId) -> {
            entryIdObjIdMap.put(entryId, taskIdObjIdMap.get(taskId));
            entryIdTaskDyMap.put(entryId, taskIdTaskDyMap.get(taskId));
        });
        List<Long> objIds = Arrays.stream(ruTaskDys).
                map(dy -> dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        Map<Long, Long> taskRoleMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrurole.id")));
        // If no run tasks were loaded there is nothing to check, so validation ends without
        // messages.
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        Map<Long, Long> entryIdTaskIdMap = Arrays.stream(taskEntryDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id")));
        // Cooperator values are keyed by task id. An entry whose value is empty or missing is
        // treated as having no cooperator.
        Map<Long, String> taskIdCoopMap = actEvalObjManageApplicationService.getTasksCooperator(taskIds);

        Map<Long, String> entryIdCoopMap = new HashMap<>(16);
        entryIdTaskIdMap.forEach((entryId, taskId) -> {
            entryIdCoopMap.put(entryId, taskIdCoopMap.get(taskId));
        });
        // Holds the run task ids, not the entry ids, of rows that passed every check.
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity taskEntry : dataEntities) {
            Long objId = entryIdObjIdMap.get(taskEntry.getDataEntity().getLong("id"));
            DynamicObject objDy = objMap.get(objId);
            DynamicObject taskDy = entryIdTaskDyMap.get(taskEntry.getDataEntity().getLong("id"));
            String taskStatus = taskDy.getString("taskstatus");
            String handlerNameStr = taskDy.getString("handler.name");
            // A null handler name becomes empty, so the message placeholder is never filled with
            // null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // Node status must be evaluating, and the node id, read as a string, must equal
            // ProcessManageApEnum.EVALUATING's lab id. Anything else is reported as an ended or
            // reset flow.
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()) && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                // A status matching none of the values listed below falls through to the
                // cooperator check.
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                // Expired, returned, be-waiting and not-active tasks are rejected with the
                // status's own text. Like every message here, this one passes through
                // getCusTerminology.
                if (FlowRuTaskStatusEnum.EXPIRED == status || FlowRuTaskStatusEnum.RETURNED == status
                        || FlowRuTaskStatusEnum.BE_WAITTING == status || FlowRuTaskStatusEnum.NOT_ACTIVE == status) {
                    addErrorMessage(taskEntry, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估人“{2}”的任务状态为“{3}”，不支持删除协办人。", "EvalCrossDelCooperatorOp_1",
                            "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName, status.getText())));
                } else if (FlowRuTaskStatusEnum.PROCESSED == status) {
                    addErrorMessage(taskEntry, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：评估人“{2}”的评估任务状态为“已评估”，不支持删除协办人。", "EvalCrossDelCooperatorOp_2",
                                    "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                } else {
                    // A row passes only when its entry has a non-empty cooperator value.
                    if (entryIdCoopMap.isEmpty() || HRStringUtils.isEmpty(entryIdCoopMap.get(taskEntry.getDataEntity().getLong("id")))) {
                        addErrorMessage(taskEntry, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中了没有协办人的数据，请重新选择。",
                                "EvalCrossDelCooperatorOp_3", "opmc-epa-opplugin")));
                    } else {
                        passIds.add(taskDy.getLong("id"));
                    }
                }
            } else {
                addErrorMessage(taskEntry, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除协办人。", "EvalCrossDelCooperatorOp_0",
                        "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
            }
        }
        // Filters by task id, so every selected entry whose task is in passIds is kept.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(taskEntry -> passIds.contains(entryIdIdMap.get(taskEntry.getDataEntity().getLong("id")))).collect(Collectors.toList());
        // If nothing passed, no workflow call is made.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        CommonResultBo commonResultBo;
        try {
            // Each passing task id maps to null. A delete supplies no cooperator list, only the
            // task and the DEL_COOPERATOR mode.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    Long objId = entryIdObjIdMap.get(dataEntity.getDataEntity().getLong("id"));
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                            "EvalCrossDelCooperatorOp_4", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                }
                return;
            } catch (Exception exception) {
                addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                        "EvalCrossDelCooperatorOp_5", "opmc-epa-opplugin"));
                return;
            }
        }
        // The returned result is only logged, and its content adds no row messages.
        LOG.info("commonResultBo: {}", commonResultBo);
    }
}
