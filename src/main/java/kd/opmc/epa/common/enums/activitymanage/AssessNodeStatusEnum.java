/*
 * Where an evaluation object stands: the assessment node it is at (PassNodeConstants) and its
 * status within that node (the object's nodestatus). The constants of one node run from its first
 * status to its last.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * @description: 评估对象节点状态
 */
public enum AssessNodeStatusEnum {
    TO_BE_FORMULATED(PassNodeConstants.SET_INDICATOR, "10"),
    TARGET_FORMULATING(PassNodeConstants.SET_INDICATOR, "20"),
    TARGET_FORMULATED(PassNodeConstants.SET_INDICATOR, "30"),
    EVALUATING(PassNodeConstants.EVALUATE_PERF, "20"),
    EVALUATED(PassNodeConstants.EVALUATE_PERF, "30"),
    TO_BE_MP(PassNodeConstants.SUMMARY_PERFORMANCE, "10"),
    MPING(PassNodeConstants.SUMMARY_PERFORMANCE, "20"),
    CALIBRATING(PassNodeConstants.PERF_CALIBRATION, "20"),
    CALIBRATED(PassNodeConstants.PERF_CALIBRATION, "30"),
    CONFIRMING(PassNodeConstants.CONFIRM_PERFRESULT, "20"),
    CONFIRMED(PassNodeConstants.CONFIRM_PERFRESULT, "30"),
    TO_BE_APPEAL(PassNodeConstants.CONFIRM_PERFRESULT, "40"),
    TERMINATE(PassNodeConstants.CONFIRM_PERFRESULT, "50");

    private final Long nodeId;
    private final String status;

    AssessNodeStatusEnum(long nodeId, String status) {
        this.nodeId = nodeId;
        this.status = status;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    /** The constant of the node with that status, or null. */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId) && value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }

    /** The status that an object has when it has gone through the node: the node's last one. */
    public static AssessNodeStatusEnum getLastNodeStatus(long nodeId) {
        AssessNodeStatusEnum last = null;
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId == nodeId && value != TO_BE_APPEAL && value != TERMINATE) {
                last = value;
            }
        }
        return last;
    }
}
