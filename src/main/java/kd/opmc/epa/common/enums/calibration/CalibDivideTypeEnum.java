/*
 * How a calibration group's distribution rule limits each level (epa_calibgroup.dividetype): by a
 * share of the group's members, or by a number of members.
 */
package kd.opmc.epa.common.enums.calibration;

/**
 * @description: 校准分布拆分方式
 */
public enum CalibDivideTypeEnum {
    PERCENT("10");

    private final String value;

    CalibDivideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
