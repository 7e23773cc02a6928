/*
 * Sends reminders for either formulation tasks or evaluation tasks, depending on the OP_SOURCE
 * operation option. Formulation rows are pushed only when their evaluation object sits in the
 * target-formulating node. Evaluation rows are pushed only when the task is processing or waiting.
 * A single batched push follows. Its per-task results are then matched back to rows by primary
 * key, and any row without a successful result gets an error message. The message wording depends
 * on the option and on the result's error type.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class EvalTaskPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService terminologyDomainService = new CustomTerminologyDomainService();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        OperateOption option = this.getOption();
        List<Long> taskIds = new ArrayList<>(10);
        // 如果是指标制定
        if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                // The node status, the assess node id and the node index must all equal the
                // target-formulating values; a mismatch in any one rejects the row.
                if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() ) {
                    // The row's primary key is used as the task id, which is the same value later
                    // used to look up its push result.
                    long taskId = (long) dataEntity.getDataEntity().getPkValue();
                    taskIds.add(taskId);
                } else {
                    // Rows failing the node check are never pushed and get the "cannot find this
                    // formulation object in the to-be-formulated list" message.
                    addErrorMessage(dataEntity, terminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该制定对象，请检查后再执行。",
                        "EvalTaskPushOp_0", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                }
            }
        } else {
            // On the evaluation path there is no node check; only the task status decides whether
            // a row is pushed.
            taskIds = Arrays.stream(dataEntities).filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode())
                || StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).map(dataEntity -> (long) dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
        }
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            // The bill primary key is the lookup key, so it has to match the task id that was
            // pushed.
            ReminderVO reminderVO = resultMap.get((Long) dataEntity.getBillPkId());
            // 异常处理
            if (reminderVO == null || !reminderVO.isSucess()) {
                if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
                    // 制定状态
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    // Formulation status names come from the formulation task entity, while the
                    // evaluation branch below reads them from the evaluation task entity.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_formulateflowrutask", "taskstatus", taskStatus);
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        addErrorMessage(dataEntity, terminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。",
                            "EvalTaskPushOp_1", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name")})));
                    } else {
                        long taskId = (long) dataEntity.getDataEntity().getPkValue();
                        // Rows that failed the node check already carry an error and were never
                        // pushed, so this check keeps them from getting a second message. For
                        // example, a row rejected at the node check has no result, is not in
                        // taskIds, and gets nothing more here.
                        if (taskIds.contains(taskId)) {
                            addErrorMessage(dataEntity, terminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”在当前节点的制定任务状态为“{3}”，不支持催办。",
                                "EvalTaskPushOp_2", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr})));
                        }
                    }
                } else {
                    // 评估状态
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    // On the evaluation path every failed or unpushed row gets a message, and
                    // unlike the formulation branch the text is not passed through the custom
                    // terminology service.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", "EvalTaskPushOp_3", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name")}));
                    } else {
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持催办。", "EvalTaskPushOp_4", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr}));
                    }
                }
            }
        }
    }
}
