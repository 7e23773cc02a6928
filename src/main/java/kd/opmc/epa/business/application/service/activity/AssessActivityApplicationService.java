/*
 * Application service of assessment activities: saves and loads activities, loads the performance
 * workflow whose nodes an activity's time plan follows, lists the assessment groups that an
 * activity can draw on, and tells whether an execute scheme already has an activity for a year.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核活动应用服务
 */
public class AssessActivityApplicationService {
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public void saveActivity(DynamicObject[] activities) {
        ACTIVITY_HELPER.save(activities);
    }

    /** 绩效考核工作流：其 entryentity 为节点设置（node、isshow）。 */
    public DynamicObject loadSingleWorkFlow(long workFlowId) {
        return new HRBaseServiceHelper("epa_perfworkflow").queryOne(workFlowId);
    }

    /** 考核范围下的考核分组 id。 */
    public List<Long> queryAssessGroupId(long assessScopeId) {
        DynamicObject[] groups = new HRBaseServiceHelper("epa_assessgroup").query("id",
                new QFilter[]{new QFilter("objectscope", QCP.equals, assessScopeId)});
        return Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObject queryOne(Object pk) {
        return ACTIVITY_HELPER.queryOne(pk);
    }

    /**
     * 同一考核周期执行计划在同一年度是否已有其他考核活动（不含 activityId 本身）。
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        DynamicObject[] activities = ACTIVITY_HELPER.query("id,year", new QFilter[]{
                new QFilter("executescheme", QCP.equals, executeSchemeId), new QFilter("id", QCP.not_equals, activityId)});
        return Arrays.stream(activities).anyMatch(activity -> yearOf(activity.getDate("year")) == yearOf(year));
    }

    private static int yearOf(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 考核方案中属于该考核范围的考核组
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        return new HRBaseServiceHelper("epa_assessgroup").query("id,isdefault,objectscope",
                new QFilter[]{new QFilter("scheme", QCP.equals, schemeId), new QFilter("objectscope", QCP.equals, assessScopeId)});
    }
}
