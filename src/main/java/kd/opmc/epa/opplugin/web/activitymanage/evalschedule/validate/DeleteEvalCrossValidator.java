/*
 * Validates the removal of evaluators for selected rows and carries it out in the same pass. Each
 * row's run role id is mapped to its evaluation object, and all objects are loaded in one query.
 * Only rows whose object sits at the evaluation-process node with status evaluating are passed to
 * deleteEvalPersonCross; the others get a message naming the person. Failures that the service
 * reports back, keyed by row primary key, become row error messages.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 *  @Description 评估进程-删除评估人
 */
public class DeleteEvalCrossValidator extends AbstractValidator {
    @Override
    public void validate() {

        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ruRoleIds = Arrays.stream(dataEntities).
                map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        Map<Object, Long> roleToObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        List<DynamicObject> delList=new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
            Long objId = roleToObjMap.get(ruRoleId);
            DynamicObject objDy = objMap.get(objId);
            // Both conditions must hold: the object is at the evaluation-process node, and that
            // node is still evaluating. Otherwise the flow has ended or was reset.
            boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (isEval) {
                delList.add(dataEntity.getDataEntity());
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持删除评估人。", "DeleteEvalCrossOp_0",
                        "opmc-epa-opplugin", objDy.getString("person.name"),objDy.getString("person.number")));
            }
        }
        // The deletion runs inside validate. Rejected rows are not in delList, and roleToObjMap is
        // passed along so the service can relate each row to its object.
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.deleteEvalPersonCross(delList,roleToObjMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result=resultMap.get((Long) dataEntity.getBillPkId());
            // Rows with no entry in the result map, such as those already rejected above, get no
            // second message.
            if (Objects.nonNull(result)&&!result.isSucess()){
                addErrorMessage(dataEntity,result.getErrorMessage());
            }
        }
    }
}
