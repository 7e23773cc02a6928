/*
 * Stand-in for the host platform's EnumHisDataVersionStatus: the data status (datastatus) of a row of
 * a history-versioned entity. A temporary row is one being edited and not yet in effect.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    TEMP("-3");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
