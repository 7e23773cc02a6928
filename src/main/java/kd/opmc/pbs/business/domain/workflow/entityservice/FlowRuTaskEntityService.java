/*
 * Entity service of performance workflow run-time tasks. Each kind of process keeps its tasks in
 * its own entity (target formulation, evaluation, interview); a node or role belongs to one
 * process, so its tasks are found by looking in each of them.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @description: 流程运行任务实体服务
 */
public class FlowRuTaskEntityService {
    /** 各类流程的任务实体（下标 + 1 为任务类型：1 指标制定、2 绩效评估、3 面谈） */
    public static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask", "epa_interflowrutask"};
    /** 已处理完的任务状态 */
    private static final List<String> CLOSED_TASK_STATUSES = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
            FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());

    /** The entity of the tasks of that kind ("1" target formulation, "2" evaluation, "3" interview). */
    public static String getTaskEntity(String taskType) {
        // The type code becomes an index: "2" gives 2 - 1 = 1, epa_evalflowrutask. A code outside
        // "1" to "3" throws ArrayIndexOutOfBoundsException, and a non-numeric one
        // NumberFormatException.
        return TASK_ENTITIES[Integer.parseInt(taskType) - 1];
    }

    public DynamicObject[] queryTaskByNodeIds(List<Long> nodeIds) {
        // Searches all three entities of TASK_ENTITIES through queryTasks, so the result may mix
        // tasks of several kinds; FlowRuProcApplicationService then groups them by flowrunode.id.
        return queryTasks(new QFilter("flowrunode", QCP.in, nodeIds));
    }

    public DynamicObject[] queryTasksByRunRoleIds(List<Long> roleIds) {
        return queryTasks(new QFilter("flowrurole", QCP.in, roleIds));
    }

    /**
     * 流程实例未处理完的任务（非已处理、已失效、已退回）记为已失效，在给出的各任务实体中
     */
    public static void expireOpenTasks(Collection<Long> procIds, String... taskEntities) {
        // Only the entities passed in are touched; with none given, nothing changes.
        for (String taskEntity : taskEntities) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntity);
            // Tasks already processed, expired or returned are left out, so a returned task keeps
            // its status and running the method again changes nothing more.
            DynamicObject[] tasks = taskHelper.query("id,taskstatus", new QFilter[]{
                    new QFilter("flowruproc", QCP.in, procIds), new QFilter("taskstatus", "not in", CLOSED_TASK_STATUSES)});
            // The status is changed only on the loaded rows; the save below writes it.
            Arrays.stream(tasks).forEach(task -> task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode()));
            taskHelper.save(tasks);
        }
    }

    /**
     * Selects the same fields in each entity and joins the results in TASK_ENTITIES order, so the
     * filter must use a field that all three entities have.
     */
    private static DynamicObject[] queryTasks(QFilter filter) {
        return Arrays.stream(TASK_ENTITIES).flatMap(entity -> Arrays.stream(
                new HRBaseServiceHelper(entity).query("flowruproc,flowrunode,flowrurole,taskstatus,handler", new QFilter[]{filter})))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 流程实例的全部任务；校准流程的任务在 epa_calibflowrutask 中
     */
    public DynamicObject[] queryAllTasksByProcIdList(List<Long> procIds) {
        // Only epa_calibflowrutask is read, so tasks kept in the three TASK_ENTITIES entities are
        // not returned.
        return new HRBaseServiceHelper("epa_calibflowrutask").query("id,flowruproc,handler,taskstatus",
                new QFilter[]{new QFilter("flowruproc", QCP.in, procIds)});
    }

    /**
     * 催办记录（pbs_flowruremind，未保存）：当前用户于此刻催办任务的处理人
     */
    public static DynamicObject newReminder(long taskId, long receiverId) {
        // The record is built but not saved; the caller stores it. Sender is the user logged in
        // when this runs, and remindtime is the current server time.
        DynamicObject remind = new HRBaseServiceHelper("pbs_flowruremind").generateEmptyDynamicObject();
        remind.set("rutaskid", taskId);
        remind.set("receiver", receiverId);
        remind.set("sender", UserServiceHelper.getCurrentUserId());
        remind.set("remindtime", new Date());
        return remind;
    }

    /**
     * 按id取校准任务（epa_calibflowrutask），不存在时为null
     */
    public DynamicObject queryOne(Long taskId) {
        return new HRBaseServiceHelper("epa_calibflowrutask").queryOne(taskId);
    }
}
