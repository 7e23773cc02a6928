/*
 * Entity service of performance workflows (pbs_workflow), a history-versioned entity: per
 * workflow, its own row (id equal to boid) and its version rows (same boid, hisversion "001", ...).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 绩效流程实体服务
 */
public class WorkFlowEntityService {
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("pbs_workflow");

    public DynamicObject loadSingle(long id) {
        return WORKFLOW_HELPER.queryOne(id);
    }

    /** Every row, own and versions, of the workflows with these boids. */
    public DynamicObject[] getAllWorkflows(List<Long> boids) {
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("boid", QCP.in, boids)});
    }

    /** The rows with these ids (version ids, or boids for the workflows' own rows). */
    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("id", QCP.in, vids)});
    }
}
