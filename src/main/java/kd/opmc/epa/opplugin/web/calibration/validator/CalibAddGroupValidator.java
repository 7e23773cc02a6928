/*
 * Checks the entities offered for a calibration group and joins the passing ones to it in one
 * batch. The group is named by the calibGroupId option. It first loads the group, the entities'
 * existing memberships in it and, per activity, the last node id and index. Each entity then gets
 * at most one error: it is already in the group and not returned, its level rule differs from the
 * group's, or it is not in a calibrating state. Entities with no error are collected and joined
 * together at the end.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.openapi.common.util.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class CalibAddGroupValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The id must be present and numeric, because it is parsed with Long.parseLong just below.
        String calibGroupId = this.getOption().getVariableValue("calibGroupId", "");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<DynamicObject> list = new ArrayList<>(10);

        CalibGroupApplicationService calibGroupService = new CalibGroupApplicationService();

        // 查询校准组信息
        DynamicObject[] groups = calibGroupService.queryGroupById(Collections.singletonList(Long.parseLong(calibGroupId)));
        // If no group matches the id, validation ends with no errors reported and nothing joined.
        if (ObjectUtils.isEmpty(groups)) {
            return;
        }
        // Only the first returned group is used for the level rule check.
        DynamicObject group = groups[0];
        // 查询已加入校准组的被评对象
        List<Object> pkValues = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().get("actevalobj.id")).collect(Collectors.toList());
        // All evaluated object ids are queried together, so one lookup covers the whole batch.
        DynamicObject[] groupObjs = calibGroupService.queryByGroupAndactObJ(calibGroupId, pkValues);
        // These ids are in the group in any status; returned ones are separated next so they can
        // join again.
        List<Long> actEvalObjIds = Arrays.stream(groupObjs).map(dy -> dy.getLong("actevalobj.id")).collect(Collectors.toList());
        // 已退回的被评对象
        List<Long> returnObjIds = Arrays.stream(groupObjs).filter(dy -> CalibActObjStatusEnum.RETURNED.getValue().equals(dy.getString("calibactobj.status"))).map(dy -> dy.getLong("actevalobj.id")).collect(Collectors.toList());

        // 绩效等级
        long perflevelId = group.getLong("perflevel");

        // 获取最后环节
        Set<Long> activitys = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("actevalobj.activity.id")).collect(Collectors.toSet());
        CalibActObjApplicationService calibActObjService = new CalibActObjApplicationService();
        // Both maps are keyed by activity id and read in the loop for objects whose iscalibadd
        // flag is false.
        Pair<Map<Long, Long>, Map<Long, Integer>> lastNodeIdAndIndexMap
                = calibActObjService.getLastNodeIdAndIndexMap(activitys, NodeTabMapEnum.PERF_CALIBRATION.getNodeId());
        Map<Long, Long> lastNodeIdMap = lastNodeIdAndIndexMap.getKey();
        Map<Long, Integer> lastNodeIndexMap = lastNodeIdAndIndexMap.getValue();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject actEvalObj = dataEntity.getDataEntity().getDynamicObject("actevalobj");
            // A zero ocsoplevel id skips the rule check below. For example, level 7 against group
            // level 7 or level 0 passes, while level 7 against group level 9 is rejected.
            long ocsoplevelId = actEvalObj.getLong("ocsoplevel.id");
            // For example, object 5 already in the group with RETURNED status fails this test and
            // may join again.
            if (actEvalObjIds.contains(actEvalObj.getLong("id")) && !returnObjIds.contains(actEvalObj.getLong("id"))) {
                // 已加入校准组，不允许重复加入
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：校准组中已存在，不支持重复加入。", "CalibAddGroupOp_1", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getString("person.name"),
                        dataEntity.getDataEntity().getString("person.number")));
            } else if (ocsoplevelId != 0 && perflevelId != (ocsoplevelId)) {
                // 被评对象的最新校准等级或原始等级不为空 并且 校准组的“校准等级”和被评对象的“绩效等级规则”不一致
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：最新校准等级/原始等级的“绩效等级规则”与校准组的“统一绩效等级规则”不一致，不支持加入校准组。",
                        "CalibAddGroupOp_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getString("person.name"),
                        dataEntity.getDataEntity().getString("person.number")));
            } else {
                // 控制：当前【考核实例】在“绩效校准”环节的“校准中”状态（含正式环节和返回修改状态），方可加入校准组。
                boolean iscalibadd = actEvalObj.getBoolean("iscalibadd");
                long nodeId = actEvalObj.getLong("assessnode.id");
                String nodeStatus = actEvalObj.getString("nodestatus");

                // Base case: the object sits at the performance calibration node with CALIBRATING
                // status.
                boolean calibrating = nodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId()
                        && AssessNodeStatusEnum.CALIBRATING.getStatus().equals(nodeStatus);
                // Without iscalibadd, an object also qualifies when it sits at its activity's last
                // node, at the same index, in that node's status.
                if (!iscalibadd) {
                    // 附加当前环节=正式流程的最后环节
                    int nodeIndex = actEvalObj.getInt("nodeindex");
                    long activityId = dataEntity.getDataEntity().getLong("actevalobj.activity.id");
                    Long lastNodeId = lastNodeIdMap.get(activityId);
                    Integer lastNodeIndex = lastNodeIndexMap.get(activityId);
                    // 最后环节对应的环节状态
                    String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
                    // Node id, node index and status must all match. A matching id at a different
                    // index does not qualify.
                    boolean toBeCalib = nodeId == lastNodeId && nodeIndex == lastNodeIndex
                            && HRStringUtils.equals(nodeStatus, lastNodeStatus);
                    // Either the base case or the last node case is enough.
                    calibrating = toBeCalib || calibrating;
                }
                // An error on one entity does not stop the others from being checked or collected.
                if (calibrating) {
                    list.add(dataEntity.getDataEntity());
                } else {
                    // 当前不是“绩效校准”环节的“校准中”状态，不允许加入校准组。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在校准中，不支持加入校准组。",
                            "CalibAddGroupOp_2", "opmc-epa-opplugin",
                            dataEntity.getDataEntity().getString("person.name"),
                            dataEntity.getDataEntity().getString("person.number")));
                }
            }
        }
        // The join happens inside validation, and only when at least one entity passed; entities
        // with errors are left out.
        if (!list.isEmpty()) {
            // 加入校准组
            calibGroupService.joinedGroup(calibGroupId, list);
        }
    }
}
