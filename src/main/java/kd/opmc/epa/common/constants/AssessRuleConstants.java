/*
 * Ids of the area registrations (epa_areareg) that an assessment form's areas are built from.
 */
package kd.opmc.epa.common.constants;

/**
 * @description: 考核规则常量
 */
public final class AssessRuleConstants {
    /** 普通指标区域 */
    public static final Long NORM_INDCTR_AREA_PK = 2L;
    /** 加减分区域 */
    public static final Long PLUS_MINUS_AREA_PK = 4L;

    private AssessRuleConstants() {
    }
}
