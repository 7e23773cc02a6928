/*
 * Where a performance result comes from.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * @description: 数据来源
 */
public enum DataSourceEnum {
    /** 对接：由外部系统集成写入 */
    EXT_INTEGRATION("3");

    private final String code;

    DataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
