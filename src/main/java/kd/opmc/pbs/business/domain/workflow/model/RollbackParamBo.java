/*
 * A request to return (roll back) one run-time task to its handler: the task, its node and
 * process, the kind of task ("1" target formulation, "2" evaluation, "3" interview), the reason,
 * and for interviews the interview activity and object.
 */
package kd.opmc.pbs.business.domain.workflow.model;

/**
 * @description: 流程退回参数
 */
public class RollbackParamBo {
    private long ruProcId;
    private long ruNodeId;
    private long ruTaskId;
    private String rollbackType;
    private String reason;
    private long activityId;
    private long actevalobjId;

    public long getRuTaskId() {
        return ruTaskId;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public String getReason() {
        return reason;
    }

    public void setRuProcId(long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public void setRuNodeId(long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public void setRuTaskId(long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public void setActevalobjId(long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }
}
