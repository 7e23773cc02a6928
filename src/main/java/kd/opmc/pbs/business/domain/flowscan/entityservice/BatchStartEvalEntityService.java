/*
 * Entity service of batch flow tasks (pbs_batchflowtask): one row per business object (an
 * evaluation object or a calibration group) whose processes are being started in a batch (bizid,
 * tasktype, taskstatus "0" to start, "1" started, batchno, and the process data: flowvid, activity,
 * settingmode, workflowtype).
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * @description: 批量启动流程任务实体服务
 */
public class BatchStartEvalEntityService {
    private static final HRBaseServiceHelper BATCH_TASK_HELPER = new HRBaseServiceHelper("pbs_batchflowtask");

    /** taskstatus of a batch task whose start has finished */
    private static final String COMPLETED = "1";

    /**
     * 给定业务对象中，仍有该类型未完成批量任务的对象
     */
    public List<Long> getActevaobjUnCompletedTask(List<Long> bizIds, String taskType) {
        QFilter filter = new QFilter("bizid", "in", bizIds);
        filter.and(new QFilter("tasktype", "=", taskType));
        filter.and(new QFilter("taskstatus", "!=", COMPLETED));
        return Arrays.stream(BATCH_TASK_HELPER.query("bizid", new QFilter[]{filter}))
                .map(task -> task.getLong("bizid")).distinct().collect(Collectors.toList());
    }

    /**
     * 生成批量流程任务：每个待启动的流程实例一行，待启动
     */
    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> procBos, String taskType) {
        DynamicObject[] tasks = procBos.stream().map(procBo -> {
            DynamicObject task = BATCH_TASK_HELPER.generateEmptyDynamicObject();
            task.set("bizid", procBo.getActEvalObjId());
            task.set("tasktype", taskType);
            task.set("taskstatus", "0");
            task.set("batchno", procBo.getBatchNo());
            task.set("flowvid", procBo.getFlowVid());
            task.set("activity", procBo.getActivityId());
            task.set("settingmode", procBo.getSettingMode());
            task.set("workflowtype", procBo.getWorkflowType());
            return task;
        }).toArray(DynamicObject[]::new);
        BATCH_TASK_HELPER.save(tasks);
        BatchFlowTaskResultBo result = new BatchFlowTaskResultBo();
        result.setBatchTaskIdList(Arrays.stream(tasks).map(task -> task.getLong("id")).collect(Collectors.toList()));
        result.setTaskType(taskType);
        return result;
    }
}
