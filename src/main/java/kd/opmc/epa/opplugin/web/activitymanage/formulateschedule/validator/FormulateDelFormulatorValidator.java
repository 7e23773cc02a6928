/*
 * Checks a batch of formulation tasks before their formulator (handler) is removed, then removes
 * the handler on every task that passes. validate loads the assessed objects for all tasks in one
 * query, and all tasks that share the tasks' run roles in another. Each task is then checked in
 * turn: the object must be at the target-formulating node and status, its role must keep another
 * task, and its task status must not be processed, expired or returned. Passing tasks go to
 * deleteHandlerAfterStartProcess in one call. A thrown exception marks every passing task as
 * failed; otherwise each task's view lock is released and per-task failures become error messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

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
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 删除制定人校验器
 */
public class FormulateDelFormulatorValidator extends AbstractValidator {



    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 服务
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // 批量处理任务
        // 查询应考-Map<id,DynamicObject>
        List<Long> objIds = Arrays.stream(dataEntities)
                // 应考对象id
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        // Keyed by assessed-object id, so tasks under the same object share one DynamicObject
        // looked up inside the loop.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // 任务id-角色id 集合
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("id"), entity -> entity.getDataEntity().getLong("flowrurole.id")));
        // Collectors.toMap throws IllegalStateException if two entities carry the same task id.
        // The map is only used for this emptiness test, which holds only when the batch itself is
        // empty.
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        // 查询任务对应角色的所有任务
        List<Long> roleIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("flowrurole.id")).collect(Collectors.toList());
        // All tasks under the batch's roles, including the tasks being validated, so the count
        // below includes the current task itself.
        DynamicObject[] taskDys = flowRuTaskEntityService.queryTasksByRunRoleIds(roleIds);
        //校验后任务
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 考核进度为指标制定的, 且活动状态为制定中的应考
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) ||
                    !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) ||
                    objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：活动状态不为“制定中”，不能删除制定人。",
                        "FormulateDelFormulatorOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
                continue;
            }

            long roleId = task.getDataEntity().getLong("flowrurole.id");
            // A role must keep at least one formulation task. For example, a role with tasks A and
            // B counts 2, so deleting A's formulator passes; a role with only A counts 1 and is
            // rejected. This is also rejected when the query returned nothing.
            if (ObjectUtils.isEmpty(taskDys) || Arrays.stream(taskDys).filter(taskDy -> taskDy.getLong("flowrurole.id") == roleId).count() <= 1) {
                this.addErrorMessage(task, ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务所对应角色至少要有一个制定任务，不支持删除。",
                        "FormulateDelFormulatorOp_1", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName));
                continue;
            }

            // The status checks are exclusive, so each task gets at most one status message; any
            // status other than these three lets the task pass.
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：任务状态为“已处理”，不支持删除制定人。",
                        "FormulateDelFormulatorOp_2", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已失效”，不支持删除制定人。",
                        "FormulateDelFormulatorOp_3", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“已退回”的数据不能删除制定人。",
                        "FormulateDelFormulatorOp_4", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
            } else {
                passIds.add(task.getDataEntity().getLong("id"));
            }
        }
        
        // Keeps the original entity objects in batch order, selected by the task ids collected in
        // passIds.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(entity -> passIds.contains(entity.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            // 删除处理人
            assignHandlerVOS = actEvalObjManageApplicationService.deleteHandlerAfterStartProcess(taskEntities,
                    "1");
        } catch (Exception e) {
            // If building a message for a passing task throws, for example while reading its
            // object, one generic message goes to the first passing task instead. Messages added
            // before the throw stay.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                            "FormulateDelFormulatorOp_5", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                }
            } catch (Exception ex) {
                this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                        "FormulateDelFormulatorOp_6", "opmc-epa-opplugin"));
            }
            // Returning here skips both the lock release and the result mapping below.
            return;
        }
        // 任务id-(成功/失败,错误信息)
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                .collect(Collectors.toMap(AssignHandlerVO::getTaskId, handler -> new Tuple<>(handler.isSucess(), handler.getErrorMessage()), (oldValue, newValue) -> newValue));
        // When results repeat a task id, the toMap merge above keeps the later entry. The view
        // lock on the task and handler is released for every passing task, whether its deletion
        // succeeded or not.
        for (ExtendedDataEntity dataEntity : taskEntities) {
            // 在任务id上解锁
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            new ActEvalObjDetailApplicationService().releaseViewLock(taskId, handlerId);
            // Looked up by the bill primary key; a task with no entry in the results gets no
            // message and counts as succeeded.
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            // item1 carries the success flag and item2 the error text, so only explicit failures
            // add a message.
            if (taskRet != null && !taskRet.item1) {
                addErrorMessage(dataEntity, taskRet.item2);
            }

        }
    }
}
