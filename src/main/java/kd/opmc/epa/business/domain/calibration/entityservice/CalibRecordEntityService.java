/*
 * Entity service of calibration records (epa_calibrecord): the calibrated result of an evaluation
 * object (actevalobj, csop, csopisnull, clop, csopscoresystem, csoplevel, and the earlier results
 * ocsop/ocsopisnull and bcsop/bcsopisnull). A record written by a calibration task names it in
 * rutask.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 校准记录实体服务
 */
public class CalibRecordEntityService {
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("epa_calibrecord");

    public DynamicObject generateEmptyDynamicObject() {
        return RECORD_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObjectCollection records) {
        RECORD_HELPER.save(records.toArray(new DynamicObject[0]));
    }

    public void deleteByFilter(QFilter[] filters) {
        RECORD_HELPER.deleteByFilter(filters);
    }
}
