/*
 * Validates a bulk reminder on interview flow tasks and sends the reminders from inside that
 * validation. It fetches every task's evaluation object in one batch query. Tasks whose object is
 * no longer in the to-be-executed interview state are rejected, and the rest are pushed in one
 * call. Failed push results are then turned back into per-task error messages, each passed through
 * the custom terminology service before it is added.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class InterviewTaskPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the task fields the validator reads: the process link that leads to the evaluation
        // object, the task status shown in messages and the handler whose name fills the messages.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
                // Collects the evaluation object id of every selected task, duplicates included,
                // so one query covers them all.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> {
                    return dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                }).collect(Collectors.toList());

                Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);
                // If no evaluation object is found, validation ends with no message and no
                // reminder sent.
                if (ObjectUtils.isEmpty(objMap)){
                    return;
                }
                //符合条件的流程任务
                List<Long> taskIds = new ArrayList<>(10);
                // Only tasks whose object is still in the to-be-executed state are collected for
                // the push; the others get their error here and are left out of the push.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String activityStatus = objDy.getString("interstatus");
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：已不在“面谈中”，不支持催办。", "InterviewTaskPushOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                    } else {
                        long taskId = (Long)dataEntity.getDataEntity().getPkValue();
                        taskIds.add(taskId);
                    }
                }
                // The reminders are actually sent here, during validation, in one call; each
                // task's result is then looked up by its bill primary key.
                Map<Long, ReminderVO> resultMap = actEvalObjManageApplicationService.pushTask(taskIds);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    // A missing result counts as a failure, the same as a result whose isSucess is
                    // false.
                    ReminderVO reminderVO = resultMap.get(dataEntity.getBillPkId());
                    if (reminderVO == null || !reminderVO.isSucess()) {
                        String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                        // Turns the stored status code into its display name from the taskstatus
                        // combo of epa_interflowrutask, for the {3} placeholder.
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_interflowrutask", "taskstatus", taskStatus);
                        // Error type 2 selects the disabled-handler message; any other failure
                        // falls through to the generic task-status message.
                        if (reminderVO != null && reminderVO.getErrorType() == 2) {
                            addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。", "InterviewTaskPushOp_1", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name")})));
                        } else {
                            long taskId = (Long)dataEntity.getDataEntity().getPkValue();
                            // Tasks rejected in the first loop are not in taskIds, so this check
                            // keeps them from getting a second message on top of their state
                            // error.
                            if (taskIds.contains(taskId)) {
                                addErrorMessage(dataEntity, customTerminologyDomainService.getCusTerminology(ResManager.loadKDString("{0}（{1}）：处理人“{2}”在当前节点的面谈任务状态为“{3}”，不支持催办。", "InterviewTaskPushOp_2", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr})));
                            }
                        }
                    }
                }

            }
        });
    }
}
