/*
 * The outcome of an operation on the performance workflow: code "1" when it was carried out in
 * full, "0" otherwise, with the messages of the refused rows and the new process instances.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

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

    /** Id of the task or object -> why it was refused. */
    private Map<Long, String> validateMap;
    /** Object id -> id of its new process instance (0 when none was made). */
    private Map<Long, Long> ruProcIdMap;

    public FlowValidateResultBo(String code, Map<Long, String> validateMap, Map<Long, Long> ruProcIdMap) {
        this(code);
        this.validateMap = validateMap;
        this.ruProcIdMap = ruProcIdMap;
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }
}
