/*
 * Sends reminders for indicator evaluation rows that refer to a workflow task through their rutask
 * fields. It maps each task to its evaluation object so messages can name the person. It pushes
 * only tasks that are still being processed or waiting. It then flags every row whose push result
 * is missing or unsuccessful.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class EvalIndicatorTaskPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Task ids are made distinct, so several rows pointing at one task cause a single lookup.
        List<Object> taskIdObjs = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().get("rutask.id")).distinct().collect(Collectors.toList());
        DynamicObject[] taskDys = actEvalObjManageApplicationService.queryTaskById(taskIdObjs);
        // If a task id appears twice in the query result, the first evaluation object id is kept.
        Map<Long, Long> taskMap = Arrays.stream(taskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj"), (k1, k2) -> k1));
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(taskMap.values()));
        // Only rows whose task is processing or waiting are pushed. For example, a row whose task
        // is processed is left out here, gets no entry in resultMap, and so falls into the error
        // branch below.
        List<Long> taskIds = Arrays.stream(dataEntities).filter(dataEntity -> HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) || HRStringUtils.equals(dataEntity.getDataEntity().getString("rutask.taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode())).map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.id")).distinct().collect(Collectors.toList());
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long taskId = dataEntity.getDataEntity().getLong("rutask.id");
            Long objId = taskMap.get(taskId);
            DynamicObject objDy = objMap.get(objId);
            // Rows that share a task read the same result, so each of them gets its own message
            // when that push fails.
            ReminderVO reminderVO = resultMap.get(taskId);
            // 异常处理
            if (reminderVO == null || !reminderVO.isSucess()) {
                // 评估状态
                String taskStatus = dataEntity.getDataEntity().getString("rutask.taskstatus");
                // The stored status code is turned into its display name from the evaluation task
                // entity, so the message shows readable text.
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                // Error type 2 gets the "handler's system account disabled, task suspended"
                // message. Every other failure, including a task that was never pushed, gets the
                // generic status message.
                if (reminderVO != null && reminderVO.getErrorType() == 2) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。", "EvalIndicatorTaskPushOp_0", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("rutask.handler.name")}));
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持催办。", "EvalIndicatorTaskPushOp_1", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("rutask.handler.name"), taskStatusStr}));
                }
            }
        }
    }
}
