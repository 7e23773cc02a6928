/*
 * Cancels assessment completion and resets the selected evaluation objects back to a chosen node
 * of an activity. A row qualifies if it is evaluated at exactly the chosen node index, or if the
 * chosen index equals the time-plan entry count and the assessment is completed. Qualifying ids go
 * through a reset pre-check, and the ids that pass are reset through the service. Each row then
 * gets at most one error: from the reset result, from the pre-check, or for not qualifying.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.ResetEvalUtil;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description 效评人员清单-取消考核完成并重置至指定节点
 */
public class ResetEvalCompleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        String activityId = this.getOption().getVariableValue("activity", "0");
        // The activity and the node index come from operation options. The activity's
        // timeplanentry collection is read only for its size.
        int nodeIndex = Integer.parseInt(this.getOption().getVariableValue("nodeindex", "0"));
        DynamicObject activity = assessActivityEntityService.queryActivityPAssessNode(Long.parseLong(activityId));
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities)
                .filter(dataEntity -> {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    boolean evaluated = AssessNodeStatusEnum.EVALUATED.getStatus().equals(objDy.getString("nodestatus"))
                            && nodeIndex == objDy.getInt("nodeindex")
                            && AssessNodeStatusEnum.EVALUATED.getNodeId().equals(objDy.getLong("assessnode.id"));
                    // Example: with three time-plan entries and nodeindex 3, a COMPLETED object
                    // qualifies whatever its current node is. With nodeindex 2, only objects
                    // evaluated at node index 2 qualify.
                    boolean complete = nodeIndex == timePlanEntry.size()
                            && AssessStausEnum.COMPLETED.getStatus().equals(objDy.getString("assessstaus"));
                    return evaluated || complete;
                })
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        Map<Long ,String> checkResult = ResetEvalUtil.checkEvalCompletedReset(objIds, false);
        // Ids that the pre-check rejects are dropped here, so only the rest reach resetEval.
        objIds.removeIf(checkResult::containsKey);
        Map<Long, String> resultMap = actEvalObjManageApplicationService.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            DynamicObject obj = dataEntity.getDataEntity();
            // Branch order matters here. Ids removed by the pre-check are no longer in objIds, so
            // testing checkResult before the last branch gives them the pre-check message instead
            // of the generic not-eligible one.
            if (resultMap.containsKey(billPkId)) {
                String message = resultMap.get(billPkId);
                addErrorMessage(dataEntity, message);
            } else if (checkResult.containsKey(billPkId)) {
                String message = checkResult.get(billPkId);
                addErrorMessage(dataEntity, MessageFormat.format("{0}（{1}）：{2}", obj.getString("person.name"), obj.getString("person.number"), message));
            } else if (!objIds.contains(billPkId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已进入其它“考核步骤”或已被“重置”，不支持重置。", "ResetEvalCompleteOp_1", "opmc-epa-opplugin",
                        new Object[]{obj.getString("person.name"), obj.getString("person.number")}));
            }
        }
    }
}
