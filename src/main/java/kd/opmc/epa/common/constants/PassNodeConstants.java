/*
 * Ids of the assessment nodes (pass nodes) that an activity's performance workflow goes through.
 */
package kd.opmc.epa.common.constants;

/**
 * @description: 考核节点id
 */
public final class PassNodeConstants {
    /** 目标制定 */
    public static final long SET_INDICATOR = 1L;
    /** 绩效评估 */
    public static final long EVALUATE_PERF = 4L;
    /** 结果汇总 */
    public static final long SUMMARY_PERFORMANCE = 5L;
    /** 绩效校准 */
    public static final long PERF_CALIBRATION = 6L;
    /** 结果确认 */
    public static final long CONFIRM_PERFRESULT = 7L;
    /** 考核完成 */
    public static final long EVALUATION_COMPLETED = 8L;

    private PassNodeConstants() {
    }
}
