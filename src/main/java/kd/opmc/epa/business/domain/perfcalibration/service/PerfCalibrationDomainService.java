/*
 * Domain service of performance calibration: which evaluation objects are in calibration (their
 * incalib flag).
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 绩效校准领域服务
 **/
public class PerfCalibrationDomainService {
    private static final PerfCalibrationDomainService INSTANCE = new PerfCalibrationDomainService();

    public static PerfCalibrationDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估对象id -> 是否在校准中
     */
    public Map<Long, Boolean> queryCalibratingData(List<Long> evalObjIds) {
        return Arrays.stream(new HRBaseServiceHelper("epa_actevalobj").query("id,incalib",
                        new QFilter[]{new QFilter("id", QCP.in, evalObjIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getBoolean("incalib")));
    }
}
