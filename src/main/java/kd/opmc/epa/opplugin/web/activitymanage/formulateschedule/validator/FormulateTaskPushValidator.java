/*
 * Checks rows for the remind ("push") action on formulation tasks and sends the reminders while
 * validating. Rows not at the target-formulating status, node and node index are rejected. The
 * remaining rows' flow instances are loaded to find each current node, and the tasks on those
 * nodes with an active status are pushed in one call. For each object, errors are added only when
 * every active task on its current node failed. A failure of type 2 gets a disabled-account
 * message; any other failure gets a status message, and only if that task was among those pushed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class FormulateTaskPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();

        // Maps row id to flow instance id for rows that pass the status check; rejected rows are
        // absent, so their later lookup yields null and they are skipped.
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject objDy = dataEntity.getDataEntity();
            // All three must match: node status, assessment node id and node index must each equal
            // the target-formulating values, or the row is rejected.
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“指标制定>制定中”列表找不到该制定对象，请检查后再执行。",
                        "FormulateTaskPushOp_0", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                continue;
            }
            procIds.add(objDy.getLong("formulateflowins.id"));
            objIdProcMap.put(objDy.getLong("id"), objDy.getLong("formulateflowins.id"));
        }

        // If every row was rejected, the method returns without querying or pushing anything.
        if (HRObjectUtils.isEmpty(procIds)) {
            return;
        }

        // 查询实例
        DynamicObject[] procs = flowRuProcApplicationService.queryProcByProcIds(procIds);
        // Maps flow instance id to its current node object, which the result loop uses to find
        // each object's tasks.
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        // Instances whose current node id is 0 are left out of the task queries.
        List<Long> curNodeIds = Arrays.stream(procs).
                filter(x -> x.getLong("currentnode.id") != 0).
                map(x -> x.getLong("currentnode.id")).
                collect(Collectors.toList());
        if (HRObjectUtils.isEmpty(curNodeIds)) {
            return;
        }
        // 查询处理任务，校验当前任务状态
        Map<Long, List<DynamicObject>> curTaskMap = flowRuProcApplicationService.queryTaskByNodeIds(curNodeIds);
        // 查询正常的任务
        DynamicObject[] taskArr = flowRuTaskEntityService.queryTaskByNodeIds(curNodeIds);
        // The active statuses are not active, waiting, processing, be-waiting, returned and
        // pending. Only these task ids are pushed; the same filter is repeated per object below.
        List<Long> taskIds = Arrays.stream(taskArr).filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.
                    getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE ||
                    status == FlowRuTaskStatusEnum.WAITING ||
                    status == FlowRuTaskStatusEnum.PROCESSING ||
                    status == FlowRuTaskStatusEnum.BE_WAITTING ||
                    status == FlowRuTaskStatusEnum.RETURNED ||
                    status == FlowRuTaskStatusEnum.PENDING;
        }).map(task -> task.getLong("id")).collect(Collectors.toList());

        // The push results are keyed by task id.
        Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

        // 校验结果
        for (ExtendedDataEntity evalObjEntity : dataEntities) {
            DynamicObject objDy = evalObjEntity.getDataEntity();
            Long objProcId = objIdProcMap.get(objDy.getLong("id"));
            DynamicObject currentNode = curNodeMap.get(objProcId);
            // Rows rejected earlier, or whose instance has no current node, are skipped here.
            if (HRObjectUtils.isEmpty(currentNode)) {
                continue;
            }
            List<DynamicObject> tasks = curTaskMap.get(currentNode.getLong("id")).stream().filter(task -> {
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.
                        getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                return status == FlowRuTaskStatusEnum.NOT_ACTIVE ||
                        status == FlowRuTaskStatusEnum.WAITING ||
                        status == FlowRuTaskStatusEnum.PROCESSING ||
                        status == FlowRuTaskStatusEnum.BE_WAITTING ||
                        status == FlowRuTaskStatusEnum.RETURNED ||
                        status == FlowRuTaskStatusEnum.PENDING;
            }).collect(Collectors.toList());

            if (HRObjectUtils.isEmpty(tasks)) {
                continue;
            }
            // A task with no result counts as pushed. For example, with two active tasks where one
            // failed and one succeeded, no error is added; the row is flagged only if both failed.
            boolean isPushSuccess = tasks.stream().anyMatch(task -> {
                ReminderVO reminderVO = resultMap.get(task.getLong("id"));
                return reminderVO == null ||reminderVO.isSucess();
            });

            // 所有任务催办失败才进行错误校验
            if (!isPushSuccess) {
                for (DynamicObject task : tasks) {
                    String taskStatus = task.getString("taskstatus");
                    // The stored status code is turned into its display name from the taskstatus
                    // combo field of epa_formulateflowrutask, for use in the message.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName(
                            "epa_formulateflowrutask",
                            "taskstatus", taskStatus);
                    ReminderVO reminderVO = resultMap.get(task.getLong("id"));
                    if (reminderVO != null && !reminderVO.isSucess()) {
                        // Error type 2 gives the disabled-account message naming the task's
                        // handler; both messages are passed through the custom terminology service
                        // before being added.
                        if (reminderVO.getErrorType() == 2) {
                            addErrorMessage(evalObjEntity, customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：制定人“{2}”的系统账号已被禁用，其任务状态为“已挂起”，不支持催办。",
                                            "FormulateTaskPushOp_1", "opmc-epa-opplugin",
                                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"),
                                                    task.getString("handler.name")})));
                        }else if (taskIds.contains(task.getLong("id"))) {
                            // Any other failure is reported with the task's display status, but
                            // only for tasks that were in the pushed id list.
                            addErrorMessage(evalObjEntity, customTerminologyDomainService.getCusTerminology(
                                    ResManager.loadKDString("{0}（{1}）：制定人“{2}”在当前节点的制定任务状态为“{3}”，不支持催办。",
                                            "FormulateTaskPushOp_2", "opmc-epa-opplugin",
                                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number"),
                                                    task.getString("handler.name"), taskStatusStr})));
                        }
                    }
                }
            }
        }
    }
}
