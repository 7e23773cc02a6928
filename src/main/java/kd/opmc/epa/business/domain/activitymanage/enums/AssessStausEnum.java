/*
 * Whether an evaluation object takes part in its activity (the object's assessstaus).
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * @description: 评估对象考核状态
 */
public enum AssessStausEnum {
    JOINED("10"),
    ASSESSING("20"),
    COMPLETED("30"),
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
