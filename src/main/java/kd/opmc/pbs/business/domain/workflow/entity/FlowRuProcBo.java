/*
 * The data for starting one process instance in a batch: the workflow version it runs on, its
 * business object (an evaluation object, or a calibration group), the activity, how its handlers
 * are set, the workflow type and the batch it belongs to. Built with builder().
 */
package kd.opmc.pbs.business.domain.workflow.entity;

/**
 * @description: 待启动的流程实例
 */
public class FlowRuProcBo {
    private long flowVid;
    private long actEvalObjId;
    private Long activityId;
    private String settingMode;
    private String workflowType;
    private String batchNo;

    public static Builder builder() {
        return new Builder();
    }

    public long getFlowVid() {
        return flowVid;
    }

    public long getActEvalObjId() {
        return actEvalObjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public String getSettingMode() {
        return settingMode;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public static class Builder {
        private final FlowRuProcBo bo = new FlowRuProcBo();

        public Builder flowVid(long flowVid) {
            bo.flowVid = flowVid;
            return this;
        }

        public Builder actEvalObjId(long actEvalObjId) {
            bo.actEvalObjId = actEvalObjId;
            return this;
        }

        public Builder activityId(Long activityId) {
            bo.activityId = activityId;
            return this;
        }

        public Builder settingMode(String settingMode) {
            bo.settingMode = settingMode;
            return this;
        }

        public Builder workflowType(String workflowType) {
            bo.workflowType = workflowType;
            return this;
        }

        public Builder batchNo(String batchNo) {
            bo.batchNo = batchNo;
            return this;
        }

        public FlowRuProcBo build() {
            return bo;
        }
    }
}
