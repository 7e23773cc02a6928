/*
 * Entity service of performance assessment workflows (epa_perfworkflow: number, adminorg, node
 * settings in entryentity, child workflows in flowentry).
 */
package kd.opmc.epa.business.domain.perfworkflow.entutyservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 绩效考核工作流实体服务
 */
public class PerfWorkFlowEntityService {
    private static final HRBaseServiceHelper PERF_WORKFLOW_HELPER = new HRBaseServiceHelper("epa_perfworkflow");

    /** The stored workflows with this number in this administrative organisation. */
    public DynamicObject[] getCurrentPerfFlow(String number, long orgId) {
        return PERF_WORKFLOW_HELPER.query("number,adminorg,flowentry", new QFilter[]{
                new QFilter("number", QCP.equals, number), new QFilter("adminorg", QCP.equals, orgId)});
    }

    public void save(DynamicObjectCollection perfWorkflows) {
        PERF_WORKFLOW_HELPER.save(perfWorkflows.toArray(new DynamicObject[0]));
    }
}
