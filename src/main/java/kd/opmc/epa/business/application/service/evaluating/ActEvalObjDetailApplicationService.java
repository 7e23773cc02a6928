/*
 * Application service of the detail page of an object's run-time tasks. A handler who opens a
 * task holds a view lock on it (epa_taskviewlock: rutaskid, user) until it is released. A task
 * that was handled can be returned to its handler: it is waiting again, with the reason
 * (returnreason), and its role (flowrurole) is processing again. The kind of task in a return request ("1" target formulation, "2" evaluation,
 * "3" interview) names the entity that holds it.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * @description: 评估对象详情应用服务
 */
public class ActEvalObjDetailApplicationService {
    /** Drops the handler's view lock on the task. */
    public void releaseViewLock(long taskId, long handlerId) {
        new HRBaseServiceHelper("epa_taskviewlock").deleteByFilter(new QFilter[]{
                new QFilter("rutaskid", QCP.equals, taskId), new QFilter("user", QCP.equals, handlerId)});
    }

    /**
     * Returns each handled task to its handler: it is waiting again, with the reason, and its role
     * is processing again. A task that is not handled is left as it is, with a message (task id ->
     * message); code "1" when every task was returned.
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParams) {
        Map<Long, String> validateMap = new HashMap<>(16);
        for (RollbackParamBo param : rollbackParams) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(FlowRuTaskEntityService.getTaskEntity(param.getRollbackType()));
            DynamicObject task = taskHelper.queryOne(param.getRuTaskId());
            String taskStatus = task == null ? null : task.getString("taskstatus");
            if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                validateMap.put(param.getRuTaskId(), task == null
                        ? ResManager.loadKDString("流程任务不存在。", "ActEvalObjDetailApplicationService_0", "opmc-epa-business")
                        : ResManager.loadKDString("任务状态为“{0}”，不支持退回。", "ActEvalObjDetailApplicationService_1", "opmc-epa-business",
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText()));
                continue;
            }
            task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
            task.set("returnreason", param.getReason());
            taskHelper.save(new DynamicObject[]{task});
            DynamicObject role = task.getDynamicObject("flowrurole");
            if (role != null) {
                role.set("rolestatus", FlowRuRoleStatusEnum.PROCESSING.getCode());
                new HRBaseServiceHelper("pbs_flowrurole").save(new DynamicObject[]{role});
            }
        }
        return new FlowValidateResultBo(validateMap.isEmpty() ? "1" : "0", validateMap, null);
    }
}
