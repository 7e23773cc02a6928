/*
 * The outcome of a batch operation on the performance workflow: code "1" when it was carried out,
 * "0" when it was refused as a whole.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

/**
 * @description: 流程校验结果
 */
public class FlowValidateResultBo {
    private final String code;

    public FlowValidateResultBo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
