/*
 * Service of batch flow tasks (pbs_batchflowtask): it gives out batch numbers and runs the batch
 * tasks that a start message names, starting the process of each task's business object.
 * Calibration starts (TaskTypeEnum.CALIBRATION_START) are the only kind run here.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;

/**
 * @description: 批量流程任务服务
 */
public class BatchFlowTaskService {
    private static final Log LOG = LogFactory.getLog(BatchFlowTaskService.class);
    private static final HRBaseServiceHelper BATCH_TASK_HELPER = new HRBaseServiceHelper("pbs_batchflowtask");
    /** taskstatus of a batch task whose start has finished */
    private static final String COMPLETED = "1";
    /** the last batch number given out, as a sequence does not go back when a transaction rolls back */
    private static long lastBatchSeq;

    /**
     * 申请批次号：任务类型前缀加序号，序号大于已给出的和已存的批次号
     */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskType) {
        String prefix = "BT" + taskType.getValue() + "-";
        long storedSeq = Arrays.stream(BATCH_TASK_HELPER.query("batchno", new QFilter[]{new QFilter("tasktype", QCP.equals, taskType.getValue())}))
                .map(task -> task.getString("batchno")).filter(batchNo -> batchNo != null && batchNo.startsWith(prefix))
                .mapToLong(batchNo -> Long.parseLong(batchNo.substring(prefix.length()))).max().orElse(0L);
        lastBatchSeq = Math.max(lastBatchSeq, storedSeq) + 1;
        return prefix + lastBatchSeq;
    }

    /**
     * 执行批量任务：未完成的任务启动其业务对象的流程，之后记为已完成
     */
    public void executeBatchTasks(List<Long> batchTaskIds, String taskType) {
        if (!TaskTypeEnum.CALIBRATION_START.getValue().equals(taskType)) {
            throw new IllegalArgumentException("no starter for batch task type " + taskType);
        }
        DynamicObject[] tasks = BATCH_TASK_HELPER.query("id,bizid,flowvid,taskstatus", new QFilter[]{
                new QFilter("id", QCP.in, batchTaskIds), new QFilter("taskstatus", QCP.not_equals, COMPLETED)});
        CalibrationFlowRunDomainService flowRunDomainService = new CalibrationFlowRunDomainService();
        for (DynamicObject task : tasks) {
            long procId = flowRunDomainService.startCalibrationProcess(task.getLong("bizid"), task.getLong("flowvid"));
            task.set("taskstatus", COMPLETED);
            LOG.info("batch task " + task.getLong("id") + " started process " + procId);
        }
        BATCH_TASK_HELPER.save(tasks);
    }
}
