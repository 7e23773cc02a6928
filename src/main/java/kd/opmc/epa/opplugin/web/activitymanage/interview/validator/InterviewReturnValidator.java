/*
 * Checks each selected interview flow task before a return and performs the rollback for the tasks
 * that pass. Every task's evaluation object is fetched in one batch. A task gets an error if its
 * object is not in the to-be-executed interview state or its status is one of seven listed
 * statuses; the rest become rollback requests. The requests go to the workflow in one call, and
 * per-task failure texts from its validate map become errors. On full success the handler's view
 * lock of each sent task is released, and any exception is logged and reported against the tasks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

public class InterviewReturnValidator extends AbstractValidator {


    private static final Log LOG = LogFactory.getLog(InterviewReturnValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        // Reads each task's object id through its flowruproc reference so a single query loads all
        // evaluation objects.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);
        // Keyed by task id and built with Collectors.toMap, which throws IllegalStateException if
        // two entities share an id; the map is empty only when no entities were passed, and then
        // validation stops.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap((task) -> task.getDataEntity().getLong("id"), (task) -> task.getDataEntity().getLong("flowrurole.id")));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        List<RollbackParamBo> request = new ArrayList<>(10);
        // The reason comes from the operation option variable "reason", defaults to an empty
        // string and is copied into every request.
        String reason = this.getOption().getVariableValue("reason", "");

        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // A blank handler name becomes an empty text so the {2} placeholder never receives
            // null.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            String activityStatus = objDy.getString("interstatus");
            // Each task gets at most one message: the object state is checked first, then the task
            // status, and only a status matching none of the seven listed ones reaches
            // addPassTask.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持退回。", "InterviewReturnOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            } else if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已挂起”，不支持退回。", "InterviewReturnOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已失效”，不支持退回。", "InterviewReturnOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“已退回”，不支持退回。", "InterviewReturnOp_3", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“处理中”，不支持退回。", "InterviewReturnOp_4", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“未激活”，不支持退回。", "InterviewReturnOp_5", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“等待中”，不支持退回。", "InterviewReturnOp_6", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：面谈人“{2}”的任务状态为“待处理”，不支持退回。", "InterviewReturnOp_7", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName}));
            } else {
                this.addPassTask(request, reason, task, objDy);
            }
        }

        // If every task was rejected, the workflow is not called at all.
        if (HRCollUtil.isEmpty(request)) {
            return;
        }
        try {
            // One call for all passing tasks; a result code of "1" is treated below as full
            // success, and any other code as partial or failed.
            FlowValidateResultBo resultBo = interviewObjApplication.rollbackTask(request);
            Map<Long, String> validateMap = resultBo.getValidateMap();
            List<Long> allObjList = new ArrayList<>(10);
            List<Long> failObjList = new ArrayList<>(10);
            List<Long> successObjList = new ArrayList<>(10);
            //如果不是全部成功，则需要获取错误消息报文，如果校验没有错误消息，不再继续执行下面代码
            if (!HRStringUtils.equals(resultBo.getCode(), "1") && !ObjectUtils.isEmpty(validateMap)) {
                // Only tasks with a non-empty text in validateMap, keyed by task id, get an error;
                // for tasks 11 and 12 with map {11: text}, task 11 gets "name（number）：text" and
                // its object goes to failObjList, while task 12's object goes to successObjList. A
                // non-"1" code with an empty map adds no message.
                for (ExtendedDataEntity task : dataEntities) {
                    long taskId = task.getDataEntity().getLong("id");
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    allObjList.add(objId);
                    DynamicObject objDy = objMap.get(objId);
                    String taskRet = validateMap.get(taskId);
                    if (HRStringUtils.isNotEmpty(taskRet)) {
                        failObjList.add(objId);
                        this.addErrorMessage(task, MessageFormat.format("{0}（{1}）：{2}", objDy.getString("person.name"), objDy.getString("person.number"), taskRet));
                    }
                }
                for (Long objId : allObjList) {
                    if (!failObjList.contains(objId)) {
                        successObjList.add(objId);
                    }
                }
            }
            // On full success, the view lock is released for every task sent in the request by its
            // task id and handler id, and its object is added to successObjList.
            if (HRStringUtils.equals(resultBo.getCode(), "1")) {
                for (ExtendedDataEntity task : dataEntities) {
                    if (request.stream().noneMatch(bo -> bo.getRuTaskId() == task.getDataEntity().getLong("id"))) {
                        continue;
                    }
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    successObjList.add(objId);
                    long handlerId = task.getDataEntity().getLong("handler.id");
                    long taskId = task.getDataEntity().getLong("id");
                    actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
                }
            }
        } catch (Exception e) {
            // Any exception from the call or the result handling, including lock release, is
            // logged and becomes a generic workflow error on each task.
            LOG.error(e);

            try {
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "InterviewReturnOp_9", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            } catch (Exception exception) {
                // Reached when building the per-task messages itself throws; falls back to one
                // message on the first entity, which exists because a non-empty request needs at
                // least one entity.
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "InterviewReturnOp_10", "opmc-epa-opplugin"));
            }
        }

    }

    /**
     * Builds one request from the task's process, node and task ids plus the evaluation object's
     * id and its interact activity id, then appends it to the list sent in one call; objDy must
     * have a non-null interact reference.
     */
    private void addPassTask(List<RollbackParamBo> request, String reason, ExtendedDataEntity task, DynamicObject objDy) {
        RollbackParamBo rollbackParamBo = new RollbackParamBo();
        rollbackParamBo.setActivityId(objDy.getDynamicObject("interact").getLong("id"));
        rollbackParamBo.setActevalobjId(objDy.getLong("id"));
        rollbackParamBo.setRuProcId(task.getDataEntity().getLong("flowruproc.id"));
        rollbackParamBo.setRuNodeId(task.getDataEntity().getLong("flowrunode.id"));
        rollbackParamBo.setRuTaskId(task.getDataEntity().getLong("id"));
        rollbackParamBo.setRollbackType("3");
        rollbackParamBo.setReason(reason);
        request.add(rollbackParamBo);
    }
}
