/*
 * The process management pages: the assessment node each one shows (its lab id) and its form.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * @description: 过程管理页面
 */
public enum ProcessManageApEnum {
    TARGET_FORMULATING(PassNodeConstants.SET_INDICATOR, "epa_formulatingschedule"),
    TARGET_FORMULATED(PassNodeConstants.SET_INDICATOR, "epa_formulatedschedule"),
    EVALUATING(PassNodeConstants.EVALUATE_PERF, "epa_evalschedule");

    private final String labId;
    private final String formId;

    ProcessManageApEnum(long nodeId, String formId) {
        this.labId = String.valueOf(nodeId);
        this.formId = formId;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
