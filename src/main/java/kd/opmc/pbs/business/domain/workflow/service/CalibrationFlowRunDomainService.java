/*
 * Domain service of running calibration processes. A calibration group's process instance is a
 * pbs_flowruproc row (calibgroup, workflow, procstatus as FlowRuProcStatusEnum, currentnode); its
 * nodes are pbs_flowrunode rows (flowruproc, nodename, nodeseq), one for each node of the group's
 * workflow (pbs_workflow.nodeentry), and each handler of a node has a task (epa_calibflowrutask:
 * flowruproc, flowrunode, handler, taskstatus as FlowRuTaskStatusEnum). Starting a process makes
 * them, the first node's tasks waiting and the later ones not active; the service also changes the
 * handlers of tasks, reminds the handlers of open tasks (pbs_flowruremind) and ends processes.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @description: 校准流程运行领域服务
 */
public class CalibrationFlowRunDomainService {
    private static final String PROJECT = "opmc-pbs-business";
    private static final String TASK = "epa_calibflowrutask";
    private static final HRBaseServiceHelper PROC_HELPER = new HRBaseServiceHelper("pbs_flowruproc");
    /**
     * TASK is also passed to FlowRuTaskEntityService.expireOpenTasks, so expiring tasks works on
     * the same entity this helper reads and writes.
     */
    private static final HRBaseServiceHelper TASK_HELPER = new HRBaseServiceHelper(TASK);
    /** 未处理完（待处理、处理中）的任务状态 */
    public static final List<String> OPEN_TASK_STATUSES = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode());

    /**
     * 启动校准组的流程：按流程节点生成运行节点和处理人任务，首节点的任务待处理；校准组记下流程实例。返回流程实例id
     */
    public long startCalibrationProcess(long calibGroupId, long workflowId) {
        // The instance is saved once here so that nodes and tasks can reference its id, and saved
        // again at the end once currentnode is set.
        DynamicObject proc = PROC_HELPER.generateEmptyDynamicObject();
        proc.set("calibgroup", calibGroupId);
        proc.set("workflow", workflowId);
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        PROC_HELPER.save(new DynamicObject[]{proc});
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        // The workflow must exist. Its nodes are sorted by nodeseq, so flowNodes.get(0) is the
        // node with the lowest seq.
        List<DynamicObject> flowNodes = new HRBaseServiceHelper("pbs_workflow").queryOne(workflowId).getDynamicObjectCollection("nodeentry")
                .stream().sorted(Comparator.comparingInt(node -> node.getInt("nodeseq"))).collect(Collectors.toList());
        for (DynamicObject flowNode : flowNodes) {
            DynamicObject node = nodeHelper.generateEmptyDynamicObject();
            node.set("flowruproc", proc.getLong("id"));
            node.set("nodename", flowNode.getString("nodename"));
            node.set("nodeseq", flowNode.getInt("nodeseq"));
            // Each node is saved before its tasks are built, so the tasks reference the saved
            // node's id.
            nodeHelper.save(new DynamicObject[]{node});
            // Identity check against the first sorted node. Only that node becomes currentnode and
            // gets WAITING tasks: seqs 1, 2, 3 start as WAITING, NOT_ACTIVE, NOT_ACTIVE.
            boolean first = flowNode == flowNodes.get(0);
            if (first) {
                proc.set("currentnode", node.getLong("id"));
            }
            // One task is made per handler row. A node without handlers gets no tasks, and save is
            // then given an empty array.
            DynamicObject[] tasks = flowNode.getDynamicObjectCollection("users").stream().map(user -> {
                DynamicObject task = TASK_HELPER.generateEmptyDynamicObject();
                task.set("flowruproc", proc.getLong("id"));
                task.set("flowrunode", node.getLong("id"));
                task.set("handler", user.getLong("fbasedataid.id"));
                task.set("taskstatus", (first ? FlowRuTaskStatusEnum.WAITING : FlowRuTaskStatusEnum.NOT_ACTIVE).getCode());
                return task;
            }).toArray(DynamicObject[]::new);
            TASK_HELPER.save(tasks);
        }
        PROC_HELPER.save(new DynamicObject[]{proc});
        // The calibration group is pointed at the new instance; an instance it pointed to before
        // is not changed here.
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_calibgroup");
        DynamicObject calibGroup = groupHelper.queryOne(calibGroupId);
        calibGroup.set("ruproc", proc.getLong("id"));
        groupHelper.save(new DynamicObject[]{calibGroup});
        return proc.getLong("id");
    }

    /**
     * 调整校准任务处理人：各节点的任务交给新的处理人；任务已处理（已提交）或已失效时不调整。全部调整时 code 为 1，否则为 0
     */
    public CommonResultBo adjustCalibrationWFHandler(List<CalibrationWFRunBo> wfRunBos) {
        // Task id -> (0L -> message) for each skipped node. The 0 key marks a message about the
        // task itself, as CommonResultBo reads it.
        Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>(16);
        for (CalibrationWFRunBo wfRunBo : wfRunBos) {
            for (CalibrationRuNodeBo nodeBo : wfRunBo.getCalibrationRuNodeBoList()) {
                DynamicObject task = TASK_HELPER.queryOne(nodeBo.getTaskId());
                String taskStatus = task == null ? null : task.getString("taskstatus");
                // A task that cannot be found is reported in the same way as a processed or
                // expired one. Other states, such as NOT_ACTIVE or RETURNED, are reassigned.
                if (task == null || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)
                        || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                    erroMsgMap.put(nodeBo.getTaskId(), Collections.singletonMap(0L, ResManager.loadKDString("校准任务已提交或已失效，不能调整处理人。",
                            "CalibrationFlowRunDomainService_0", PROJECT)));
                    continue;
                }
                // Only the first id of userIdList becomes the handler, so the list must hold at
                // least one id.
                task.set("handler", nodeBo.getUserIdList().get(0));
                TASK_HELPER.save(new DynamicObject[]{task});
            }
        }
        // Code is 1 only when no node was skipped. For example, three nodes with one expired task
        // give code 0 and one message.
        return new CommonResultBo(erroMsgMap.isEmpty() ? 1 : 0, erroMsgMap);
    }

    /**
     * 结束校准流程：流程实例记为已完成，其未处理完的任务记为已失效
     */
    public void endCalibrationProcess(List<Long> procIds) {
        // Ids with no row are skipped. Each instance found is set to FINISHED whatever its current
        // status.
        DynamicObject[] procs = PROC_HELPER.query("id,procstatus", new QFilter[]{new QFilter("id", QCP.in, procIds)});
        Arrays.stream(procs).forEach(proc -> proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode()));
        PROC_HELPER.save(procs);
        // The instance statuses are saved first; expiring the still-open tasks of these instances
        // is handed to the entity service.
        FlowRuTaskEntityService.expireOpenTasks(procIds, TASK);
    }

    /**
     * 催办校准流程：提醒各流程实例待处理、处理中任务的处理人并记下催办。处理人账号已禁用时不催办该流程，
     * 结果带上原因。返回 流程实例id -> 催办结果（没有待处理任务的流程实例不在其中）
     */
    public Map<Long, ReminderVO> reminderCalibrationProcess(List<Long> procIds) {
        // Only WAITING and PROCESSING tasks are read, grouped by instance id. An instance without
        // such tasks gets no key and so no entry in the result.
        Map<Long, List<DynamicObject>> openTasks = Arrays.stream(TASK_HELPER.query("id,flowruproc,handler,taskstatus", new QFilter[]{
                        new QFilter("flowruproc", QCP.in, procIds), new QFilter("taskstatus", QCP.in, OPEN_TASK_STATUSES)}))
                .collect(Collectors.groupingBy(task -> task.getLong("flowruproc.id")));
        HRBaseServiceHelper remindHelper = new HRBaseServiceHelper("pbs_flowruremind");
        Map<Long, ReminderVO> result = new HashMap<>(16);
        openTasks.forEach((procId, tasks) -> {
            // A handler whose enable is "0" has a disabled account. Such names are joined with a
            // full-width comma for the message.
            String disabled = tasks.stream().filter(task -> "0".equals(task.getString("handler.enable")))
                    .map(task -> task.getString("handler.name")).collect(Collectors.joining("，"));
            // One disabled handler blocks the whole instance. No reminder is saved for any of its
            // tasks, and the result has errorType 2 with the names.
            if (!disabled.isEmpty()) {
                result.put(procId, new ReminderVO(false, 2, ResManager.loadKDString("处理人“{0}”的系统账号已禁用，无法收到催办。",
                        "CalibrationFlowRunDomainService_1", PROJECT, disabled)));
                return;
            }
            // Otherwise one pbs_flowruremind row is saved per open task, for that task's handler.
            remindHelper.save(tasks.stream().map(task -> FlowRuTaskEntityService.newReminder(task.getLong("id"), task.getLong("handler.id")))
                    .toArray(DynamicObject[]::new));
            result.put(procId, new ReminderVO(true, 0, null));
        });
        return result;
    }

    /**
     * 流程实例中紧接在运行节点之后（next 为 true）或之前的运行节点（按 nodeseq），没有时为 null
     */
    public DynamicObject queryAdjacentNode(DynamicObject node, boolean next) {
        int seq = node.getInt("nodeseq");
        // Loads every node of the same instance, keeps those on the requested side of seq, and
        // takes the closest one. With seqs 1, 2, 3 and the node at 2, next gives 3 and previous
        // gives 1; a node with an equal seq is never picked.
        return Arrays.stream(new HRBaseServiceHelper("pbs_flowrunode").query("id,flowruproc,nodeseq", new QFilter[]{
                        new QFilter("flowruproc", QCP.equals, node.getLong("flowruproc.id"))}))
                .filter(other -> next ? other.getInt("nodeseq") > seq : other.getInt("nodeseq") < seq)
                .min(Comparator.comparingInt(other -> Math.abs(other.getInt("nodeseq") - seq))).orElse(null);
    }

    /**
     * 提交校准任务：任务记为已处理；其节点再无待处理、处理中的任务时，流程进入下一节点，该节点未处理的任务待处理。
     * 最后节点提交后流程不再前进（由校准组完成结束流程）
     */
    public void submitTask(DynamicObject task) {
        task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Saved before the check below so that this task no longer counts as open.
        TASK_HELPER.save(new DynamicObject[]{task});
        // Any other task of the same node still in WAITING or PROCESSING keeps the process on this
        // node.
        boolean nodeOpen = TASK_HELPER.isExists(new QFilter[]{new QFilter("flowrunode", QCP.equals, task.getLong("flowrunode.id")),
                new QFilter("taskstatus", QCP.in, OPEN_TASK_STATUSES)});
        // When no later node exists, nothing moves and currentnode stays on the last node.
        DynamicObject nextNode = nodeOpen ? null : queryAdjacentNode(task.getDynamicObject("flowrunode"), true);
        if (nextNode != null) {
            // unprocessedOnly is true, so tasks of the next node that are already PROCESSED, e.g.
            // left from before a return, keep that state. The rest become WAITING.
            moveToNode(nextNode, true);
        }
    }

    /**
     * 退回校准任务：任务记为已退回并记下退回原因，其节点其余待处理、处理中的任务不再激活；流程回到上一节点，
     * 该节点的任务重新待处理
     */
    public void rollbackTask(DynamicObject task, DynamicObject previousNode, String reason) {
        task.set("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode());
        task.set("returnreason", reason);
        TASK_HELPER.save(new DynamicObject[]{task});
        DynamicObject[] openTasks = TASK_HELPER.query("id,taskstatus", new QFilter[]{new QFilter("flowrunode", QCP.equals,
                task.getLong("flowrunode.id")), new QFilter("taskstatus", QCP.in, OPEN_TASK_STATUSES)});
        // The node's other open tasks drop back to NOT_ACTIVE. Tasks there that are already
        // PROCESSED keep their state.
        Arrays.stream(openTasks).forEach(openTask -> openTask.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()));
        TASK_HELPER.save(openTasks);
        // previousNode comes from the caller and must not be null. Every task of that node,
        // processed or not, becomes WAITING again.
        moveToNode(previousNode, false);
    }

    /** 流程实例的当前节点改为该运行节点，该节点的任务（unprocessedOnly 时只是未处理的）待处理 */
    private void moveToNode(DynamicObject node, boolean unprocessedOnly) {
        DynamicObject proc = PROC_HELPER.queryOne(node.getLong("flowruproc.id"));
        proc.set("currentnode", node.getLong("id"));
        // The instance is reread by the node's flowruproc, so the caller's instance object is not
        // used here.
        PROC_HELPER.save(new DynamicObject[]{proc});
        DynamicObject[] tasks = Arrays.stream(TASK_HELPER.query("id,taskstatus", new QFilter[]{new QFilter("flowrunode", QCP.equals, node.getLong("id"))}))
                .filter(nodeTask -> !unprocessedOnly || !FlowRuTaskStatusEnum.PROCESSED.getCode().equals(nodeTask.getString("taskstatus")))
                .toArray(DynamicObject[]::new);
        Arrays.stream(tasks).forEach(nodeTask -> nodeTask.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode()));
        // The selected tasks are saved in one call; a node without matching tasks saves an empty
        // array.
        TASK_HELPER.save(tasks);
    }
}
