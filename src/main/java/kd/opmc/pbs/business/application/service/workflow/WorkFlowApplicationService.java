/*
 * Application service of performance workflows (pbs_workflow, history-versioned: a workflow's own
 * row has its boid as id and points at its current version by sourcevid). It finds the published
 * workflows (publishstatus "10") and the temporary ones (datastatus temporary) among workflow ids,
 * gives workflows new versions through the history model, and saves workflow rows.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.service.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

/**
 * @description: 绩效流程应用服务
 */
public class WorkFlowApplicationService {
    /** 发布状态：已发布 */
    private static final String PUBLISHED = "10";
    private final WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();

    /** New versions of the rows; with current true the workflows then point at them. */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] rows, String entityName, boolean current) {
        return HisVersionChangeService.versionChange(rows, entityName, current);
    }

    /** The workflows' own rows (a workflow's id is its boid). */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        return workFlowEntityService.getWorkflowsByVids(flowIds);
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        return workFlowEntityService.getWorkflowsByVids(vids);
    }

    /** The published workflows among these ids. */
    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        return Arrays.stream(getWorkflows(flowIds)).filter(flow -> PUBLISHED.equals(flow.getString("publishstatus")))
                .toArray(DynamicObject[]::new);
    }

    /** The temporary workflows among these ids, whose sourcevid is the version they were copied from. */
    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        return Arrays.stream(getWorkflows(flowIds))
                .filter(flow -> EnumHisDataVersionStatus.TEMP.getStatus().equals(flow.getString("datastatus")))
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject[] getAllWorkflows(List<Long> boids) {
        return workFlowEntityService.getAllWorkflows(boids);
    }

    public void save(DynamicObjectCollection workflows) {
        new HRBaseServiceHelper("pbs_workflow").save(workflows.toArray(new DynamicObject[0]));
    }
}
