/*
 * Application service of the objects of calibration activities (epa_calibactobj) and of
 * calibration groups (epa_calibgroupobj), both tied to an activity evaluation object (actevalobj).
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description: 校准活动对象应用服务
 **/
public class CalibActObjApplicationService {

    /**
     * 删除这些评估对象的校准活动对象和校准组对象
     */
    public void delActObjAndGroupObjByEvalObjId(List<Long> evalObjIds) {
        // Both entities are keyed by the evaluation object, so one filter serves both; group
        // member rows are deleted first because each of them also points at its calibration
        // activity member (calibactobj), which the next line deletes.
        QFilter[] filters = new QFilter[]{new QFilter("actevalobj", QCP.in, evalObjIds)};
        new HRBaseServiceHelper("epa_calibgroupobj").deleteByFilter(filters);
        new HRBaseServiceHelper("epa_calibactobj").deleteByFilter(filters);
    }

    /**
     * 活动正式流程的最后环节：时间计划（timeplanentry）中除 exceptNodeId 及无节点状态的节点（如考核完成）外的最后一个节点。
     * 返回 活动id -> 节点id，以及 活动id -> 该节点在时间计划中的序号（从1起，同评估对象的 nodeindex）
     */
    public Pair<Map<Long, Long>, Map<Long, Integer>> getLastNodeIdAndIndexMap(Set<Long> activityIds, Long exceptNodeId) {
        Map<Long, Long> lastNodeIdMap = new HashMap<>(activityIds.size());
        Map<Long, Integer> lastNodeIndexMap = new HashMap<>(activityIds.size());
        // Each activity is read with its whole time plan; an activity none of whose nodes
        // qualifies is left out of both maps.
        for (DynamicObject activity : new HRBaseServiceHelper("epa_activity").query("id,timeplanentry",
                new QFilter[]{new QFilter("id", QCP.in, activityIds)})) {
            DynamicObjectCollection plan = activity.getDynamicObjectCollection("timeplanentry");
            // Every qualifying row overwrites the activity's entry, so the last one in plan order
            // wins: for a plan [A, B, exceptNodeId, a node without a status], B is kept with index
            // 2.
            for (int i = 0; i < plan.size(); i++) {
                long nodeId = plan.get(i).getLong("activity.id");
                if (nodeId != exceptNodeId && AssessNodeStatusEnum.getLastNodeStatus(nodeId) != null) {
                    lastNodeIdMap.put(activity.getLong("id"), nodeId);
                    // The plan position i counts from 0, so the stored index is i + 1 to match
                    // nodeindex.
                    lastNodeIndexMap.put(activity.getLong("id"), i + 1);
                }
            }
        }
        return new Pair<>(lastNodeIdMap, lastNodeIndexMap);
    }
}
