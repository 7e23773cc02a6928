/*
 * Application service of performance workflow process instances and the tasks of their nodes.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * @description: 流程实例应用服务
 */
public class FlowRuProcApplicationService {

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return new FlowRuProcEntityService().loadRuProcByIds(procIds);
    }

    /** Node id -> the tasks of the node. */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        return Arrays.stream(new FlowRuTaskEntityService().queryTaskByNodeIds(nodeIds))
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
    }
}
