/*
 * The assessment nodes that run on a performance workflow, with the workflow type that their
 * process instances have: formulation ("1") and evaluation ("2").
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * @description: 考核节点流程类型
 */
public enum AssessNodeWorkFlowTypeEnum {
    FORMULATE(PassNodeConstants.SET_INDICATOR, "1"),
    EVALUATE(PassNodeConstants.EVALUATE_PERF, "2");

    private final Long nodeId;
    private final String workflowType;

    AssessNodeWorkFlowTypeEnum(long nodeId, String workflowType) {
        this.nodeId = nodeId;
        this.workflowType = workflowType;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getWorkflowType() {
        return workflowType;
    }
}
