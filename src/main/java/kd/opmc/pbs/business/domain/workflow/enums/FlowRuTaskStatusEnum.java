/*
 * The state of a performance workflow run-time task (the task's taskstatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 流程运行任务状态
 */
public enum FlowRuTaskStatusEnum {
    /**
     * Codes run from 0 to 8 in declaration order. The run-time services store them in taskstatus,
     * and WAITING and PROCESSING together make up their open (unfinished) task states.
     */
    NOT_ACTIVE("0", "未激活", "FlowRuTaskStatusEnum_0"),
    WAITING("1", "待处理", "FlowRuTaskStatusEnum_1"),
    PROCESSING("2", "处理中", "FlowRuTaskStatusEnum_2"),
    PENDING("3", "挂起", "FlowRuTaskStatusEnum_3"),
    BE_WAITTING("4", "待开始", "FlowRuTaskStatusEnum_4"),
    PROCESSED("5", "已处理", "FlowRuTaskStatusEnum_5"),
    REJECTED("6", "已驳回", "FlowRuTaskStatusEnum_6"),
    RETURNED("7", "已退回", "FlowRuTaskStatusEnum_7"),
    EXPIRED("8", "已失效", "FlowRuTaskStatusEnum_8");

    private final String code;
    private final String text;
    private final String resKey;

    FlowRuTaskStatusEnum(String code, String text, String resKey) {
        this.code = code;
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // Resolves the localized label by the resource key in the opmc-pbs-business project, with
        // the built-in text as the default.
        return ResManager.loadKDString(text, resKey, "opmc-pbs-business");
    }

    /** The constant with that code, or null. */
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum value : values()) {
            // The stored code is the receiver, so a null or unknown code matches nothing and
            // yields null instead of an exception.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
