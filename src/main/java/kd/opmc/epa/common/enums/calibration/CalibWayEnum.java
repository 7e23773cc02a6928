/*
 * How a calibration group calibrates its members (epa_calibgroup.calibway): by level, where a
 * level is entered, or by score, where a score is entered and the level may follow from it.
 */
package kd.opmc.epa.common.enums.calibration;

/**
 * @description: 校准方式
 */
public enum CalibWayEnum {
    BY_LEVEL("10"),
    BY_SCORE("20");

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
