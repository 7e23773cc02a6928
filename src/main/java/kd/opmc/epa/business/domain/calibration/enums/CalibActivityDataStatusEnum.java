/*
 * The state of a calibration activity (epa_calibactivity.datastatus).
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * @description: 校准活动数据状态
 */
public enum CalibActivityDataStatusEnum {
    TO_BE_START("10"),
    IN_PROCESS("20"),
    FINISHED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
