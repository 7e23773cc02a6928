/*
 * Application service of the objects of calibration activities (epa_calibactobj) and of
 * calibration groups (epa_calibgroupobj), both tied to an activity evaluation object (actevalobj).
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 校准活动对象应用服务
 **/
public class CalibActObjApplicationService {

    /**
     * 删除这些评估对象的校准活动对象和校准组对象
     */
    public void delActObjAndGroupObjByEvalObjId(List<Long> evalObjIds) {
        QFilter[] filters = new QFilter[]{new QFilter("actevalobj", QCP.in, evalObjIds)};
        new HRBaseServiceHelper("epa_calibgroupobj").deleteByFilter(filters);
        new HRBaseServiceHelper("epa_calibactobj").deleteByFilter(filters);
    }
}
