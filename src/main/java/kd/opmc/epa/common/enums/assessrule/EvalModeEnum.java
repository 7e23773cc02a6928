/*
 * How an area is evaluated (an area config's evalmode).
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * @description: 评估方式
 */
public enum EvalModeEnum {
    /** 直接录入 */
    FULL_IN("1"),
    /** 按评估选项 */
    OPTION("2");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
