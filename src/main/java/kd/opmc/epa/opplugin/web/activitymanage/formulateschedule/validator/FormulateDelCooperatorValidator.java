/*
 * Checks a batch of formulation tasks before their cooperators are removed, then removes the
 * cooperators of the tasks that pass. Each task's evaluation object is loaded by
 * flowruproc.actevalobj and must be in the target-formulating stage. Within that stage, tasks that
 * are processed, expired, returned or not active are rejected, and a task passes only if
 * getTasksCooperator returns a non-empty value for its id. Passing task ids go to setCooperator
 * with DEL_COOPERATOR in a single call. If that call throws, every passing task gets an error;
 * otherwise the result is only logged.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.FormulateDelCooperatorOp;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @description 制定进度-删除协办人校验
 **/
public class FormulateDelCooperatorValidator extends AbstractValidator {

    /**
     * Logs under the operation class name, not under this validator's name.
     */
    private static final Log LOG = LogFactory.getLog(FormulateDelCooperatorOp.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity ->
                dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // Each task id must appear once, because Collectors.toMap without a merge function throws
        // IllegalStateException on a duplicate key. The map is empty only when the batch is empty,
        // which ends validation early.
        Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task ->
            task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
        if (ObjectUtils.isEmpty(taskRoleMap)) {
            return;
        }
        List<Long> taskIds = Arrays.stream(dataEntities).map(task -> task.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // One batch lookup for all tasks. If the result is null or empty, every task in the
        // formulating stage that passes the status checks gets the no-cooperator message.
        Map<Long, String> tasksCooperator = actEvalObjManageApplicationService.getTasksCooperator(taskIds);
        Set<Long> passIds = new HashSet<>();
        for (ExtendedDataEntity task : dataEntities) {
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            // objMap is keyed by evaluation object id, so several tasks of one object share the
            // same record.
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) &&
                    HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) &&
                    objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                // Status checks run before the cooperator check, so a processed task gets the
                // status message even if it has cooperators.
                if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已处理”，不支持删除协办人。", "FormulateDelCooperatorOp_1",
                                    "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                            objDy.getString("person.number"), handlerName})));
                } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已失效”，不支持删除协办人。", "FormulateDelCooperatorOp_2",
                                    "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                            objDy.getString("person.number"), handlerName})));
                } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已退回”，不支持删除协办人。", "FormulateDelCooperatorOp_3",
                                    "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                            objDy.getString("person.number"), handlerName})));
                } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：“{2}”的任务状态为“未激活”，没有可删除的协办人。", "FormulateDelCooperatorOp_6",
                                    "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                            objDy.getString("person.number"), handlerName})));
                } else if (tasksCooperator != null && !tasksCooperator.isEmpty()) {
                    Long taskId = task.getDataEntity().getLong("id");
                    // A task id missing from the map, or mapped to an empty string, counts as
                    // having no cooperator; both failing branches use message _7.
                    if (tasksCooperator.get(taskId) != null && !HRStringUtils.isEmpty(tasksCooperator.get(taskId))) {
                        passIds.add(task.getDataEntity().getLong("id"));
                    } else {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString("{0}（{1}）：“{2}”的任务当前没有协办人，不支持删除协办人。", "FormulateDelCooperatorOp_7",
                                        "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                                objDy.getString("person.number"), handlerName})));
                    }
                } else {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：“{2}”的任务当前没有协办人，不支持删除协办人。", "FormulateDelCooperatorOp_7",
                                    "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                            objDy.getString("person.number"), handlerName})));
                }
            } else {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持删除协办人。", "FormulateDelCooperatorOp_0",
                                "opmc-epa-opplugin",
                                new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
            }
        }
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
        // Skips the workflow call when no task passed.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        // 删除协办人
        CommonResultBo commonResultBo;
        try {
            // Keys are the passing task ids and each value is null, so no cooperator list is sent
            // with the delete. 16 is the HashMap default capacity.
            Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
            for (Long mainTaskId : passIds) {
                cooperatorMap.put(mainTaskId, null);
            }
            commonResultBo = actEvalObjManageApplicationService.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
        } catch (Exception e) {
            // If building the per-task messages fails in turn, one generic message is recorded on
            // the first passing task only.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateDelCooperatorOp_4",
                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number")}));
                }
                return;
            } catch (Exception exception) {
                this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateDelCooperatorOp_5",
                        "opmc-epa-opplugin"));
                return;
            }
        }
        // On success the result is written to the info log, and validation ends without adding
        // further messages.
        LOG.info("commonResultBo: {}", commonResultBo);
    }
}
