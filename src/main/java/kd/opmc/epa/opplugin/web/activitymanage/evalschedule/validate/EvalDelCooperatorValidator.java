/*
 * Checks each selected evaluation task before removing its cooperators, then removes them in the
 * same pass. Each row's evaluation object is loaded once in a batch and must sit in the evaluating
 * node. The task status must allow a change, and the task must currently have a cooperator. Rows
 * failing any check get a message and are left out. Rows that pass are sent together in one
 * delete-cooperator call. If that call throws, each of those rows gets a workflow-failure message
 * instead.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class EvalDelCooperatorValidator extends AbstractValidator {

    private static final Log LOG= LogFactory.getLog(EvalDelCooperatorValidator.class);

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // One object id is collected per selected row, with duplicates kept, so the evaluation
        // objects are looked up in a single batch query keyed by id.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        // An empty selection yields an empty map, so validation stops here before any service call
        // is made.
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }

        List<Long> taskIds = Arrays.stream(dataEntities).map(task -> task.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The cooperator text is keyed by task id; a missing, null or blank entry is read below as
        // "this task has no cooperator".
        Map<Long, String> tasksCooperator = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // Both the node status and the assess node id must match the evaluating values; if
            // either differs, the row gets the "activity is no longer evaluating" message and its
            // task status is never examined.
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()) && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus);
                // Expired, returned, waiting and not-active tasks are rejected with their status
                // text in the message, and processed tasks get their own message. Any other
                // status, for example one still being processed, goes on to the cooperator check.
                if (FlowRuTaskStatusEnum.EXPIRED == status || FlowRuTaskStatusEnum.RETURNED == status || FlowRuTaskStatusEnum.BE_WAITTING == status || FlowRuTaskStatusEnum.NOT_ACTIVE == status) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估人“{2}”的评估状态为“{3}”，不支持删除协办人。", "EvalDelCooperatorOp_1", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName, status.getText()})));
                } else if (FlowRuTaskStatusEnum.PROCESSED == status) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：评估人“{2}”评估状态为“已评估”，不支持删除协办人。", "EvalDelCooperatorOp_2", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
                } else {
                    // A null map, an empty map and a blank entry for this task id all lead to the
                    // same "no cooperator selected" message, so only rows with a non-blank
                    // cooperator value reach passIds.
                    if (tasksCooperator == null || tasksCooperator.isEmpty() ||
                            HRStringUtils.isEmpty(tasksCooperator.get(task.getDataEntity().getLong("id")))) {
                        addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("选中了没有协办人的数据，请重新选择。", "EvalDelCooperatorOp_3", "opmc-epa-opplugin", new Object[0])));
                    } else {
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }
            } else {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：活动状态已不为“评估中”，不能删除协办人。", "EvalDelCooperatorOp_0", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
            }
        }
        // The passing rows are kept in selection order; they are used only to report a failure of
        // the delete call below.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        CommonResultBo commonResultBo;
        try {
            // Every passing task id maps to a null list and is sent with DEL_COOPERATOR in one
            // batched call, so the removal itself happens during validation and only for rows that
            // passed every check.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            // When the delete call throws, every passing row gets a failure message naming its
            // person; if building those messages throws as well, one generic message is put on the
            // first passing row, and get(0) cannot fail because the list was checked as non-empty
            // above.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "EvalDelCooperatorOp_4", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            } catch (Exception exception) {
                addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "EvalDelCooperatorOp_5", "opmc-epa-opplugin", new Object[0]));
            }
            return;
        }
        // The returned result is only logged, so this validator adds errors only when the call
        // throws, never for a failure reported inside the result.
        LOG.info("commonResultBo: {}", commonResultBo);
    }
}
