/*
 * Sends selected indicator rows of evaluator tasks back to evaluation, across several tasks at
 * once. Each row's flow role id is mapped to its evaluation object. Rows whose object is still
 * evaluating at the evaluation-process node are kept, and the rest get an error. Kept rows are
 * grouped into a map of task id to indicator ids, which is passed with the reason to
 * returnEvalPersonCross; its messages are keyed by task id.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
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
 * @Description 效评人员清单-驳回到评估中
 */
public class ReturnEvalCrossValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // 流程任务校验并查询对应的评估对象
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ruRoleIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("rutask.flowrurole.id"))
                .collect(Collectors.toList());
        // Two lookups run here: role id to evaluation object id, then the objects by id. Rows that
        // share a role resolve to the same object.
        Map<Object, Long> roleToObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);
        List<DynamicObject> needToHandleRows = new ArrayList<>(10);
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
            Long objId = roleToObjMap.get(ruRoleId);
            DynamicObject objDy = objMap.get(objId);
            boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (isEval) {
                needToHandleRows.add(dataEntity.getDataEntity());
            } else {
                // 选中多条数据时，可能有部分不在“评估中”，跨评估任务时显示报错信息
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在评估中。", "ReturnEvalCrossOp_0", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            }
        }
        // 考核任务id->指标id列表
        Map<Long, List<Long>> taskToIndicatorMap = needToHandleRows.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("rutask.id"),
                        Collectors.mapping(dy -> dy.getLong("indicator"),
                                Collectors.toList())));
        // The grouping above turns rows (task 7, indicator 1), (task 7, indicator 2) and (task 8,
        // indicator 1) into {7: [1, 2], 8: [1]}. The reason comes from the option of the same name
        // and defaults to empty.
        String reason = this.getOption().getVariableValue("reason", "");
        // key为评估人任务id
        Map<Long, String> resultMap = actEvalObjManageApplicationService.returnEvalPersonCross(taskToIndicatorMap, reason);
        if (resultMap.size() != 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // The message is looked up by the row's task id. Every selected row of a rejected
                // task therefore gets the same message, including rows already flagged as no
                // longer evaluating.
                String message = resultMap.get(dataEntity.getDataEntity().getLong("rutask.id"));
                if (StringUtils.isNotBlank(message)) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
