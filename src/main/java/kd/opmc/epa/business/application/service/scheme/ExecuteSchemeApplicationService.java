/*
 * Application service of execute schemes (the running plans of an assessment scheme).
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核周期执行计划应用服务
 **/
public class ExecuteSchemeApplicationService {

    /**
     * 执行计划的顶层周期类型（topcycletype）是否就是考核方案的周期类型
     */
    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        long schemeCycleTypeId = new HRBaseServiceHelper("epa_scheme").queryOne(schemeId).getLong("cycletype.id");
        long topCycleTypeId = new HRBaseServiceHelper("epa_executescheme").queryOne(executeSchemeId).getLong("topcycletype.id");
        return schemeCycleTypeId != 0L && schemeCycleTypeId == topCycleTypeId;
    }
}
