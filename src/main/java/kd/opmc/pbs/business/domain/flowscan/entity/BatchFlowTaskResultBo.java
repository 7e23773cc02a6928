/*
 * What generating batch flow tasks gave: the ids of the batch tasks (pbs_batchflowtask) and their
 * task type (TaskTypeEnum). It travels as JSON between the steps of an operation.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.List;

/**
 * @description: 批量流程任务结果
 */
public class BatchFlowTaskResultBo {
    private List<Long> batchTaskIdList;
    private String taskType;

    public List<Long> getBatchTaskIdList() {
        return batchTaskIdList;
    }

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
