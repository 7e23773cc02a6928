/*
 * Entity service of assessment activities (epa_activity).
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核活动实体服务
 */
public class AssessActivityEntityService {

    /** The activity with its plan of assessment nodes (timeplanentry, one row per node in order). */
    public DynamicObject queryActivityPAssessNode(long activityId) {
        return new HRBaseServiceHelper("epa_activity").queryOne(activityId);
    }
}
