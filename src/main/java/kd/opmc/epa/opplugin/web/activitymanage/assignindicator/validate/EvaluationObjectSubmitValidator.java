/*
 * Checks, before submit, the state of one workflow task identified by a task id string. If that
 * task's taskstatus equals the EXPIRED code of FlowRuTaskStatusEnum, the operation is blocked with
 * a fatal error saying another person has already handled the task. The id is stored at
 * construction and parsed only when validate runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 评估对象——提交时的校验
 */

public class EvaluationObjectSubmitValidator extends AbstractValidator {

    /**
     * 流程任务id
     */
    private String taskId = "";

    /**
     * taskId must be a decimal long string, because validate parses it with Long.parseLong. A
     * non-numeric value throws NumberFormatException there.
     */
    public EvaluationObjectSubmitValidator(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return this.taskId;
    }

    /**
     * 校验规则
     */
    @Override
    public void validate() {
        // 对已经被他人处理的工作任务进行相应的提示
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject task = activityEvaluationObjectDomainService.getTask(Long.parseLong(this.getTaskId()));
        int taskStatus = task.getInt("taskstatus");
        // The enum code is a string, so it is parsed to int before it is compared with the int
        // status read from the task.
        if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // The message goes on the first data entity only, because the check concerns the task
            // rather than any single object.
            ExtendedDataEntity dataEntity = dataEntities[0];
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该任务已被他人处理。", "EvaluationObjectSubmitValidator_0", "opmc-epa-opplugin"));
        }
    }
}
