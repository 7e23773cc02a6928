/*
 * The state of an assessment activity (its activitystatus).
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * @description: 考核活动状态
 */
public enum ActivityStatusEnum {
    TO_BE_EXECUTE("10"),
    EXECUTING("20"),
    COMPLETED("30");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
