/*
 * How an assessment form limits its total (the form's evasumlimit).
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * @description: 评估表汇总限制
 */
public enum EvaSumLimit {
    /** 指定评估表最高分、最低分 */
    APPOINT_SUM_LIMIT("1"),
    /** 限制区域权重最高比例 */
    WEIGHT_RATIO_LIMIT("2");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
