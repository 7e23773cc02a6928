/*
 * The state of a performance workflow process instance (pbs_flowruproc.procstatus: "10" not
 * started, "20" running, "30" finished, "40" terminated).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * @description: 流程实例状态
 */
public enum FlowRuProcStatusEnum {
    NOTACTIVE("10"),
    RUNNING("20"),
    FINISHED("30"),
    TERMINATED("40");

    private final String code;

    FlowRuProcStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
