/*
 * Entity service of assessment activities (epa_activity): reads and writes activity rows.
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
}
