/*
 * Why the performance summary of one evaluation object could not be calculated.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

/**
 * @description: 汇总计算异常信息
 */
public class PerfSumCalErrorInfo {
    private final Long evalObjId;
    private final String errorMsg;

    public PerfSumCalErrorInfo(Long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
