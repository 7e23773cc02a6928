/*
 * Where an evaluation object stands in calibration (epa_actevalobj.calibstatus): being calibrated,
 * or its calibration ended.
 */
package kd.opmc.epa.common.enums.perfcalibration;

/**
 * @description: 校准状态
 */
public enum CalibStatusEnum {
    ALIBRATING("20"),
    FINISHED("30");

    private final String code;

    CalibStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
