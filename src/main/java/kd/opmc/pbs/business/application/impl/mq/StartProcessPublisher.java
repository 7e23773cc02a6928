/*
 * Publishes the message that starts the processes of batch flow tasks. There is no message bus
 * here, so the message is handed on at once to the code that a consumer of it would run.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;

import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;

/**
 * @description: 启动流程消息发布
 */
public class StartProcessPublisher {

    private StartProcessPublisher() {
    }

    public static void publish(List<Long> batchTaskIds, String taskType) {
        new BatchFlowTaskService().executeBatchTasks(batchTaskIds, taskType);
    }
}
