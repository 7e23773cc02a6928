/*
 * Validates the deletion of evaluator tasks and carries it out. Each row's evaluation object is
 * loaded through flowruproc.actevalobj. A row is kept only when its task status is one of six
 * deletable states and its object is at the evaluation-process node with status evaluating; the
 * kept rows go to deleteEvalPerson. A second pass turns the outcome into messages: rows the filter
 * excluded get a reason, and rows the service reports as failed get its error text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 *  @Description 评估进程-删除评估人
 */
public class DeleteEvalTaskValidator extends AbstractValidator {
    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).
                map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // All objects are fetched in one query, and rows sharing an object simply look up the same
        // entry by id.
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);

        // A row is kept only if both its task status and its object's node state allow deletion.
        // For example, a PENDING row whose object's node status is not evaluating is left out here
        // and reported in the loop below.
        List<DynamicObject> taskDys = Arrays.stream(dataEntities).filter(dataEntity -> {
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            return (StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode()) ||
                    StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())) && inEval;
        }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Deletion runs inside validate. The returned map is keyed by the task row's primary key,
        // which the loop below matches through getBillPkId.
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.deleteEvalPerson(taskDys);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result=resultMap.get((Long) dataEntity.getBillPkId());
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            // A missing result means the row was filtered out, so the checks are repeated to
            // choose the message. A row that passed both checks but still has no result gets no
            // message.
            if (Objects.isNull(result)) {
                boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                        AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
                if (isEval) {
                    // This is the same six-status list as the filter. Any other status is shown by
                    // its display name from the taskstatus combo of epa_evalflowrutask.
                    if (!(StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode()) ||
                            StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())||
                            StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())||
                            StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())||
                            StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode()) ||
                            StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode()))) {
                        String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务状态为“{3}”，不支持删除。", "DeleteEvalTaskOp_1",
                                "opmc-epa-opplugin", objDy.getString("person.name"),objDy.getString("person.number"),
                                dataEntity.getDataEntity().getString("handler.name"),taskStatusStr));
                    }
                } else {
                    // The node-state message takes precedence, so a row that fails both checks
                    // reports only that the flow ended or was reset.
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。", "DeleteEvalTaskOp_0",
                            "opmc-epa-opplugin", objDy.getString("person.name"),objDy.getString("person.number")));
                }
            } else if(!result.isSucess()) {
                addErrorMessage(dataEntity,result.getErrorMessage());
            }
        }
    }
}
