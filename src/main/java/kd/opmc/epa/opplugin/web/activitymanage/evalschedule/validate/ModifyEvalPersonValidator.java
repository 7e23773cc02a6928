/*
 * Reassigns the evaluator on the selected evaluation flow tasks and reports, per row, why a task
 * could not be reassigned. Each row's evaluation object is loaded in one query. Rows are kept only
 * when the object is at the evaluation-process node with evaluating status and the task status is
 * one of five open codes. The kept rows go to the service's modifyEvalPerson from inside validate.
 * Rows with no answer get a message rebuilt from the same two checks, and failed answers carry the
 * service's own text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @Description 效评人员清单-调整评估人
 */
public class ModifyEvalPersonValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 新评估人id
        String evaluator = this.getOption().getVariableValue("evaluaties", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        // This is one batched lookup keyed by evaluation object id. Both the filter and the error
        // loop read node and status from this map, not from the rows.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // 查询可以修改的任务记录
        List<DynamicObject> taskDys = Arrays.stream(dataEntities)
                .filter(dataEntity -> {
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            // A task qualifies only if both tests hold. For example, a PROCESSING task whose
            // object is at the evaluation-process node but not EVALUATING is dropped here, and
            // later gets the ended-or-reset message.
            return (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                    || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())) && inEval;
        })
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        // Results are keyed by the task's bill id. Rows filtered out above are never sent, so they
        // have no entry and fall into the null branch below.
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.modifyEvalPerson(taskDys, evaluator);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get((Long) dataEntity.getBillPkId());
            // A row with no result is explained by repeating the filter's checks, with the node
            // check tested first, so a row failing both gets only the ended-or-reset message. A
            // row that passed both checks but still has no result gets no error.
            if (null == result) {
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                        && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
                if (inEval) {
                    boolean isModifiable = HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                            || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                            || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                            || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                            || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode());
                    if (!isModifiable) {
                        // Turns the status code into the item name of the taskstatus combo field
                        // on epa_evalflowrutask, so the message shows a readable status.
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask",
                                "taskstatus", taskStatus);
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持调整。", "ModifyEvalPersonOp_1", "opmc-epa-opplugin",
                                new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), dataEntity.getDataEntity().getString("handler.name"), taskStatusStr}));
                    }
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持调整评估人。", "ModifyEvalPersonOp_0", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            } else if (!result.isSucess()) {
                addErrorMessage(dataEntity, result.getErrorMessage());
            }
        }
    }
}
