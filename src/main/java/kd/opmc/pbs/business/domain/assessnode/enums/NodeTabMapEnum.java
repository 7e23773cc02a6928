/*
 * The assessment nodes that have a tab of their own in the activity management page.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

/**
 * @description: 节点与页签映射
 */
public enum NodeTabMapEnum {
    EVAL_PROCESS(4L),
    PERF_SUM(5L),
    PERF_CALIBRATION(6L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
