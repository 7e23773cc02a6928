/*
 * Where an evaluation object's performance score came from (the object's fsopsource and the other
 * ...source fields).
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * @description: 考核分数来源
 */
public enum AssessScoreAbbrEnum {
    /** 结果确认后的最终绩效 */
    CFSOP("CFSOP"),
    /** 校准后的绩效 */
    CSOP("CSOP");

    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
