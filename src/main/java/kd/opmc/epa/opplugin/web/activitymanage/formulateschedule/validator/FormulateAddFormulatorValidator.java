/*
 * Validates tasks before extra formulators are added to them, then performs the addition inside
 * the validator itself. Each task's evaluation object is loaded in one batch query keyed by the id
 * in flowruproc.actevalobj. A task passes only if that object is at the target-formulating node,
 * status and index, and the task's role status is not finished, expired or returned. Passing tasks
 * go to addHandlerAfterStartProcess together with the handler map decoded from the return_str
 * option variable, and each unsuccessful result or thrown exception becomes an error on the
 * matching task; rejected tasks are never sent to the service.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FormulateAddFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 查询考核对象信息
        List<Long> objIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // One query serves all tasks; the loop below looks up each task's object by the same id,
        // so every task's object is expected to be in this map.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // 通过校验的任务id
        Set<Long> passIds = new HashSet<>();

        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);

            // 任务对应角色状态
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");

            // 制订人
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // When HRStringUtils.isEmpty reports the name as empty, an empty string is used
            // instead, so the {2} placeholder in the messages below is filled with blank text.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;

            // 只有考核对象进度为制定中，制订进度为制定中的才可以新增制定人
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                // If any one of the three fields differs from its target-formulating value, the
                // task is rejected, and continue skips the role-status checks so the task gets
                // only this one message.
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持新增制定人。", "FormulateAddFormulatorOp_0",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                continue;
            }
            // Each rejected role status has its own message key; only a status outside these three
            // lets the task's id into passIds.
            if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”任务对应角色状态的状态为“已完成”，不支持新增制定人。",
                        "FormulateAddFormulatorOp_1",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应角色状态为“已失效”，不支持新增制定人。",
                        "FormulateAddFormulatorOp_2",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应角色的状态为“已退回”，不支持新增制定人。",
                        "FormulateAddFormulatorOp_3",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else {
                // Passing tasks are remembered by id so the stream below can pick their entities
                // out of the full batch.
                passIds.add(task.getDataEntity().getLong("id"));
            }
        }

        // 筛选出校验通过的任务实体
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());

        // 如果全部校验失败则结束
        if (ObjectUtils.isEmpty(taskEntities)) {
            // When every task was rejected, nothing is sent to the workflow service, and the
            // errors already added stand.
            return;
        }

        // 获取前端传过来的制定人信息
        String returnStr = getOption().getVariableValue("return_str");
        // The front end passes the chosen handlers as a Base64-serialized map from string keys to
        // lists of ids. It is decoded only after at least one task has passed, and is forwarded
        // unchanged to the service.
        Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);

        try {
            // Only tasks that passed the checks are sent. Each returned result carries the task id
            // it refers to.
            List<AssignHandlerVO> assignHandlerVOS = actEvalObjManageApplicationService.addHandlerAfterStartProcess(taskEntities, handlerInfo);

            for (AssignHandlerVO vo : assignHandlerVOS) {
                if (!vo.isSucess()) {
                    // Each failed result is matched back to its passing task by id;
                    // findFirst().get() has no fallback, so that match is expected to exist.
                    addErrorMessage(taskEntities.stream().filter(task -> task.getDataEntity().getLong("id") == vo.getTaskId()).findFirst().get(), vo.getErrorMessage());
                }
            }
        } catch (Exception e) {
            // Any exception from the service turns every passing task into a failure, with a
            // generic workflow message naming the evaluated person.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAddFormulatorOp_5",
                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            } catch (Exception exception) {
                // If building those per-task messages throws as well, one generic message without
                // names is attached to the first entity of the whole batch instead.
                addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAddFormulatorOp_6",
                        "opmc-epa-opplugin",new Object[0]));
            }

            return;
        }
    }


}
