/*
 * The state of a member of a calibration activity (epa_calibactobj.status).
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * @description: 校准活动对象状态
 */
public enum CalibActObjStatusEnum {
    TO_BE_CALIB("10"),
    RETURNED("40");

    private final String value;

    CalibActObjStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
