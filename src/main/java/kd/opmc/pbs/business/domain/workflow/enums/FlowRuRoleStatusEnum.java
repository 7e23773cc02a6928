/*
 * The state of a performance workflow run-time role (pbs_flowrurole.rolestatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 流程运行角色状态
 */
public enum FlowRuRoleStatusEnum {
    /**
     * Constants are declared with codes 2, 3, 4, 1, so values() and ordinal() follow this order
     * and not the code order. Look a constant up by its code instead.
     */
    FINISHED("2", "已完成", "FlowRuRoleStatusEnum_2"),
    RETURNED("3", "已退回", "FlowRuRoleStatusEnum_3"),
    EXPIRED("4", "已失效", "FlowRuRoleStatusEnum_4"),
    PROCESSING("1", "处理中", "FlowRuRoleStatusEnum_1");

    private final String code;
    private final String text;
    private final String resKey;

    FlowRuRoleStatusEnum(String code, String text, String resKey) {
        this.code = code;
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // Resolves the localized label by the resource key in the opmc-pbs-business project, with
        // the built-in text passed as the default.
        return ResManager.loadKDString(text, resKey, "opmc-pbs-business");
    }

    /** The constant with that code, or null. */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum value : values()) {
            // The comparison is called on the stored code, so a null argument matches no constant
            // and the method returns null rather than throwing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
