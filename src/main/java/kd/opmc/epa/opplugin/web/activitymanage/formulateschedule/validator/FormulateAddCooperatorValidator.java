/*
 * Validates formulation tasks for adding cooperators, then adds them. Each task's evaluation
 * object is loaded by the id in flowruproc.actevalobj. A task passes only if its object is at
 * target-formulating in status, node id and node index, its role status is not finished, expired
 * or returned, and its handler is not one of the new cooperators. The selected task ids and
 * cooperator ids come from a Base64-serialized map in the return_str option variable. Passed,
 * selected tasks are sent to setCooperator, and handleResult turns the service's result into error
 * messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateAddCooperatorOp;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FormulateAddCooperatorValidator extends AbstractValidator {

    /**
     * The logger is registered under FormulateAddCooperatorOp's class, not under this validator's
     * class.
     */
    private static final Log LOG = LogFactory.getLog(FormulateAddCooperatorOp.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // Several tasks can share one evaluation object, so this list can hold the same id more
        // than once. The lookup map is then read by object id for each task.
        List<Long> objIds = Arrays.stream(dataEntities).
                map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        String returnStr = this.getOption().getVariableValue("return_str");
        // The decoded map is expected to hold two lists: "selectIds", the chosen task ids, and
        // "handlers", the user ids to add as cooperators.
        Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
        List<Long> mainTaskIds = handlerInfo.get("selectIds");
        List<Long> handlers = handlerInfo.get("handlers");
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            Long handlerId = task.getDataEntity().getLong("handler.id");
            // A null or empty handler name becomes "", so the messages show a blank name.
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // The node check comes first. Only then are the role statuses tested in the order
            // finished, expired, returned, followed by the handler check. The first match wins, so
            // a task gets at most one error here.
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应角色的状态为“已完成”，不支持新增协办人。",
                            "FormulateAddCooperatorOp_1", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务对应角色的状态为“已失效”，不支持新增协办人。",
                            "FormulateAddCooperatorOp_2", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应的角色状态为“已退回”，不支持新增协办人。",
                            "FormulateAddCooperatorOp_3", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                } else if (handlers != null && handlers.contains(handlerId)) {
                    addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”已是该任务的制定人，不支持“制定人”与“协办人”相一致。",
                            "FormulateAddCooperatorOp_4", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                } else {
                    // passIds holds task ids (the task's own "id"), not evaluation object ids.
                    passIds.add(task.getDataEntity().getLong("id"));
                }
            } else {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持新增协办人。",
                        "FormulateAddCooperatorOp_0", "opmc-epa-opplugin",
                        objDy.getString("person.name"), objDy.getString("person.number"))));

            }

        }
        // If no task passes, the method returns here and setCooperator is never called.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        CommonResultBo commonResultBo;
        try {
            // 给每个通过校验的任务添加协办人
            for (Long mainTaskId : mainTaskIds) {
                if (passIds.contains(mainTaskId)) {
                    cooperatorMap.put(mainTaskId, handlers);
                }
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap,
                    FlowCooperatorEnum.ADD_COOPERATOR);
        } catch (Exception e) {
            // On failure, every entity gets the error, including tasks already rejected, and
            // returning skips handleResult.
            try {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                                    "FormulateAddCooperatorOp_5", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                }
                return;
            } catch (Exception exception) {
                // If building the named messages throws, one generic message goes on the first
                // entity. Reaching this point means at least one task passed, so that index
                // exists.
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                        "FormulateAddCooperatorOp_6", "opmc-epa-opplugin"));
                return;
            }
        }
        LOG.info("commonResultBo: {}", commonResultBo);


        handleResult(dataEntities, handlers, commonResultBo, cooperatorMap);
    }

    /**
     * A null result adds nothing. Code 1 means per-task, per-cooperator messages to report. Any
     * other code puts the summary result on every entity.
     */
    private void handleResult(ExtendedDataEntity[] dataEntities, List<Long> handlers, CommonResultBo commonResultBo, Map<Long, List<Long>> cooperatorMap) {
        if (commonResultBo != null) {
            if (commonResultBo.getCode() == 1) {
                // 处理返回的成功异常数据
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    // Cooperator users are loaded from the bos_user cache, keyed by id, so that
                    // each message can start with the user's name and number.
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long taskId = dataEntity.getDataEntity().getLong("id");
                    Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                    // A task is skipped when there is no error map or when it was not sent to the
                    // service.
                    if (errorMsgMap == null || cooperatorMap.get(taskId) == null) {
                        continue;
                    } else {
                        Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                        List<Long> cooperator = cooperatorMap.get(taskId);
                        for (Long cooperatorId : cooperator) {
                            String msgDesc = "";
                            if (!(idUserMap == null || HRObjectUtils.isEmpty(idUserMap.get(cooperatorId)))) {
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                // For a user with name A and number 007, the prefix is "A 007:".
                                // If the user is not found, the prefix stays empty.
                                msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"),
                                        dynamicObject.getString("number"));
                            }
                            // Only cooperators that have a message for this task produce an error.
                            if (!(cooperatorMsg == null || cooperatorMsg.get(cooperatorId) == null)) {
                                addErrorMessage(dataEntity, msgDesc + cooperatorMsg.get(cooperatorId));
                            }
                        }
                    }
                }
            } else {
                // Any code other than 1 puts the summary message on every entity, including tasks
                // that were never sent.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addErrorMessage(dataEntity, commonResultBo.getSumResult());
                }
            }
        }
    }
}
