/*
 * One node of a running calibration process whose handler is changed: the node's task, its new
 * handlers and the node's status as the group form shows it.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/**
 * @description: 校准流程运行节点
 */
public class CalibrationRuNodeBo {
    private Long taskId;
    private List<Long> userIdList;
    private String nodeStatus;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }
}
