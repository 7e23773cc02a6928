/*
 * Why a performance summary calculation runs: the change to the evaluation objects that starts it.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * @description: 汇总计算任务类型
 */
public enum PerfSumTaskTypeEnum {
    /** 设置分组 */
    SET_GROUP("1"),
    /** 取消分组 */
    CANCEL_GROUP("2"),
    /** 恢复默认汇总规则 */
    RESET_RULE("3");

    private final String code;

    PerfSumTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
