/*
 * Types of the batch flow tasks (pbs_batchflowtask) that start processes in the background:
 * starting indicator formulation, evaluation, or calibration.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/**
 * @description: 批量流程任务类型
 */
public enum TaskTypeEnum {
    INDICATOR_START("1"),
    EVAL_START("2"),
    CALIBRATION_START("3");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
