/*
 * Checks a batch of formulation tasks before cooperators are assigned, then assigns cooperators on
 * the tasks that pass. The selected task ids and cooperator user ids come from the operation
 * variable "return_str". It is deserialized from Base64 into a map with the keys "selectIds" and
 * "handlers". Each task is checked in order: its assessed object must be at the target-formulating
 * stage, and its role status must not be finished, expired or returned. Its current handler must
 * not be one of the new cooperators, and its task status must not be in noPassStatus. Selected ids
 * that passed all map to the same cooperator list and are sent in one setCooperator call. If that
 * call throws, every entity in the batch is marked failed. Otherwise handleResult turns the
 * returned result into error messages.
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
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 设置协办人校验器
 */
public class FormulateSetCooperatorValidator extends AbstractValidator {


    /**
     * Task statuses that block setting a cooperator. They are only tested after the stage,
     * role-status and same-person checks have passed, and the rejection message shows the status's
     * display text.
     */
    private static final List<String> noPassStatus = Arrays.asList(
            FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
            FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
            FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.EXPIRED.getCode(),
            FlowRuTaskStatusEnum.RETURNED.getCode(),
            FlowRuTaskStatusEnum.PENDING.getCode()
    );


    private static final Log LOG = LogFactory.getLog(FormulateSetCooperatorValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 服务
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        // 批量处理任务
        // 查询应考-Map<id,DynamicObject>
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        String returnStr = this.getOption().getVariableValue("return_str");
        // selectIds lists the tasks the user picked for a cooperator. handlers lists the
        // cooperator user ids, and the same list is applied to every picked task.
        Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
        //需要设置协办人的任务id
        List<Long> mainTaskIds = handlerInfo.get("selectIds");
        //协办人id
        List<Long> handlers = handlerInfo.get("handlers");

        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // Kept as a boxed Long so handlers.contains compares it by value against the Long
            // cooperator ids.
            Long handlerId = task.getDataEntity().getLong("handler.id");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // 考核进度为指标制定的, 且活动状态为制定中的应考
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) ||
                    !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) ||
                    objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持设置协办人。",
                        "FormulateSetCooperatorOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
                continue;
            }

            if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已完成”，不支持设置协办人。",
                        "FormulateSetCooperatorOp_1", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”的任务对应角色的状态为“已失效”，不支持设置协办人。",
                        "FormulateSetCooperatorOp_2", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务对应的角色状态为“已退回”，不支持设置协办人。",
                        "FormulateSetCooperatorOp_3", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
            } else if (handlers != null && handlers.contains(handlerId)) {  //协办人不能与制定人相同
                // Skipped entirely when no cooperator list was supplied. Otherwise a task whose
                // current handler also appears among the cooperators is rejected.
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”已是该任务的制定人，不支持“制定人”与“协办人”相一致。",
                        "FormulateSetCooperatorOp_4", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
            } else {
                String taskStatus = task.getDataEntity().getString("taskstatus");
                if (noPassStatus.contains(taskStatus)) {
                    // Looks the code up in FlowRuTaskStatusEnum to put the readable status name
                    // into the message.
                    String statusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText();
                    this.addErrorMessage(task, ResManager.loadKDString(customTerminologyDomainService.getCusTerminology("{0}（{1}）：任务对应任务状态处于“{2}”不能设置协办人。")
                            , "FormulateSetCooperatorOp_8", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"), statusText));
                } else {
                    passIds.add(task.getDataEntity().getLong("id"));
                }

            }
        }
        
        // Used only to stop early when nothing passed; the steps below work from passIds,
        // cooperatorMap and the full dataEntities array.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }

        //需要设置协办人的任务和推送的处理人
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        CommonResultBo commonResultBo;
        try {

            // Only tasks that were both selected and passed get an entry. For example, selectIds
            // [1, 2, 3] with passIds {1, 3} gives {1: handlers, 3: handlers}, with both keys
            // sharing one list. A passing task that was not selected gets no entry and no result
            // message.
            for (Long mainTaskId : mainTaskIds) {
                if(passIds.contains(mainTaskId)){
                    cooperatorMap.put(mainTaskId, handlers);
                }
            }
            // 设置协办人
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
        } catch (Exception e) {
            try {
                // The failure message goes to every entity in the batch, including tasks already
                // rejected above.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                            "FormulateSetCooperatorOp_5", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                }
            } catch (Exception ex) {
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                        "FormulateSetCooperatorOp_6", "opmc-epa-opplugin"));
            }
            return;
        }
        // Logs the whole result object for diagnosis before it is turned into messages.
        LOG.info("commonResultBo: {}", commonResultBo);

        //解析返回结果
        handleResult(dataEntities, handlers, commonResultBo, cooperatorMap);


    }

    /**
     * 结果处理
     * @param dataEntities 数据
     * @param handlers 协办人
     * @param commonResultBo 结果
     * @param cooperatorMap 任务id-协办人id
     */
    private void handleResult(ExtendedDataEntity[] dataEntities, List<Long> handlers, CommonResultBo commonResultBo,
                               Map<Long, List<Long>> cooperatorMap){
        // A null result adds no messages, so the batch is left as validated above.
        if (commonResultBo != null) {
            // Code 1 is the only branch that reads per-cooperator errors. Any other code puts the
            // summary text on every entity.
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    // Loads the cooperators' user records from the bos_user cache so each message
                    // can be prefixed with the cooperator's name and number.
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long taskId = dataEntity.getDataEntity().getLong("id");
                    Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                    // Only tasks that have an entry in cooperatorMap are examined; the error map
                    // is keyed by task id, then by cooperator id.
                    if (errorMsgMap != null && cooperatorMap.get(taskId)!=null) {
                        Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                        List<Long> cooperator = cooperatorMap.get(taskId);
                        for (Long cooperatorId : cooperator) {
                            String msgDesc = "";
                            if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                // For example, a cooperator named Li with number 001 gives the
                                // prefix "Li 001:". Without a cached user record, the prefix stays
                                // empty.
                                msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                            }
                            // A cooperator with no error text for this task counts as assigned and
                            // adds nothing.
                            if (cooperatorMsg!=null && cooperatorMsg.get(cooperatorId)!=null) {
                                this.addErrorMessage(dataEntity, msgDesc + cooperatorMsg.get(cooperatorId));
                            }
                        }
                    }
                }
            } else {
                // Every entity gets the summary text, including tasks rejected earlier or not in
                // cooperatorMap.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    this.addErrorMessage(dataEntity, commonResultBo.getSumResult());
                }
            }
        }
    }

}
