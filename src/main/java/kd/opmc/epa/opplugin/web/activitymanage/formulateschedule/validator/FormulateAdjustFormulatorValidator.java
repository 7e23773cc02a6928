/*
 * Checks a batch of formulation tasks before their formulator is reassigned, then performs the
 * reassignment for the tasks that pass. validate loads each task's evaluation object by the id in
 * flowruproc.actevalobj. It rejects a task when that object is not in the target-formulating stage
 * or when the task's own status rules it out, and it collects the ids of the tasks that pass. The
 * passing tasks and the handler map decoded from the return_str option go to
 * modifyHandlerAfterStartProcess in one call. After a successful call, per-task failures in its
 * result become error messages and each passing task's view lock is released.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Base64;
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
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @description 制定进度-调整制定人校验
 */
public class FormulateAdjustFormulatorValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        CustomTerminologyDomainService customTerminologyDomainService = new CustomTerminologyDomainService();
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        // Object ids are collected in entity order, one per task, so tasks under the same
        // evaluation object give repeated ids in this list.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity ->
                dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // Looked up below by each task's flowrunode.id; cannotSetSameHandler uses only the size of
        // each node's list.
        Map<Long, List<DynamicObject>> curNodeTaskMap = actEvalObjManageApplicationService.validateTaskOfSameHandler(dataEntities);
        Set<Long> passIds = new HashSet<>();
        // Number of selected tasks as a decimal string; it is parsed only when a node has more
        // than one task in curNodeTaskMap.
        String selectSize = this.getOption().getVariableValue("select_size");
        for (ExtendedDataEntity task : dataEntities) {
            long ruNodeId = task.getDataEntity().getLong("flowrunode.id");
            long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = task.getDataEntity().getString("taskstatus");
            String handlerNameStr = task.getDataEntity().getString("handler.name");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // Node status, assess node id and node index must all match the target-formulating
            // stage; any mismatch goes to the else branch with message _0.
            if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) &&
                    HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) &&
                        objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                // Checked before task status, so a task rejected here gets only this message even
                // if it is also processed, expired or returned.
                if (cannotSetSameHandler(curNodeTaskMap, selectSize, ruNodeId)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：不能将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人。", "FormulateAdjustFormulatorOp_1",
                                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number")})));
                } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：制定人“{2}”的任务状态为“已处理”，不支持调整制定人。", "FormulateAdjustFormulatorOp_2",
                                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number"), handlerName})));
                } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：“已失效”的数据不支持调整制定人。", "FormulateAdjustFormulatorOp_3",
                                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number")})));
                } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                    this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                            ResManager.loadKDString("{0}（{1}）：“已退回”的数据不支持调整制定人。", "FormulateAdjustFormulatorOp_4",
                                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number")})));
                } else {
                    // Only tasks that reach this branch go on to the handler change; they are
                    // tracked by their own task id, not by the object id.
                    passIds.add(task.getDataEntity().getLong("id"));
                }
            } else {
                this.addErrorMessage(task, customTerminologyDomainService.getCusTerminology(
                        ResManager.loadKDString("{0}（{1}）：绩效流程进度已不在“指标制定-制定中”，不支持调整制定人。", "FormulateAdjustFormulatorOp_0",
                                        "opmc-epa-opplugin",
                                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
            }
        }
        // Rebuilt from dataEntities, so the passing tasks keep the order of the original batch.
        List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                .collect(Collectors.toList());
        // If every task failed, nothing is deserialized and no workflow call is made.
        if (ObjectUtils.isEmpty(taskEntities)) {
            return;
        }
        String returnStr = this.getOption().getVariableValue("return_str");
        // The cast is unchecked; deserializeHandlerInfo only limits classes to java.lang and
        // java.util, so the map's key and value types are taken as given. A missing return_str
        // gives a null map.
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) deserializeHandlerInfo(returnStr);
        List<AssignHandlerVO> assignHandlerVOS;
        try {
            // Any exception from this call becomes an error on every passing task instead of
            // propagating out of validate.
            assignHandlerVOS = actEvalObjManageApplicationService.modifyHandlerAfterStartProcess(taskEntities, handlerInfo);
        } catch (Exception e) {
            // The inner try covers failures while building those messages, for example while
            // reading person fields; the fallback then records one generic message on the first
            // passing task only.
            try {
                for (ExtendedDataEntity dataEntity : taskEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAdjustFormulatorOp_5",
                            "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"),
                                    objDy.getString("person.number")}));
                }
                return;
            } catch (Exception exception) {
                this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "FormulateAdjustFormulatorOp_6",
                        "opmc-epa-opplugin"));
                return;
            }
        }
        // Keyed by task id; if the result lists a task twice, the later entry wins. A task missing
        // from the result, or one whose success flag is true, gets no message.
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (oldValue, newValue) -> newValue));
        for (ExtendedDataEntity dataEntity : taskEntities) {
            long handlerId = dataEntity.getDataEntity().getLong("handler.id");
            long taskId = dataEntity.getDataEntity().getLong("id");
            // Released for every passing task whether or not its reassignment succeeded, using the
            // handler id read from the entity.
            actEvalObjDetailApplicationService.releaseViewLock(taskId, handlerId);
            Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
            if (taskRet != null && !taskRet.item1) {
                this.addErrorMessage(dataEntity, taskRet.item2);
            }
        }
    }

    private static Object deserializeHandlerInfo(String base64) {
        // A missing option gives a null handler map rather than an exception.
        if (base64 == null) {
            return null;
        }
        // The MIME decoder ignores line separators and any other characters outside the Base64
        // alphabet.
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Counts the leading [ characters; for a non-array, lastIndexOf returns -1, so
                // dims is 0.
                int dims = name.lastIndexOf('[') + 1;
                String element = name.substring(dims);
                if (dims > 0 && element.length() == 1) {
                    return super.resolveClass(desc);
                }
                if (dims > 0 && element.startsWith("L") && element.endsWith(";")) {
                    element = element.substring(1, element.length() - 1);
                }
                int dot = element.lastIndexOf('.');
                // A class in the default package gets an empty package and is refused.
                String pkg = dot < 0 ? "" : element.substring(0, dot);
                if (!"java.lang".equals(pkg) && !"java.util".equals(pkg)) {
                    throw new InvalidClassException(name, "Unsupported class in handler info");
                }
                return super.resolveClass(desc);
            }
        }) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 判断是否会将同一个制定对象下同一个角色的多个制定任务的制定人调整为同一个制定人
     * @param curNodeTaskMap 制定任务map
     * @param selectSize 选中的制定任务数
     * @param ruNodeId 当前任务所在节点id
     * @return 是否不允许调整
     */
    private boolean cannotSetSameHandler(Map<Long, List<DynamicObject>> curNodeTaskMap,
                             String selectSize, long ruNodeId) {
        // Short-circuits in order, so selectSize is parsed only when the node has more than one
        // task. Example: two tasks on the node and select_size "3" give true, while select_size
        // "1" gives false. A null or non-numeric selectSize at that point throws
        // NumberFormatException.
        return !ObjectUtils.isEmpty(curNodeTaskMap) &&
                !ObjectUtils.isEmpty(curNodeTaskMap.get(ruNodeId)) &&
                        curNodeTaskMap.get(ruNodeId).size() > 1 &&
                        Integer.parseInt(selectSize) > 1;
    }
}
