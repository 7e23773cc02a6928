/*
 * Entity service of assessment activities (epa_activity).
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核活动实体服务
 **/
public class AssessActivityEntityService {
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    /**
     * 考核活动的时间计划中是否有该考核节点（时间计划行的 activity 字段存节点）
     */
    public boolean judgeIsExistSpecifiedActivity(long activityId, long nodeId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        return activity != null && activity.getDynamicObjectCollection("timeplanentry").stream()
                .anyMatch(timePlan -> timePlan.getLong("activity.id") == nodeId);
    }
}
