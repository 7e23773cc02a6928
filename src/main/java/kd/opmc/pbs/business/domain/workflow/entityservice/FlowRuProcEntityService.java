/*
 * Entity service of performance workflow process instances (pbs_flowruproc: actevalobj, the
 * business object of the process; workflow and flowv, the workflow and the version of it that the
 * instance runs on; procstatus; currentnode).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 流程实例实体服务
 */
public class FlowRuProcEntityService {

    public DynamicObject[] queryProcByPkIds(List<Long> procIds) {
        return new HRBaseServiceHelper("pbs_flowruproc").query("actevalobj,workflow,flowv,procstatus",
                new QFilter[]{new QFilter("id", QCP.in, procIds)});
    }

    public DynamicObject[] loadRuProcByIds(List<Long> procIds) {
        return new HRBaseServiceHelper("pbs_flowruproc").query("actevalobj,procstatus,currentnode",
                new QFilter[]{new QFilter("id", QCP.in, procIds)});
    }
}
