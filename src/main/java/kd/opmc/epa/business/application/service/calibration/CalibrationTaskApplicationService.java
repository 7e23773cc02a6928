/*
 * Application service of calibration tasks (epa_calibflowrutask): the handler of an open task
 * (waiting or in process) submits it, and the process moves on once its node has no open task, or
 * returns it with a reason, and the process goes back to the previous node. The run-time moves are
 * CalibrationFlowRunDomainService's.
 */
package kd.opmc.epa.business.application.service.calibration;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 * @description: 校准任务应用服务
 */
public class CalibrationTaskApplicationService {
    private static final String PROJECT = "opmc-epa-business";
    private final CalibrationFlowRunDomainService flowRunDomainService = new CalibrationFlowRunDomainService();

    /**
     * 退回整个任务：流程回到上一节点；首节点的任务无处可退
     */
    public void rollbackTask(long taskId, String reason) {
        DynamicObject task = queryOpenTask(taskId);
        DynamicObject previousNode = flowRunDomainService.queryAdjacentNode(task.getDynamicObject("flowrunode"), false);
        if (previousNode == null) {
            throw new KDBizException(ResManager.loadKDString("校准任务处于流程的首个节点，没有可退回的节点。",
                    "CalibrationTaskApplicationService_1", PROJECT));
        }
        flowRunDomainService.rollbackTask(task, previousNode, reason);
    }

    /**
     * 提交整个任务
     */
    public void submitTask(long taskId) {
        flowRunDomainService.submitTask(queryOpenTask(taskId));
    }

    /** 待处理或处理中的校准任务；不存在或不在处理中时不能操作 */
    private static DynamicObject queryOpenTask(long taskId) {
        DynamicObject task = new FlowRuTaskEntityService().queryOne(taskId);
        if (task == null || !CalibrationFlowRunDomainService.OPEN_TASK_STATUSES.contains(task.getString("taskstatus"))) {
            throw new KDBizException(ResManager.loadKDString("校准任务不在待处理中，不支持此操作。",
                    "CalibrationTaskApplicationService_0", PROJECT));
        }
        return task;
    }
}
