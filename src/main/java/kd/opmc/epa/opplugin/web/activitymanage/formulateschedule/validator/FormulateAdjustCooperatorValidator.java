/*
 * Validates tasks before their cooperators are adjusted, then applies the adjustment itself
 * through the workflow service. Evaluation objects are loaded in one batch, and the return_str
 * option variable is decoded up front into selectIds (the main task ids) and handlers (the
 * cooperator user ids). A task passes when its object is at the target-formulating node, status
 * and index, its task status is not processed, expired or returned, and its current handler is not
 * among the chosen cooperators. Each passing main task is mapped to the same handlers list and
 * sent to setCooperator with ADJUST_COOPERATOR; handleResult then turns the returned
 * CommonResultBo into per-task errors.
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
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateAdjustCooperatorOp;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class FormulateAdjustCooperatorValidator extends AbstractValidator{

    /**
     * The logger is named after FormulateAdjustCooperatorOp, so this validator's output is filed
     * under the operation's class.
     */
    private static final Log LOG = LogFactory.getLog(FormulateAdjustCooperatorOp.class);
    
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // 查询考核对象信息
        List<Long> objIds = Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // 通过校验的任务id
        Set<Long> passIds = new HashSet<>();

        // 获取前端传过来的协办人信息
        String returnStr = getOption().getVariableValue("return_str");
        // The map is decoded before the checks because the handler list is needed inside the loop,
        // to reject a task whose own handler is also chosen as a cooperator.
        Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
        // selectIds lists main task ids; only those that also pass the checks get an entry in
        // cooperatorMap.
        List<Long> mainTaskIds = handlerInfo.get("selectIds");
        // handlers may be absent from the map; both the loop check and handleResult test for null
        // before using it.
        List<Long> handlers = handlerInfo.get("handlers");
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);

            // 任务状态
            String taskStatus = task.getDataEntity().getString("taskstatus");

            // 制订人
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            // Kept boxed, so handlers.contains compares it with the chosen cooperator ids through
            // Long equality.
            Long handlerId = task.getDataEntity().getLong("handler.id");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;

            // 只有考核对象进度为制定中，制订进度为制定中的才可以调整协办人
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                // If any one of the three fields differs from its target-formulating value, the
                // task is rejected, and continue skips the task-status and handler checks so the
                // task gets only this one message.
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持调整协办人。", "FormulateAdjustCooperatorOp_0",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                continue;
            }
            // The checks are tried in order and the first match decides the message; only a task
            // that clears all four is added to passIds.
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已处理”，不支持调整协办人。",
                        "FormulateAdjustCooperatorOp_1",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已失效”，不支持调整协办人。",
                        "FormulateAdjustCooperatorOp_2",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已退回”，不支持调整协办人。",
                        "FormulateAdjustCooperatorOp_3",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            }  else if (handlers != null && handlers.contains(handlerId)) {
                // Example: with handlers [5, 9], a task whose handler.id is 9 is rejected here,
                // even though its status passed the three checks above.
                addErrorMessage(task, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：“{2}”已是该任务的制定人，不支持“制定人”与“协办人”相一致。",
                        "FormulateAdjustCooperatorOp_4",
                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), handlerName})));
            } else {
                // Passing tasks are remembered by id; both the entity filter and the cooperatorMap
                // below depend on this set.
                passIds.add(task.getDataEntity().getLong("id"));
            }
        }
        // 筛选出校验通过的任务实体
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());

        // 如果全部校验失败则结束
        if (ObjectUtils.isEmpty(taskEntities)) {
            // When every task was rejected, setCooperator is never called and handleResult is
            // skipped.
            return;
        }
        // 组装通过校验的主任务与协办人的对应关系
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        CommonResultBo commonResultBo;
        try{
            // Example: selectIds [101, 102, 103] with passIds {101, 103} gives cooperatorMap {101:
            // handlers, 103: handlers}, and both entries share the one handlers list. Building the
            // map sits inside the try, so a failure here is reported the same way as a failed
            // service call.
            for (Long mainTaskId : mainTaskIds) {
                if (passIds.contains(mainTaskId)) {
                    cooperatorMap.put(mainTaskId, handlers);
                }
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap,
                    FlowCooperatorEnum.ADJUST_COOPERATOR);
        }catch (Exception e) {
            // Any exception gives every passing task a generic workflow message naming the
            // evaluated person.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAdjustCooperatorOp_5",
                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            } catch (Exception exception) {
                // If composing those named messages throws as well, one generic message goes on
                // the first passing task only.
                addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAdjustCooperatorOp_6",
                        "opmc-epa-opplugin",new Object[0]));
            }

            // A failure leaves no result to interpret, so handleResult is not reached.
            return;
        }
        LOG.info("commonResultBo: {}", commonResultBo);
        // The whole batch is passed, not just the passing tasks; which entities receive errors
        // depends on the branch taken inside handleResult.
        handleResult(dataEntities, handlers, commonResultBo, cooperatorMap);
    }

    /**
     * 根据设置协办人的结果给任务添加错误信息
     */
    private void handleResult(ExtendedDataEntity[] dataEntities, List<Long> handlers,
            CommonResultBo commonResultBo, Map<Long, List<Long>> cooperatorMap) {
        // A null result adds no errors at all.
        if (commonResultBo != null) {
            // When getCode() returns 1, errors are reported per cooperator from getErroMsgMap. Any
            // other code puts the single getSumResult text on every entity in the batch, including
            // tasks already rejected above.
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    // Users are loaded from the bos_user cache, keyed by id, so each message can
                    // be prefixed with the cooperator's name and number. With no handlers the map
                    // stays empty and messages carry no prefix.
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                // 输出各协办人的失败信息
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long taskId = dataEntity.getDataEntity().getLong("id");
                    Map<Long, Map<Long, String>> errorMsgMap =  commonResultBo.getErroMsgMap();
                    // Only tasks with an entry in cooperatorMap are examined, that is, passing
                    // tasks that were also listed in selectIds.
                    if (errorMsgMap != null && cooperatorMap.get(taskId) != null) {
                        Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                        List<Long> cooperator = cooperatorMap.get(taskId);
                        // Example: task 101 with cooperators [7, 8] and error map {101: {8:
                        // "busy"}} gets one error, "<name> <number>:busy" if user 8 was loaded or
                        // just "busy" otherwise; cooperator 7 has no message and adds nothing.
                        for (Long cooperatorId : cooperator) {
                            String msgDesc = "";
                            if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                // The prefix ends in a colon with no trailing space and is joined
                                // directly to the service's message text.
                                msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                            }
                            if (cooperatorMsg.get(cooperatorId) != null) {
                                addErrorMessage(dataEntity, msgDesc + cooperatorMsg.get(cooperatorId));
                            }
                        }
                    }
                }

            } else {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A result code other than 1 carries only one summary message, so the same
                    // text is repeated on each entity.
                    addErrorMessage(dataEntity,commonResultBo.getSumResult());
                }
            }
        }
    }
}
