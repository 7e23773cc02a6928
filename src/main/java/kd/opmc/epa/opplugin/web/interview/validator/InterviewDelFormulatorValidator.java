/*
 * Validates interview task rows and performs the removal of their handlers. Each row is checked
 * against its evaluation object's interview status, its role status, its own task status and the
 * unselected tasks left on its role. Rows that pass every check are sent in one batch to
 * deleteHandlerAfterStartProcess. Per-task results from that call become error messages, and each
 * passed handler's view lock is then released. Rejected rows carry an error and take no part in
 * the removal.
 */
package kd.opmc.epa.opplugin.web.interview.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class InterviewDelFormulatorValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();


        //业务对象id
        List<Long> objIds = Arrays.stream(dataEntities).map(d->d.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // Holds the evaluation objects keyed by id, used for the interview status check and for
        // the person name and number in every message.
        Map<Long,DynamicObject> objMap=interviewObjApplication.queryEvalObjById(objIds);
        // Keyed by task id, so duplicate task ids make toMap throw IllegalStateException. An empty
        // selection returns here, after the object query has already run.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        List<Long> roleIds = Arrays.stream(dataEntities).map(d -> (d.getDataEntity().getLong("flowrurole.id"))).collect(Collectors.toList());
        // Tasks are loaded for all selected roles together; the check further down counts only the
        // tasks of the row's own role that are not selected.
        DynamicObject[] taskDys = flowRuTaskEntityService.queryTasksByRunRoleIds(roleIds);
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerNumberStr = task.getDataEntity().getString("handler.number");
            // An empty name or number becomes an empty string, so a handler with a name but no
            // number shows as that name followed by a space.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            String handlerNumber = HRStringUtils.isEmpty(handlerNumberStr) ? "" : handlerNumberStr;
            String handler = handlerName + " " + handlerNumber;
            String activityStatus = objDy.getString("interstatus");
            // Checks run in this order, and only the first failure is reported: interview status
            // must equal TO_BE_EXECUTE's value; role status must not be finished, expired or
            // returned; task status must not be processed, expired or returned; and at least one
            // unselected task must remain on the role.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5df2\u4e0d\u5728\u201c\u9762\u8c08\u4e2d\u201d\uff0c\u4e0d\u652f\u6301\u5220\u9664\u5904\u7406\u4eba\u3002", "InterviewDelFormulatorOp_7",
                                "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
            } else if (this.getBlockingRoleStatus().contains(roleStatus)) {
                String text = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(roleStatus).getText();
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5904\u7406\u4eba\u201c{2}\u201d\u7684\u5f53\u524d\u4efb\u52a1\u5bf9\u5e94\u7684\u89d2\u8272\u72b6\u6001\u4e3a\u201c{3}\u201d\uff0c\u4e0d\u652f\u6301\u5220\u9664\u5904\u7406\u4eba\u3002",
                                "InterviewDelFormulatorOp_8", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number"), handler, text)));
            } else if (this.getBlockingTaskStatus().contains(taskStatus)) {
                String taskStatusStr = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5904\u7406\u4eba\u201c{2}\u201d\u7684\u9762\u8c08\u4efb\u52a1\u72b6\u6001\u4e3a\u201c{3}\u201d\uff0c\u4e0d\u652f\u6301\u5220\u9664\u5904\u7406\u4eba\u3002",
                                "InterviewDelFormulatorOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number"), handler, taskStatusStr)));

            } else {
                // For example, with two tasks on one role and only one of them selected, the other
                // one stays, so the row passes; with both selected, both rows are rejected.
                long roleId = task.getDataEntity().getLong("flowrurole.id");
                if (Arrays.stream(taskDys).anyMatch(t -> t.getLong("flowrurole.id") == roleId && !taskRoleMap.containsKey(t.getLong("id")))) {
                    passIds.add(task.getDataEntity().getLong("id"));
                    continue;
                }
                // With no unselected task left on the role, the handler counts as the only valid
                // handler on the role, and the row is rejected.
                this.addErrorMessage(task, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5904\u7406\u4eba\u201c{2}\u201d\u4e3a\u5f53\u524d\u89d2\u8272\u4e0a\u7684\u60df\u4e00\u6709\u6548\u5904\u7406\u4eba\uff0c\u4e0d\u652f\u6301\u5220\u9664\u5904\u7406\u4eba\u3002",
                        "InterviewDelFormulatorOp_4", "opmc-epa-opplugin",
                        objDy.getString("person.name"), objDy.getString("person.number"), handler));

            }

        }

        // Only rows that passed every check reach the service; if none did, nothing is removed and
        // no lock is released.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(x -> passIds.contains(x.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) return;
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            assignHandlerVOS  = actEvalObjManageApplicationService.deleteHandlerAfterStartProcess(taskEntities, "3");
        }catch (Exception ex){
            // If the call fails, every passed row gets the workflow error and validation ends, so
            // no view lock is released. If building those messages throws, one message without
            // person details goes on the first passed row.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u8c03\u7528\u7ee9\u6548\u5de5\u4f5c\u6d41\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u7a0d\u540e\u518d\u8bd5\u3002",
                            "InterviewDelFormulatorOp_6", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number")));
                }
                return;
            } catch (Exception e2) {
                addErrorMessage(taskEntities.get(0), ResManager.loadKDString("\u8c03\u7528\u7ee9\u6548\u5de5\u4f5c\u6d41\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u7a0d\u540e\u518d\u8bd5\u3002", "InterviewDelFormulatorOp_5", "opmc-epa-opplugin"));
                return;
            }
        }

        // Holds a success flag and error text per task id; when a task id repeats, the later
        // result wins.
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS
                .stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId,
                        task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (oldValue, newValue) -> newValue));

        for (ExtendedDataEntity dataEntity : taskEntities) {
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            // The view lock is released for every passed row, whatever the removal result.
            new ActEvalObjDetailApplicationService().releaseViewLock(taskId, handlerId);
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            // Looked up with the row's bill primary key; a missing result or a successful one adds
            // no error.
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            if (taskRet != null && !taskRet.item1) {
                DynamicObject objDy = objMap.get(objId);
                // The service's error text is used as the resource text and is formatted with the
                // object's person name and number.
                this.addErrorMessage(dataEntity, ResManager.loadKDString(taskRet.item2, "InterviewDelFormulatorOp_3", "opmc-epa-opplugin",
                        objDy.getString("person.name"), objDy.getString("person.number")));
            }
        }


    }

    /**
     * Role status codes that block handler removal; a new set is built on each call.
     */
    private HashSet<String> getBlockingRoleStatus() {
        return new HashSet<>(Arrays.asList(FlowRuRoleStatusEnum.FINISHED.getCode(), FlowRuRoleStatusEnum.EXPIRED.getCode()
                , FlowRuRoleStatusEnum.RETURNED.getCode()));
    }

    /**
     * Task status codes that block handler removal; this set is also rebuilt on each call.
     */
    private HashSet<String> getBlockingTaskStatus() {
        return new HashSet<>(Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode()
                , FlowRuTaskStatusEnum.RETURNED.getCode()));
    }


}
