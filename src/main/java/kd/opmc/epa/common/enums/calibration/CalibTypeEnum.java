/*
 * The kind of a node of a calibration group's workflow (a procentry row's calibtype).
 */
package kd.opmc.epa.common.enums.calibration;

/**
 * @description: 校准类型
 */
public enum CalibTypeEnum {
    CALIBRATE("10"),
    AUDIT("20");

    private final String value;

    CalibTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
