/*
 * Domain service of the run-time of calibration workflows. A calibration group's process instances
 * are pbs_flowruproc rows whose calibgroup is the group (procstatus "10" not started, "20" running,
 * "30" completed, "40" terminated); their tasks are epa_calibflowrutask rows (flowruproc, handler,
 * taskstatus as FlowRuTaskStatusEnum).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * @description: 流程运行领域服务（校准）
 */
public class FlowRuSecondDomainService {

    /**
     * 重置校准组的流程：校准组未终止的流程实例记为已终止，其未处理完的任务记为已失效
     */
    public void resetProcs4Calib(List<Long> calibGroupIds) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject[] procs = procHelper.query("id,procstatus", new QFilter[]{
                new QFilter("calibgroup", QCP.in, calibGroupIds), new QFilter("procstatus", QCP.not_equals, FlowRuProcStatusEnum.TERMINATED.getCode())});
        Arrays.stream(procs).forEach(proc -> proc.set("procstatus", FlowRuProcStatusEnum.TERMINATED.getCode()));
        procHelper.save(procs);
        List<Long> procIds = Arrays.stream(procs).map(proc -> proc.getLong("id")).collect(Collectors.toList());
        FlowRuTaskEntityService.expireOpenTasks(procIds, "epa_calibflowrutask");
    }
}
