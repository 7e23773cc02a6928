/*
 * Application service of performance files.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 业绩档案应用服务
 */
public class PerffileApplicationService {
    public DynamicObject[] getPerffileListByIds(String selectProperties, List<Long> perfFileIds) {
        // Loads the pmd_perffile rows whose id is in perfFileIds, with only the fields named in
        // selectProperties. Ids that match no row are absent from the array.
        return BusinessDataServiceHelper.load("pmd_perffile", selectProperties,
                new QFilter[]{new QFilter("id", QCP.in, perfFileIds)});
    }
}
