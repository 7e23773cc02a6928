/*
 * Application service of performance results: finds the cycle type of each period number, and
 * loads the performance files that results point to.
 */
package kd.opmc.epa.business.application.service.perfresult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * @description: 考核结果应用服务
 */
public class PerfResultApplicationService {
    /**
     * One helper over pbs_cycleperiod serves every call of this service.
     */
    private static final HRBaseServiceHelper CYCLE_PERIOD_HELPER = new HRBaseServiceHelper("pbs_cycleperiod");

    /**
     * 周期期数 = 周期类型：按期数编码查询周期期数，返回期数编码到周期类型的映射。
     */
    public Map<String, DynamicObject> getCycleTypeId(List<String> periods) {
        // Only number and cycletype are read. A period number with no matching row simply has no
        // key in the result.
        DynamicObject[] cyclePeriods = CYCLE_PERIOD_HELPER.query("number,cycletype",
                new QFilter[]{new QFilter("number", QCP.in, periods)});
        // Sized to the number of rows found.
        Map<String, DynamicObject> cycleTypeMap = new HashMap<>(cyclePeriods.length);
        for (DynamicObject cyclePeriod : cyclePeriods) {
            // The value is the cycle type object, not the period. If two rows share a number, the
            // later one replaces the earlier in the map.
            cycleTypeMap.put(cyclePeriod.getString("number"), cyclePeriod.getDynamicObject("cycletype"));
        }
        return cycleTypeMap;
    }

    /**
     * Loads only id, employee, depemp and empposrel of each performance file, through
     * PerffileApplicationService.
     */
    public DynamicObject[] getPerffileListByIds(List<Long> perfFileIds) {
        return new PerffileApplicationService().getPerffileListByIds("id,employee,depemp,empposrel", perfFileIds);
    }
}
