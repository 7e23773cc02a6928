/*
 * Entity service of assessment activities (epa_activity): reads and writes activity rows and
 * tells whether an activity's time plan has a given assessment node.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核活动实体服务
 */
public class AssessActivityEntityService {
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public DynamicObject queryOne(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ACTIVITY_HELPER.query(selectFields, filters);
    }

    public void save(DynamicObject[] activities) {
        ACTIVITY_HELPER.save(activities);
    }

    /**
     * 考核活动的时间计划中是否有该考核节点（时间计划行的 activity 字段存节点）
     */
    public boolean judgeIsExistSpecifiedActivity(long activityId, long nodeId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        return activity != null && activity.getDynamicObjectCollection("timeplanentry").stream()
                .anyMatch(timePlan -> timePlan.getLong("activity.id") == nodeId);
    }

    /** The activity with its plan of assessment nodes (timeplanentry, one row per node in order). */
    public DynamicObject queryActivityPAssessNode(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    public DynamicObject loadSingle(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }
}
