/*
 * Entity service of the summary calculation items (epa_mpcalcitem): the item values (number,
 * score) of an evaluation object that its summary rule adds up.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 汇总计算项实体服务
 */
public class MpCalcItemEntityService {
    private static final HRBaseServiceHelper CALC_ITEM_HELPER = new HRBaseServiceHelper("epa_mpcalcitem");

    public void save(DynamicObject[] calcItems) {
        CALC_ITEM_HELPER.save(calcItems);
    }
}
