/*
 * Domain service that reads the run-time of calibration workflows: the tasks
 * (epa_calibflowrutask) of process instances (pbs_flowruproc).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * @description: 流程运行查询领域服务
 */
public class FlowRunSupDomainService {

    /**
     * 流程实例的全部任务：流程实例id -> 任务
     */
    public Map<Long, List<DynamicObject>> queryAllTaskByProIds(List<Long> procIds) {
        return Arrays.stream(new FlowRuTaskEntityService().queryAllTasksByProcIdList(procIds))
                .collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
    }
}
