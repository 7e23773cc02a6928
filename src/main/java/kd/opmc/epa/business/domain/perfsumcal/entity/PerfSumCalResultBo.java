/*
 * The outcome of a performance summary calculation: its operation type ("0" when the batch was
 * handled at once and each object's errors are given, "1" for a batch large enough to be handled
 * in the background) and the objects that could not be calculated.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.List;

/**
 * @description: 汇总计算结果
 */
public class PerfSumCalResultBo {
    private final String operationType;
    private final List<PerfSumCalErrorInfo> errorInfoList;

    public PerfSumCalResultBo(String operationType, List<PerfSumCalErrorInfo> errorInfoList) {
        this.operationType = operationType;
        this.errorInfoList = errorInfoList;
    }

    public String getOperationType() {
        return operationType;
    }

    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
