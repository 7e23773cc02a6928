/*
 * Reassigns the handlers of interview tasks under an activity, with all work done inside one
 * validator. The validator rejects a task when its evaluation object is not waiting to be
 * executed. It also rejects tasks that would put one handler on several tasks of the same run
 * node, and tasks that are already processed, expired or returned. The remaining tasks go in a
 * single call to the interview service, together with the handler selection deserialized from the
 * operation option. Failures reported per task by that call become row errors, and the view lock
 * of every task sent is released.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 活动下评估对象，调整处理人
 */
public class InterviewAdjustOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The validator reads flowruproc.actevalobj, taskstatus, handler.name, handler.id and
        // flowrunode.id from each row, so these fields are requested here.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
                ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
                // Takes the evaluation object id of each task, keeping duplicates, so all objects
                // are fetched in one query and then looked up by that id for each row.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);
                // The result is looked up by run node id in cannotSetSameHandler; a node whose
                // list holds more than one task is treated as a conflict when several handlers are
                // selected.
                Map<Long, List<DynamicObject>> curNodeTaskMap = actEvalObjManageApplicationService.validateTaskOfSameHandler(dataEntities);
                Set<Long> passIds = new HashSet<>();
                // select_size arrives as a string and is parsed as an int only when
                // cannotSetSameHandler reaches its last condition.
                String selectSize = this.getOption().getVariableValue("select_size");
                for (ExtendedDataEntity task : dataEntities) {
                    long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    // The checks run in a fixed order, and each failing check adds one message and
                    // skips the rest, so a task gets at most one error; only tasks that pass every
                    // check reach passIds.
                    String activityStatus = objDy.getString("interstatus");
                    if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString(
                                        "{0}（{1}）：面谈流程已完成或被重置，不支持调整处理人。",
                                        "InterviewAdjustOp_0", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"))));
                        continue;
                    }
                    // Example: with two tasks listed for run node 5 and select_size "2", the task
                    // is rejected here; with select_size "1", or only one task on the node, it
                    // goes on to the status checks.
                    if (this.cannotSetSameHandler(curNodeTaskMap, selectSize, ruNodeId)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString(
                                        "{0}（{1}）：不支持对“面谈对象”、“角色”均一致的面谈任务调整为同一个处理人。",
                                        "InterviewAdjustOp_1", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                        continue;
                    }
                    // The three status checks differ only in the status compared and the message
                    // key; each message names the task's handler, or an empty string when the
                    // handler has no name.
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString(
                                        "{0}（{1}）：“{2}”的任务状态为“已处理”，不支持调整处理人。",
                                        "InterviewAdjustOp_2", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString(
                                        "{0}（{1}）：“{2}”的任务状态为“已失效”，不支持调整处理人。",
                                        "InterviewAdjustOp_3", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                        continue;
                    }
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                                ResManager.loadKDString(
                                        "{0}（{1}）：“{2}”的任务状态为“已退回”，不支持调整处理人。",
                                        "InterviewAdjustOp_4", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"), handlerName)));
                        continue;
                    }
                    // Passing tasks are recorded by id so the filter below keeps the original rows
                    // in their input order.
                    passIds.add(task.getDataEntity().getLong("id"));
                }
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                // When every task failed validation, the workflow is not called and no lock is
                // released.
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                //执行 修改 处理人业务逻辑

                String returnStr = this.getOption().getVariableValue("return_str");
                // return_str is a Base64-serialized map from key to id list taken from the
                // operation option; it is handed to the service without being read here.
                Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
                List<AssignHandlerVO> assignHandlerVOS;
                // Any exception from the workflow call gives every passing task the same error and
                // ends validation. If building those per-object messages throws, for example when
                // an object is absent from objMap, one generic message is put on the first task
                // instead.
                try {
                    assignHandlerVOS = interviewObjApplication.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
                } catch (Exception e) {
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                                            "InterviewAdjustOp_5", "opmc-epa-opplugin",
                                            objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } catch (Exception exception) {
                        this.addErrorMessage(taskEntities.get(0),
                                ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                                        "InterviewAdjustOp_6", "opmc-epa-opplugin"));
                    }
                    return;
                }
                // Results are keyed by task id; if the service returns more than one result for a
                // task, the later one wins.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (oldValue, newValue) -> newValue));
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long handlerId = dataEntity.getDataEntity().getLong("handler.id");
                    long taskId = dataEntity.getDataEntity().getLong("id");
                    // The lock for the task and the handler loaded on the row is released for
                    // every task sent, whether or not its reassignment succeeded.
                    actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
                    Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                    // A task with no result, or with a success flag, gets no error.
                    if (taskRet != null && !taskRet.item1) {
                        this.addErrorMessage(dataEntity, taskRet.item2);
                    }
                }
            }

            // True only when the map has more than one task for this run node and more than one
            // handler was selected. The && chain short-circuits, so selectSize is parsed only
            // after both map checks pass.
            private boolean cannotSetSameHandler(Map<Long, List<DynamicObject>> curNodeTaskMap, String selectSize, long ruNodeId) {
                return !ObjectUtils.isEmpty(curNodeTaskMap) && !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId)) &&
                        curNodeTaskMap.get(ruNodeId).size() > 1 && Integer.parseInt(selectSize) > 1;
            }
        });
    }

}
