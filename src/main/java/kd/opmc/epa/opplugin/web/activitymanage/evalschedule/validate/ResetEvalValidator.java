/*
 * Resets evaluation for selected objects that are at the evaluation-process node with evaluating
 * status, and reports per row. One node-and-status test picks the ids sent to resetEval. The same
 * test, repeated in the loop, decides which rows get the not-found message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 效评人员清单-重置评估
 */
public class ResetEvalValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Ids are taken from each row's id field, but results are read back by bill pk id, so both
        // must name the same object for a message to reach its row.
        List<Long> objIds = Arrays.stream(dataEntities)
                .filter(dataEntity -> {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    return NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                            && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
                })
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Messages are keyed by bill id. An id absent from the map, or mapped to blank text, adds
        // no error.
        Map<Long, String> resultMap = actEvalObjManageApplicationService.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject objDy = dataEntity.getDataEntity();
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            // Rows failing the test never reached resetEval, so they get the not-found message
            // instead of a service message. Evaluating rows are looked up in resultMap only when
            // it has entries.
            if (!inEval) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“绩效评估>评估中”列表中找不到该评估对象，请检查后再执行。", "ResetEvalOp_0", "opmc-epa-opplugin",
                        new Object[]{dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")}));
            } else if (!resultMap.isEmpty()){
                String message = resultMap.get((Long) dataEntity.getBillPkId());
                if (StringUtils.isNotBlank(message)) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
