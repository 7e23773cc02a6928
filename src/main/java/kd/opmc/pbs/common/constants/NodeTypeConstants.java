/*
 * Node types of a calibration workflow (the nodetype of a calibration workflow's node row).
 */
package kd.opmc.pbs.common.constants;

/**
 * @description: 流程节点类型
 */
public final class NodeTypeConstants {
    /** 校准 */
    public static final Long CALIBRATION_CALIBRATE = 1L;
    /** 审核 */
    public static final Long CALIBRATION_AUDIT = 2L;

    private NodeTypeConstants() {
    }
}
