/*
 * Application service of the assessment groups of a scheme's object scope.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核组应用服务
 **/
public class AssessGroupApplicationService {
    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("epa_assessgroup");

    /**
     * 对象范围下的考核组；onlyEnabled 为 true 时只取启用（enable 为 "1"）的考核组
     */
    public DynamicObject[] queryListByScopeId(boolean onlyEnabled, Long scopeId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("objectscope", QCP.equals, scopeId));
        if (onlyEnabled) {
            filters.add(new QFilter("enable", QCP.equals, "1"));
        }
        return GROUP_HELPER.query("id,name", filters.toArray(new QFilter[0]));
    }
}
