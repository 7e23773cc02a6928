/*
 * Checks a batch of target-formulation tasks before they are returned, then asks the performance
 * workflow to roll back the tasks that pass. Each task's evaluation object is loaded once up
 * front. The object's node state and the task's status decide whether the task is rejected or
 * kept. Kept tasks become rollback requests. The workflow result decides which tasks get per-task
 * errors, which objects go to the weight and indicator score update, and, when the code is "1",
 * whose view locks are released.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * 退回制定操作校验器
 */
public class ReturnFormulateValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(ReturnFormulateValidator.class);


    /**
     * Runs in two phases. The first phase only adds error messages and collects the ids of tasks
     * that passed. The second phase calls the workflow, but only when at least one task passed,
     * and any failure there is turned into error messages instead of being thrown.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
                new ActEvalObjManageApplicationService();
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService =
                new ActEvalObjDetailApplicationService();
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService =
                new ActivityEvaluationObjectApplicationService();
        // Holds one object id per task, so tasks sharing an evaluation object repeat the id; the
        // loops below read objMap by each task's own object id.
        List<Long> objIds = Arrays.stream(dataEntities).map(extendedDataEntity ->
                extendedDataEntity.getDataEntity().getLong("flowruproc.actevalobj")).
                collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // The map is only tested for emptiness, so an empty batch returns before any per-task
        // work. Collectors.toMap throws IllegalStateException if two tasks share the same id.
        Map<Long, Long> taskRoleMap =
                Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"),
                        e -> e.getDataEntity().getLong("flowrurole.id")));
        if(ObjectUtils.isEmpty(taskRoleMap)){
            return ;
        }
        // Collects ids of tasks that pass both the object check and the status check; only these
        // become rollback requests.
        List<Long> passIds = new ArrayList<>(10);
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // A blank handler name becomes "", so the status messages below still format, showing
            // empty quotes.
            String handlerName  = HRStringUtils.isEmpty(handlerNameStr)?"":handlerNameStr;
            // The object must match all three at once: node status, assess node id and node index
            // must equal the target-formulating values. For example, the right status with a
            // different node index still rejects the task.
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
            || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
            || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                this.addErrorMessage(task, ResManager.loadKDString(
                        "{0}（{1}）：制定对象当前活动状态已不在“制定中”，不能退回。", "ReturnFormulateOp_0",
                        "opmc-epa-opplugin", objDy.getString("person.name"),
                        objDy.getString("person.number")));
            } else {
                // Each listed task status gets its own rejection message. A task passes only when
                // its status matches none of these seven codes.
                if(FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)){
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“已挂起”，不支持退回。", "ReturnFormulateOp_1",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“已失效”，不支持退回。", "ReturnFormulateOp_2",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“已退回”，不支持退回。", "ReturnFormulateOp_3",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“处理中”，不支持退回。", "ReturnFormulateOp_4",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“未激活”，不支持退回。", "ReturnFormulateOp_5",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“等待中”，不支持退回。", "ReturnFormulateOp_6",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else if(FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)){
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：“{2}”的任务状态为“待处理”，不支持退回。", "ReturnFormulateOp_7",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number"),handlerName));
                }else {
                    passIds.add(task.getDataEntity().getLong("id"));
                }
            }
        }
        // When every task was rejected, the workflow is not called and no scores are updated.
        if(ObjectUtils.isEmpty(passIds)){
            return;
        }
        // The return reason comes from the operation option and defaults to "" when absent.
        String reason = this.getOption().getVariableValue("reason", "");
        try{
            List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
            // Walks the original entities rather than passIds, so requests follow the batch order
            // and carry each task's process, node and task ids.
            for (ExtendedDataEntity task : dataEntities) {
                long taskId = task.getDataEntity().getLong("id");
                if(passIds.contains(taskId)) {
                    long procId = task.getDataEntity().getLong("flowruproc.id");
                    long nodeId = task.getDataEntity().getLong("flowrunode.id");
                    RollbackParamBo bo = new RollbackParamBo();
                    bo.setReason(reason);
                    bo.setRuProcId(procId);
                    bo.setRuNodeId(nodeId);
                    bo.setRuTaskId(taskId);
                    bo.setRollbackType("1");
                    rollbackParamBos.add(bo);
                }
            }
            // From here on, any exception is caught below and reported on the tasks instead of
            // failing the operation.
            FlowValidateResultBo resultBo = actEvalObjDetailApplicationService.rollBackTargetTask(rollbackParamBos);
            Map<Long, String> validateMap = resultBo.getValidateMap();
            List<Long> allObjList = new ArrayList<>(10);
            List<Long> failObjList = new ArrayList<>(10);
            List<Long> successObjList = new ArrayList<>(10);
            // Per-task errors are added only when the code is not "1" and the validate map has
            // entries. Only tasks sent to the workflow are looked at: an object whose task has a
            // non-empty message counts as failed, and every other one counts as succeeded. For
            // example, with tasks T1 on object A and T2 on object B and a map of {T1: "msg"},
            // failObjList is [A] and successObjList is [B].
            // When the code is not "1" and the map is empty, successObjList stays empty.
            if (!HRStringUtils.equals(resultBo.getCode(), "1") && !ObjectUtils.isEmpty(validateMap)) {
                for (ExtendedDataEntity task : dataEntities) {
                    long taskId = task.getDataEntity().getLong("id");
                    if (!passIds.contains(taskId)) {
                        continue;
                    }
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    allObjList.add(objId);
                    DynamicObject objDy = objMap.get(objId);
                    String taskRet = validateMap.get(taskId);
                    if (HRStringUtils.isNotEmpty(taskRet)) {
                        failObjList.add(objId);
                        this.addErrorMessage(task, MessageFormat.format("{0}（{1}）：{2}",
                                objDy.getString("person.name"), objDy.getString("person.number"), taskRet));
                    }
                }
                // When several tasks share one object, that object is added once for each of its
                // tasks that did not fail.
                for (Long objId : allObjList) {
                    if (!failObjList.contains(objId)) {
                        successObjList.add(objId);
                    }
                }
            }
            // When the code is "1", every task sent to the workflow adds its object to successObjList
            // and has the view lock on its task id and handler id released.
            if (HRStringUtils.equals(resultBo.getCode(), "1")){
                for (ExtendedDataEntity task : dataEntities) {
                    if (!passIds.contains(task.getDataEntity().getLong("id"))) {
                        continue;
                    }
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    successObjList.add(objId);
                    long handlerId = task.getDataEntity().getLong("handler.id");
                    long taskId = task.getDataEntity().getLong("id");
                    actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
                }
            }
            // Receives only the objects collected above, which can be an empty list.
            activityEvaluationObjectApplicationService.batchUpdateWeightAndIndctrScore(successObjList);
        }catch(Exception e){
            // The first error reporting puts the same generic workflow message on every task in
            // the batch, whatever its earlier result.
            LOG.error(e);
            try{
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(task, ResManager.loadKDString(
                            "{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "ReturnFormulateOp_9",
                            "opmc-epa-opplugin", objDy.getString("person.name"),
                            objDy.getString("person.number")));
                }
            }catch(Exception ex){
                // Falls back to a single message on the first entity if building the per-task
                // messages throws. The index is in range because an empty batch already returned
                // at the emptiness check.
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString(
                        "调用绩效工作流失败，请联系管理员或稍后再试。", "ReturnFormulateOp_10",
                        "opmc-epa-opplugin"));
            }

        }

    }
}
