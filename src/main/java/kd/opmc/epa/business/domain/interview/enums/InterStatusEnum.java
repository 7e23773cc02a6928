/*
 * The interview state of an interview object (epa_interviewobj.interstatus) that the interview
 * pages test: joined, its interview not yet done.
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * @description: 面谈对象状态
 */
public enum InterStatusEnum {
    JOINED("10");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
