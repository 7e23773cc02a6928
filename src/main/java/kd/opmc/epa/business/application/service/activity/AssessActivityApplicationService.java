/*
 * Application service of assessment activities: reads an activity and the assessment groups that
 * it can draw on.
 */
package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核活动应用服务
 **/
public class AssessActivityApplicationService {
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public DynamicObject queryOne(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    /**
     * 考核方案中属于该考核范围的考核组
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        return new HRBaseServiceHelper("epa_assessgroup").query("id,isdefault,objectscope",
                new QFilter[]{new QFilter("scheme", QCP.equals, schemeId), new QFilter("objectscope", QCP.equals, assessScopeId)});
    }
}
