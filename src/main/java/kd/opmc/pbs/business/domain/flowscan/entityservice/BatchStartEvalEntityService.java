/*
 * Entity service of batch flow tasks (pbs_batchflowtask): one row per business object (an
 * evaluation object or a calibration group) whose processes are being started in a batch.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
}
