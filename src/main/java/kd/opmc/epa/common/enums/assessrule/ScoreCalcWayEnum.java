/*
 * How an assessment form adds up its areas (the form's scorecalcway).
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * @description: 分值计算方式
 */
public enum ScoreCalcWayEnum {
    /** 求和 */
    SUM("1"),
    /** 加权计算 */
    WEIGHT("2"),
    /** 加权平均 */
    AVG_WEIGHT("3");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
