/*
 * Application service of an activity's evaluation objects in process management. It works on the
 * performance workflow's run-time model: an object's process instance (pbs_flowruproc: actevalobj,
 * procstatus "10" not started, "20" running, "30" completed, "40" terminated), its nodes
 * (pbs_flowrunode) and roles (pbs_flowrurole), the tasks of the roles (epa_evalflowrutask,
 * epa_formulateflowrutask, and epa_interflowrutask of interview objects: handler, taskstatus as
 * FlowRuTaskStatusEnum, returnreason; cooperator users on formulation and evaluation tasks only,
 * interview tasks have none) and the indicator rows of evaluation tasks
 * (epa_evaltaskentry: rutask, indicator, weight, score). A reminder on a task is recorded in
 * pbs_flowruremind. It also adds scheme assessment objects to an activity, exits objects and ends
 * their processes, sets the evaluators of run-time roles, adds, changes and deletes handlers of
 * running processes, resets the target formulation and interview processes, and resets objects to
 * the activity's default summary rule.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * @description: 评估对象过程管理应用服务
 */
public class ActEvalObjManageApplicationService {
    /**
     * Logger used only by pushTask, which records the id of each task whose reminder row was
     * saved.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjManageApplicationService.class);
    /**
     * Resource project passed to every ResManager.loadKDString call here, so the message keys
     * ActEvalObjManageApplicationService_0 to _18 are all looked up under it.
     */
    private static final String PROJECT = "opmc-epa-business";
    /**
     * Evaluation task entity, named directly where only evaluation tasks apply; queryRuTasks and
     * taskEntityOfProc choose among the task entities instead.
     */
    private static final String EVAL_TASK = "epa_evalflowrutask";
    /**
     * Indicator rows of evaluation tasks, each pointing at its task through rutask; deleting,
     * moving or clearing a task's rows always goes through this entity.
     */
    private static final String TASK_ENTRY = "epa_evaltaskentry";
    /**
     * One shared helper for evaluation objects, static so the static helpers below
     * (taskEntityOfProc and others) can use it too.
     */
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    /** 重置评估时回到“待处理”的任务状态：处理过或处理中的任务 */
    private static final List<String> RESET_TASK_STATUSES = Arrays.asList(FlowRuTaskStatusEnum.PROCESSING.getCode(),
            FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.REJECTED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());

    /**
     * Keyed by id for lookups from roles, tasks and callers; an id with no stored object has no
     * key, so callers must allow for a missing entry. The fields cover what resetEval and
     * setNodeIndex read: the evaluation instance and the activity.
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        return Arrays.stream(EVAL_OBJ_HELPER.query("person,activity,assessnode,nodestatus,nodeindex,assessstaus,evalflowins,score", idIn(objIds)))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }

    /** Flow role id -> id of the evaluation object whose process the role belongs to. */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        // Reading flowruproc.actevalobj gives each role's object id without loading the process.
        // The key is boxed to Object, yet it holds a Long, so a lookup with a long autoboxed to
        // Long still matches under equals, as deleteEvalPersonCross does.
        return Arrays.stream(new HRBaseServiceHelper("pbs_flowrurole").query("flowruproc.actevalobj", idIn(ruRoleIds)))
                .collect(Collectors.toMap(role -> (Object) role.getLong("id"), role -> role.getLong("flowruproc.actevalobj")));
    }

    /**
     * Only rutask and indicator are loaded, enough for callers to find each row's task and
     * indicator.
     */
    public DynamicObject[] loadTaskEntryDy(Long[] entryIds) {
        return new HRBaseServiceHelper(TASK_ENTRY).query("rutask,indicator", idIn(Arrays.asList(entryIds)));
    }

    /**
     * Loads what returnEvalPersonCross and batchRollbackTasks check: process, role, status and
     * handler. Ids without a task are missing from the array, which batchRollbackTasks detects by
     * comparing lengths.
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("flowruproc,flowrurole,taskstatus,handler", idIn(taskIds));
    }

    /**
     * Takes ids of any boxed type; only the process field is loaded.
     */
    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        return new HRBaseServiceHelper(EVAL_TASK).query("flowruproc", idIn(taskIds));
    }

    /** Task id -> names of the task's cooperators, comma-separated (empty when it has none). */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        // Names are joined with commas in the collection's order; a task with no cooperators maps
        // to "", and an id found in no task entity has no key. Collectors.toMap throws on a
        // duplicate key, so one id must not exist in two task entities.
        return queryRuTasks(taskIds).collect(Collectors.toMap(task -> task.getLong("id"),
                task -> task.getDynamicObjectCollection("cooperator").stream()
                        .map(row -> row.getString("fbasedataid.name")).collect(Collectors.joining(","))));
    }

    /**
     * Changes the cooperators of each task (task id -> users; for a delete, null means all of them;
     * an adjustment replaces them, an addition adds to them). Code 0 when a task is missing; the
     * users not added are given by task (null when there are none).
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum type) {
        // Task id -> (user id -> message). A message under user key 0L marks a task that does not
        // exist, which the code check at the end looks for.
        Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>(16);
        // All requested tasks are loaded once, across every task entity, so the loop below needs
        // no query of its own.
        Map<Long, DynamicObject> tasks = queryRuTasks(cooperatorMap.keySet())
                .collect(Collectors.toMap(task -> task.getLong("id"), Function.identity()));
        cooperatorMap.forEach((taskId, userIds) -> {
            DynamicObject task = tasks.get(taskId);
            // A missing task is recorded and skipped; the other tasks are still changed and saved,
            // so the call is not all or nothing.
            if (task == null) {
                erroMsgMap.put(taskId, Collections.singletonMap(0L, ResManager.loadKDString("流程任务不存在。", "ActEvalObjManageApplicationService_0", PROJECT)));
                return;
            }
            // For a delete, a null list removes every cooperator; otherwise only the listed users,
            // and listed users who are not cooperators are ignored without a message.
            if (type == FlowCooperatorEnum.DEL_COOPERATOR) {
                task.getDynamicObjectCollection("cooperator").removeIf(row -> userIds == null || userIds.contains(row.getLong("fbasedataid.id")));
            } else {
                // ADJUST_COOPERATOR clears the list first and then adds; any other non-delete type
                // only adds. Refused users do not stop the others from being added.
                Map<Long, String> userErrors = addCooperators(task, userIds, type == FlowCooperatorEnum.ADJUST_COOPERATOR);
                if (!userErrors.isEmpty()) {
                    erroMsgMap.put(taskId, userErrors);
                }
            }
            // Every found task is saved, also when nothing on it changed.
            save(task);
        });
        // Code 0 only when some task is missing; refused users alone still give code 1 with the
        // map filled. Example: task 5 missing and task 6 with one duplicate user gives code 0 and
        // {5: {0: not found}, 6: {user: already a cooperator}}.
        boolean taskMissing = erroMsgMap.values().stream().anyMatch(messages -> messages.containsKey(0L));
        return new CommonResultBo(taskMissing ? 0 : 1, erroMsgMap.isEmpty() ? null : erroMsgMap);
    }

    /**
     * Reminds the handler of each task that is processing or waiting, and records the reminder.
     * A task in another status is not reminded (error type 1), nor one whose handler's account is
     * disabled (error type 2).
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        HRBaseServiceHelper remindHelper = new HRBaseServiceHelper("pbs_flowruremind");
        Map<Long, ReminderVO> result = new HashMap<>(16);
        // Ids found in no task entity get no entry in the result.
        queryRuTasks(taskIds).forEach(task -> {
            String taskStatus = task.getString("taskstatus");
            DynamicObject handler = task.getDynamicObject("handler");
            ReminderVO reminder;
            // As && binds tighter than ||, this reads: no handler, or a status that is neither
            // processing nor waiting. Example: a processed task with a handler is refused with
            // type 1.
            if (handler == null || !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)
                    && !FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                reminder = new ReminderVO(false, 1);
            } else if ("0".equals(handler.getString("enable"))) {
                reminder = new ReminderVO(false, 2);
            } else {
                // The reminder row is built by FlowRuTaskEntityService from the task and handler
                // ids and saved on its own, one per reminded task.
                remindHelper.save(new DynamicObject[]{FlowRuTaskEntityService.newReminder(task.getLong("id"), handler.getLong("id"))});
                LOG.info("reminder sent for task " + task.getLong("id"));
                reminder = new ReminderVO(true, 0);
            }
            result.put(task.getLong("id"), reminder);
        });
        return result;
    }

    /** Sends each task that is still to be started (it becomes waiting, and its process runs); task id -> sent. */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        queryRuTasks(taskIds).forEach(task -> {
            // Only a task still to be started is sent; any other status maps to false and nothing
            // is changed.
            boolean toSend = FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"));
            if (toSend) {
                DynamicObject proc = task.getDynamicObject("flowruproc");
                // The task becomes waiting and is saved before its process is looked at.
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                save(task);
                // The process is started only while it is still not active, so sending a second
                // task of an already running process leaves the process as it is; a task without
                // process is still sent.
                if (proc != null && FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(proc.getString("procstatus"))) {
                    proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
                    save(proc);
                }
            }
            result.put(task.getLong("id"), toSend);
        });
        return result;
    }

    /** Deletes each evaluator task with its indicator rows, unless it is the last one of its node; by task id. */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> tasks) {
        Map<Long, AssignHandlerVO> result = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            // nodeTasks does not leave this task out, so a count of at most one means no other
            // unexpired task in the node; expired tasks do not count. Example: this task plus one
            // expired task gives 1, and the deletion is refused.
            if (nodeTasks(task).count() <= 1) {
                result.put(taskId, new AssignHandlerVO(false, ResManager.loadKDString("{0}（{1}）：评估人“{2}”是当前节点唯一的评估人，不支持删除。",
                        "ActEvalObjManageApplicationService_1", PROJECT, task.getString("flowruproc.actevalobj.person.name"),
                        task.getString("flowruproc.actevalobj.person.number"), task.getString("handler.name"))));
                continue;
            }
            // The indicator rows go first, so no row is left pointing at the deleted task.
            new HRBaseServiceHelper(TASK_ENTRY).deleteByFilter(new QFilter[]{new QFilter("rutask", QCP.equals, taskId)});
            new HRBaseServiceHelper(EVAL_TASK).deleteByFilter(idIn(Collections.singletonList(taskId)));
            result.put(taskId, new AssignHandlerVO(true, null));
        }
        return result;
    }

    /**
     * Deletes each indicator row from its evaluator's task, and the task once it has no rows left;
     * a task already evaluated keeps its rows. By row id; roleToObjMap gives each task's object.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> rows, Map<Object, Long> roleToObjMap) {
        // Objects are loaded once for all rows; they serve only the messages of refused rows.
        Map<Long, DynamicObject> objMap = queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        Map<Long, AssignHandlerVO> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            DynamicObject task = row.getDynamicObject("rutask");
            // Only a processed task keeps its row; a waiting or processing task loses it.
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                // Task role id -> object id -> object; the long from getLong autoboxes to Long and
                // so matches the keys of roleToObjMap.
                DynamicObject obj = objMap.get(roleToObjMap.get(task.getLong("flowrurole.id")));
                result.put(row.getLong("id"), new AssignHandlerVO(false, ResManager.loadKDString("{0}（{1}）：评估人“{2}”已完成评估，不支持删除。",
                        "ActEvalObjManageApplicationService_2", PROJECT, obj.getString("person.name"), obj.getString("person.number"),
                        task.getString("handler.name"))));
                continue;
            }
            new HRBaseServiceHelper(TASK_ENTRY).deleteByFilter(idIn(Collections.singletonList(row.getLong("id"))));
            // The task goes only with its last row: deleting one row of a task with three leaves
            // the task with two.
            deleteIfEmpty(task);
            result.put(row.getLong("id"), new AssignHandlerVO(true, null));
        }
        return result;
    }

    /** Gives each task the new evaluator (a user id) as handler, unless he is one of its node already; by task id. */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> tasks, String evaluator) {
        // The user is looked up once; an empty or unknown id gives null, and every task is then
        // refused with noUserMessage.
        DynamicObject user = queryUser(evaluator);
        Map<Long, AssignHandlerVO> result = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            String error = user == null ? noUserMessage(task) : null;
            // A user who already handles any unexpired task of the node, this task included, is
            // refused, so reassigning a task to its own handler fails.
            if (error == null && nodeTasks(task).anyMatch(other -> other.getLong("handler.id") == user.getLong("id"))) {
                error = ResManager.loadKDString("{0}（{1}）：“{2}”已是当前节点的评估人，不支持调整。", "ActEvalObjManageApplicationService_3", PROJECT,
                        task.getString("flowruproc.actevalobj.person.name"), task.getString("flowruproc.actevalobj.person.number"), user.getString("name"));
            }
            if (error == null) {
                // Only the handler changes; the status and indicator rows stay with the task.
                task.set("handler", user.getLong("id"));
                save(task);
            }
            result.put(task.getLong("id"), new AssignHandlerVO(error == null, error));
        }
        return result;
    }

    /**
     * Moves each indicator row to the new evaluator's task in the same node (made when he has
     * none; reopened in the row's task status when he has evaluated it), and drops the old task once
     * it has no rows left; a task already evaluated, or whose object is no longer evaluating, keeps
     * its rows. By row id.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> rows, String evaluator) {
        DynamicObject user = queryUser(evaluator);
        Map<Long, AssignHandlerVO> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            DynamicObject task = row.getDynamicObject("rutask");
            DynamicObject obj = task.getDynamicObject("flowruproc.actevalobj");
            // Checks run in this order, the first failing one giving the message: object still
            // evaluating, user exists, task not yet processed.
            String error = !isEvaluating(obj) ? ResManager.loadKDString("{0}（{1}）：评估流程“已结束”或被“重置”，不支持调整评估人。", "ActEvalObjManageApplicationService_17", PROJECT,
                    obj.getString("person.name"), obj.getString("person.number"))
                    : user == null ? noUserMessage(task) : null;
            if (error == null && FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                error = ResManager.loadKDString("{0}（{1}）：评估人“{2}”已完成评估，不支持调整。", "ActEvalObjManageApplicationService_4", PROJECT,
                        task.getString("flowruproc.actevalobj.person.name"), task.getString("flowruproc.actevalobj.person.number"), task.getString("handler.name"));
            }
            if (error == null) {
                // The new evaluator's unexpired task in the node is reused when there is one;
                // otherwise a task is made in the same process, node and role with the old task's
                // status. Example: old task waiting and no task of the new evaluator yields a new
                // waiting task.
                DynamicObject target = nodeTasks(task).filter(other -> other.getLong("handler.id") == user.getLong("id"))
                        .findFirst().orElseGet(() -> newTask(EVAL_TASK, task, user.getLong("id"), task.getString("taskstatus")));
                // A processed target is reopened in the old task's status, which is never
                // processed here, so the moved row is evaluated again.
                if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(target.getString("taskstatus"))) {
                    target.set("taskstatus", task.getString("taskstatus"));
                    save(target);
                }
                // The row is saved on the target before deleteIfEmpty runs, so the emptiness check
                // no longer counts it under the old task.
                row.set("rutask", target.getLong("id"));
                save(row);
                deleteIfEmpty(task);
            }
            result.put(row.getLong("id"), new AssignHandlerVO(error == null, error));
        }
        return result;
    }

    /**
     * Starts each object's evaluation over: its process runs again, its tasks that were handled go
     * back to waiting, the scores of its indicator rows and its own score are cleared, and it is
     * evaluating at the evaluation node. Object id -> message for the objects that cannot be reset.
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject obj : queryEvalObjById(objIds).values()) {
            // An object without evaluation instance is refused; the result holds only refusals, so
            // an empty map means every found object was reset.
            DynamicObject proc = obj.getDynamicObject("evalflowins");
            if (proc == null) {
                result.put(obj.getLong("id"), ResManager.loadKDString("{0}（{1}）：没有评估流程实例，不支持重置。", "ActEvalObjManageApplicationService_5",
                        PROJECT, obj.getString("person.name"), obj.getString("person.number")));
                continue;
            }
            // The instance is set running whatever its status was, completed or terminated
            // included.
            proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
            save(proc);
            for (DynamicObject task : new HRBaseServiceHelper(EVAL_TASK).query("taskstatus", new QFilter[]{new QFilter("flowruproc", QCP.equals, proc.getLong("id"))})) {
                // Only tasks in RESET_TASK_STATUSES go back to waiting; expired, not active and
                // to-be-started tasks keep their status.
                if (RESET_TASK_STATUSES.contains(task.getString("taskstatus"))) {
                    task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                    save(task);
                }
            }
            // Scores are cleared on every indicator row of every task of the instance.
            clearScores(new QFilter("rutask.flowruproc", QCP.equals, proc.getLong("id")));
            obj.set("assessnode", PassNodeConstants.EVALUATE_PERF);
            obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
            obj.set("assessstaus", AssessStausEnum.ASSESSING.getStatus());
            // The object's own score is cleared with its node, node status and assessment status.
            obj.set("score", null);
            // The node index follows the node just set; the object is saved once after both.
            setNodeIndex(obj, PassNodeConstants.EVALUATE_PERF);
            save(obj);
        }
        return result;
    }

    /**
     * Returns the given indicators of each evaluated task to its evaluator: the task is waiting
     * again, with the reason, and those indicator rows lose their scores. Task id -> message for
     * the tasks that are not evaluated.
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject task : queryTaskByIds(new ArrayList<>(taskToIndicatorMap.keySet()))) {
            String taskStatus = task.getString("taskstatus");
            // Only a processed task can be returned; the message shows the status's display name
            // from the combo field.
            if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                result.put(task.getLong("id"), ResManager.loadKDString("{0}（{1}）：评估人“{2}”的评估任务状态为“{3}”，不支持驳回。", "ActEvalObjManageApplicationService_6",
                        PROJECT, task.getString("flowruproc.actevalobj.person.name"), task.getString("flowruproc.actevalobj.person.number"),
                        task.getString("handler.name"), EntityMetaDataUtils.getEntityComboFieldItemName(EVAL_TASK, "taskstatus", taskStatus)));
                continue;
            }
            // The task is reopened, then only the listed indicators of that task lose their
            // scores; its other rows keep theirs. Ids with no task get no message.
            reopen(task, reason);
            clearScores(new QFilter("rutask", QCP.equals, task.getLong("id")).and("indicator", QCP.in, taskToIndicatorMap.get(task.getLong("id"))));
        }
        return result;
    }

    /**
     * Returns the evaluated tasks to their evaluators (waiting again, with the reason), all or
     * none: code "1" when done, "0" when a task is not evaluated or its object is no longer
     * evaluating.
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        DynamicObject[] tasks = queryTaskByIds(taskIds);
        // Comparing lengths catches ids without a task; every task must then have an object, be
        // processed, and its object be evaluating. One failure changes nothing. Example: three ids
        // of which two are found gives "0".
        boolean canReturn = tasks.length == taskIds.size() && Arrays.stream(tasks).allMatch(task -> {
            DynamicObject obj = task.getDynamicObject("flowruproc.actevalobj");
            return obj != null && FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus")) && isEvaluating(obj);
        });
        if (canReturn) {
            // Unlike returnEvalPersonCross, no scores are cleared here.
            Arrays.stream(tasks).forEach(task -> reopen(task, reason));
        }
        return new FlowValidateResultBo(canReturn ? "1" : "0");
    }

    /** Whether the object is evaluating at the evaluation node. */
    private static boolean isEvaluating(DynamicObject obj) {
        // The enum is looked up from the node id and node status; any other pair counts as not
        // evaluating.
        return AssessNodeStatusEnum.EVALUATING == AssessNodeStatusEnum.getEnumByIdAndStatus(obj.getLong("assessnode.id"), obj.getString("nodestatus"));
    }

    /**
     * A single filter, id in the given ids, used for every load and delete by id here.
     */
    private static QFilter[] idIn(Collection<?> ids) {
        return new QFilter[]{new QFilter("id", QCP.in, ids)};
    }

    /**
     * The helper is made from the row's own entity name, so one method saves objects, processes,
     * nodes, roles and tasks alike.
     */
    private static void save(DynamicObject row) {
        new HRBaseServiceHelper(row.getDataEntityType().getName()).save(new DynamicObject[]{row});
    }

    /** The tasks with these ids, of whichever task entity. */
    private static Stream<DynamicObject> queryRuTasks(Collection<Long> taskIds) {
        // Every entity in TASK_ENTITIES is queried with all fields, so one id list may mix task
        // kinds; the stream holds the hits entity by entity.
        return Arrays.stream(FlowRuTaskEntityService.TASK_ENTITIES).flatMap(entity -> Arrays.stream(new HRBaseServiceHelper(entity).query("", idIn(taskIds))));
    }

    /** The evaluation tasks of the task's node that are not expired, the task among them. */
    private static Stream<DynamicObject> nodeTasks(DynamicObject task) {
        // Matches by node, not role, so tasks of every role in the node count; only handler is
        // loaded, and expired tasks are left out.
        return Arrays.stream(new HRBaseServiceHelper(EVAL_TASK).query("handler", new QFilter[]{
                new QFilter("flowrunode", QCP.equals, task.getLong("flowrunode.id")),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())}));
    }

    private static DynamicObject queryUser(String userId) {
        // An empty or null id gives null without a query; otherwise the user row by primary key,
        // null when none is found.
        return HRStringUtils.isEmpty(userId) ? null : new HRBaseServiceHelper("bos_user").queryOne(userId);
    }

    private static String noUserMessage(DynamicObject task) {
        return ResManager.loadKDString("{0}（{1}）：新评估人不存在。", "ActEvalObjManageApplicationService_7", PROJECT,
                task.getString("flowruproc.actevalobj.person.name"), task.getString("flowruproc.actevalobj.person.number"));
    }

    /** A new task (saved) of the handler in the same process, node and role as the given one, in that status. */
    private static DynamicObject newTask(String taskEntityName, DynamicObject task, long handlerId, String taskStatus) {
        // Process, node and role are copied from the given task, so the new task sits beside it in
        // the same place of the flow.
        DynamicObject newTask = new HRBaseServiceHelper(taskEntityName).generateEmptyDynamicObject();
        for (String field : new String[]{"flowruproc", "flowrunode", "flowrurole"}) {
            newTask.set(field, task.get(field));
        }
        newTask.set("handler", handlerId);
        newTask.set("taskstatus", taskStatus);
        // Saved here so its id is available to callers such as modifyEvalPersonCross, which points
        // rows at it.
        save(newTask);
        return newTask;
    }

    private static void deleteIfEmpty(DynamicObject task) {
        QFilter[] rowsOfTask = new QFilter[]{new QFilter("rutask", QCP.equals, task.getLong("id"))};
        // Only evaluation tasks are checked and deleted, the only kind with indicator rows.
        if (new HRBaseServiceHelper(TASK_ENTRY).query("id", rowsOfTask).length == 0) {
            new HRBaseServiceHelper(EVAL_TASK).deleteByFilter(idIn(Collections.singletonList(task.getLong("id"))));
        }
    }

    private static void reopen(DynamicObject task, String reason) {
        // Waiting again with the return reason, saved at once.
        task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
        task.set("returnreason", reason);
        save(task);
    }

    private static void clearScores(QFilter filter) {
        // All matching rows lose their score and are saved in one call; no match saves an empty
        // array.
        DynamicObject[] rows = new HRBaseServiceHelper(TASK_ENTRY).query("score", new QFilter[]{filter});
        Arrays.stream(rows).forEach(row -> row.set("score", null));
        new HRBaseServiceHelper(TASK_ENTRY).save(rows);
    }

    public DynamicObject[] queryByPkValues(Object[] pkValues) {
        return EVAL_OBJ_HELPER.query("id,person,activity,assessstaus,assessnode,nodestatus,nodeindex", idIn(Arrays.asList(pkValues)));
    }

    /**
     * 将考核方案的考核对象加入考核活动，作为未开始的评估对象
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjects) {
        // Each assessment object becomes a new evaluation object of the activity with its person,
        // performance file and group copied; it gets the joined status and no process instance.
        DynamicObject[] evaluationObjects = Arrays.stream(assessObjects).map(assessObject -> {
            DynamicObject evaluationObject = EVAL_OBJ_HELPER.generateEmptyDynamicObject();
            evaluationObject.set("activity", activity);
            evaluationObject.set("person", assessObject.get("person"));
            evaluationObject.set("perffile", assessObject.get("perfile"));
            evaluationObject.set("assgroup", assessObject.get("assgroup"));
            evaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            return evaluationObject;
        }).toArray(DynamicObject[]::new);
        // All new objects are saved in one batch.
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /**
     * 终止流程实例：实例记为已终止，其未处理完的任务（非已处理、已失效、已退回）记为已失效
     */
    public void endProcess(long flowRuProcId) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject process = procHelper.queryOne(flowRuProcId);
        // An unknown instance is ignored without error.
        if (process == null) {
            return;
        }
        // The instance is terminated first, then its open tasks are expired in every task entity,
        // so formulation, evaluation and interview tasks alike.
        process.set("procstatus", FlowRuProcStatusEnum.TERMINATED.getCode());
        save(process);
        FlowRuTaskEntityService.expireOpenTasks(Collections.singletonList(flowRuProcId), FlowRuTaskEntityService.TASK_ENTITIES);
    }

    /**
     * 保存退出考核的评估对象（状态、退出时间、节点信息已在对象上改好）
     */
    public void exitObject(DynamicObject[] evaluationObjects) {
        // Only saves; status, exit time and node fields are set by the caller.
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /**
     * 按流程角色设置处理人：角色原有的未激活任务删除，每个处理人生成一条未激活的任务（任务实体按角色所属流程），
     * 返回每个角色的设置结果；有处理人不是用户时各角色均不设置
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> ruRoleIds, List<Long> evaluatorIds) {
        List<AssignHandlerVO> result = new ArrayList<>(ruRoleIds.size());
        // Every evaluator is checked as a user before any role is touched; the first missing one
        // makes each role fail with that id, so no role gets handlers then.
        Long missingUser = evaluatorIds.stream().filter(userId -> queryUser(String.valueOf(userId)) == null).findFirst().orElse(null);
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query("id,flowruproc,flowrunode", idIn(ruRoleIds))) {
            if (missingUser != null) {
                result.add(new AssignHandlerVO(role.getLong("id"), false, ResManager.loadKDString("处理人“{0}”不存在。",
                        "ActEvalObjManageApplicationService_16", PROJECT, String.valueOf(missingUser))));
                continue;
            }
            // The task entity follows the object that holds the role's process.
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntityOfProc(role.getLong("flowruproc.id")));
            // Only not-active tasks of the role are removed; tasks already sent or handled stay,
            // and the new ones sit beside them.
            taskHelper.deleteByFilter(new QFilter[]{new QFilter("flowrurole", QCP.equals, role.getLong("id")),
                    new QFilter("taskstatus", QCP.equals, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())});
            // One not-active task per evaluator; an empty evaluator list leaves the role without
            // its not-active tasks and still reports success.
            DynamicObject[] tasks = evaluatorIds.stream().map(evaluatorId -> {
                DynamicObject task = taskHelper.generateEmptyDynamicObject();
                task.set("flowruproc", role.get("flowruproc"));
                task.set("flowrunode", role.get("flowrunode"));
                task.set("flowrurole", role);
                task.set("handler", evaluatorId);
                task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
                return task;
            }).toArray(DynamicObject[]::new);
            taskHelper.save(tasks);
            // Results follow the order the query gives the roles; role ids not found get no entry.
            result.add(new AssignHandlerVO(role.getLong("id"), true, null));
        }
        return result;
    }

    /**
     * 恢复默认汇总规则：真实计算规则取活动的汇总规则，清除手工/分组规则标识（修订来源 "2"，同取消分组），
     * 然后重新汇总计算。
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        // activity.mprule is loaded because it becomes the real rule.
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("id,activity.mprule,mprule,mprealrule,ismprmodify,mprsource", idIn(evalObjIds));
        for (DynamicObject evalObj : evalObjs) {
            // Manual rule set to 0, real rule taken from the activity, modified flag off and
            // source "2", as the method comment gives.
            evalObj.set("mprule", 0L);
            evalObj.set("mprealrule", evalObj.getLong("activity.mprule"));
            evalObj.set("ismprmodify", false);
            evalObj.set("mprsource", "2");
        }
        // Saved first; the recalculation then runs for the same ids with the RESET_RULE task type,
        // and its result is returned.
        EVAL_OBJ_HELPER.save(evalObjs);
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    /**
     * 协办人重复校验：该用户已是本考核活动中该条目某一业务（新增时为拆分前的各个业务，否则为本行业务）的协办人时，
     * 返回提示，否则返回空串。
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        // Id 0 marks a row not yet saved.
        long id = coorganizer.getLong("id");
        // A new row checks each piece of its business string, split on commas with empty pieces
        // dropped ("A,B," gives A and B); a saved row checks only its own thisbusiness.
        List<String> businesses = id == 0L ? Arrays.stream(String.valueOf(coorganizer.getString("business")).split(","))
                .filter(business -> !HRStringUtils.isEmpty(business)).collect(Collectors.toList())
                : Collections.singletonList(coorganizer.getString("thisbusiness"));
        // Another row (id not this one) of the same activity and user with a business in the list
        // counts as a duplicate.
        DynamicObject[] duplicates = new HRBaseServiceHelper(COORGANIZER).query("thisbusiness", new QFilter[]{
                new QFilter("activity", QCP.equals, coorganizer.getLong("activity.id")), new QFilter("user", QCP.equals, coorganizer.getLong("user.id")),
                new QFilter("thisbusiness", QCP.in, businesses), new QFilter("id", QCP.not_equals, id)});
        // The empty string means no duplicate.
        if (duplicates.length == 0) {
            return "";
        }
        // Display names of the duplicates' businesses, joined with "、" in query order.
        String businessNames = Arrays.stream(duplicates).map(row -> EntityMetaDataUtils.getEntityComboFieldItemName(COORGANIZER, "thisbusiness",
                row.getString("thisbusiness"))).collect(Collectors.joining("、"));
        return ResManager.loadKDString("“{0}”已是该考核活动“{1}”业务的协办人。", "ActEvalObjManageApplicationService_8", PROJECT,
                coorganizer.getString("user.name"), businessNames);
    }

    public void saveCoorganizer(DynamicObject[] coorganizers) {
        new HRBaseServiceHelper(COORGANIZER).save(coorganizers);
    }

    /**
     * 附件同步：将已保存协办人条目的附件（bos_attachment：entitynum、interid）复制给由它拆分出的其他业务条目
     * （同一活动、用户、业务串），替换其原有附件。
     */
    public void syncAttach(DynamicObject coorganizer) {
        // Attachments belong to a coorganizer row through entitynum (the entity) and interid (the
        // row id).
        HRBaseServiceHelper attachHelper = new HRBaseServiceHelper("bos_attachment");
        // All fields of the saved row's attachments are loaded, for cloning.
        DynamicObject[] attachments = attachHelper.query("", attachmentsOf(coorganizer.getLong("id")));
        // Split rows share activity, user and the exact business string; the source row itself is
        // left out.
        DynamicObject[] splitRows = new HRBaseServiceHelper(COORGANIZER).query("id", new QFilter[]{
                new QFilter("activity", QCP.equals, coorganizer.getLong("activity.id")), new QFilter("user", QCP.equals, coorganizer.getLong("user.id")),
                new QFilter("business", QCP.equals, coorganizer.getString("business")), new QFilter("id", QCP.not_equals, coorganizer.getLong("id"))});
        for (DynamicObject splitRow : splitRows) {
            // A split row's old attachments go first, so it ends with only copies of the source's;
            // a source without attachments leaves its split rows with none.
            attachHelper.deleteByFilter(attachmentsOf(splitRow.getLong("id")));
            for (DynamicObject attachment : attachments) {
                // A fresh clone per split row, so no two rows share one attachment object; interid
                // is repointed to the split row.
                DynamicObject copy = (DynamicObject) new CloneUtils(false, true).clone(attachment);
                copy.set("interid", splitRow.getLong("id"));
                attachHelper.save(new DynamicObject[]{copy});
            }
        }
    }

    /**
     * The coorganizer entity, also the entitynum value that marks its attachments.
     */
    private static final String COORGANIZER = "epa_coorganizer";

    private static QFilter[] attachmentsOf(long coorganizerId) {
        return new QFilter[]{new QFilter("entitynum", QCP.equals, COORGANIZER), new QFilter("interid", QCP.equals, coorganizerId)};
    }

    /** 按流程角色设置制定人，同设置处理人；所属流程已启动的角色不设置 */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> ruRoleIds, List<Long> formulatorIds) {
        // partitioningBy always yields both keys, even with empty lists, so get(true) and
        // get(false) never return null; true means the role's process is no longer not active.
        Map<Boolean, List<Long>> startedRoles = Arrays.stream(new HRBaseServiceHelper("pbs_flowrurole").query("flowruproc", idIn(ruRoleIds)))
                .collect(Collectors.partitioningBy(role -> !FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(role.getString("flowruproc.procstatus")),
                        Collectors.mapping(role -> role.getLong("id"), Collectors.toList())));
        // Only roles of not-started processes are set, so their tasks land in the entity
        // taskEntityOfProc picks.
        List<AssignHandlerVO> result = setEvaluatorByRoleRuId(startedRoles.get(false), formulatorIds);
        // Started roles are appended after, so the result lists the roles that were set first.
        startedRoles.get(true).forEach(roleId -> result.add(new AssignHandlerVO(roleId, false,
                ResManager.loadKDString("指标制定流程已启动，不支持设置处理人。", "ActEvalObjManageApplicationService_18", PROJECT))));
        return result;
    }

    /**
     * 流程启动后新增处理人：每个处理人在所选任务的角色下得到一条任务（所选任务未激活或待开始时同其状态，否则为待处理），
     * 已是该角色处理人的不再新增。按任务返回结果
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> taskEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerVO> result = new ArrayList<>(10);
        for (ExtendedDataEntity taskEntity : taskEntities) {
            DynamicObject task = taskEntity.getDataEntity();
            String taskEntityName = task.getDataEntityType().getName();
            // Every handler is tried on every selected task, one result per pair keyed by task id:
            // two tasks and three handlers give six entries.
            for (Long handlerId : handlerInfo.get("handlers")) {
                // Key _9 words the "already a handler" message for an addition.
                String error = handlerError(task, taskEntityName, handlerId, "ActEvalObjManageApplicationService_9");
                if (error == null) {
                    String status = task.getString("taskstatus");
                    // A not-active or to-be-started selected task passes its status on; any other,
                    // such as processing or processed, gives the new task waiting.
                    newTask(taskEntityName, task, handlerId, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(status)
                            || FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(status) ? status : FlowRuTaskStatusEnum.WAITING.getCode());
                }
                result.add(new AssignHandlerVO(task.getLong("id"), error == null, error));
            }
        }
        return result;
    }

    /** 流程启动后调整处理人：所选任务改由给出的（第一个）处理人处理，他已是该角色处理人时不调整。按任务返回结果 */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> taskEntities, Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerVO> result = new ArrayList<>(taskEntities.size());
        // Only the first handler is used; the list must hold at least one id, or get(0) throws.
        Long handlerId = handlerInfo.get("handlers").get(0);
        for (ExtendedDataEntity taskEntity : taskEntities) {
            DynamicObject task = taskEntity.getDataEntity();
            String taskEntityName = task.getDataEntityType().getName();
            // Key _10 words the "already a handler" message for an adjustment.
            String error = handlerError(task, taskEntityName, handlerId, "ActEvalObjManageApplicationService_10");
            if (error == null) {
                // The task is reloaded by id and saved with the new handler, so the passed-in
                // entity is left unchanged.
                DynamicObject storedTask = new HRBaseServiceHelper(taskEntityName).queryOne(task.getLong("id"));
                storedTask.set("handler", handlerId);
                save(storedTask);
            }
            result.add(new AssignHandlerVO(task.getLong("id"), error == null, error));
        }
        return result;
    }

    /**
     * 流程启动后删除处理人：删除所选任务（taskType：1 指标制定、3 面谈），角色仅剩这一条有效任务时不删除。按任务返回结果
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> taskEntities, String taskType) {
        // taskType picks the entity ("1" formulation, "3" interview); every selected task is
        // handled as of that entity.
        String taskEntityName = FlowRuTaskEntityService.getTaskEntity(taskType);
        List<AssignHandlerVO> result = new ArrayList<>(taskEntities.size());
        for (ExtendedDataEntity taskEntity : taskEntities) {
            DynamicObject task = taskEntity.getDataEntity();
            String error = null;
            // The count includes the task itself and leaves expired tasks out: at most one means
            // it is the role's last handler.
            if (roleTasks(taskEntityName, task).count() <= 1) {
                DynamicObject obj = businessObject(task);
                error = ResManager.loadKDString("{0}（{1}）：处理人“{2}”是当前角色唯一的处理人，不支持删除。", "ActEvalObjManageApplicationService_11",
                        PROJECT, obj.getString("person.name"), obj.getString("person.number"), task.getString("handler.name"));
            } else {
                // Only the task is deleted; it has no indicator rows to remove first.
                new HRBaseServiceHelper(taskEntityName).deleteByFilter(idIn(Collections.singletonList(task.getLong("id"))));
            }
            result.add(new AssignHandlerVO(task.getLong("id"), error == null, error));
        }
        return result;
    }

    /** 所选任务中同一角色有多条的：节点id -> 这些任务 */
    public Map<Long, List<DynamicObject>> validateTaskOfSameHandler(ExtendedDataEntity[] taskEntities) {
        Map<Long, List<DynamicObject>> roleTasks = Arrays.stream(taskEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(task -> task.getLong("flowrurole.id")));
        // Roles with one selected task drop out; the rest are regrouped by node. Example: A and B
        // of role R1 in node N1, C of role R2 gives {N1: [A, B]}.
        return roleTasks.values().stream().filter(tasks -> tasks.size() > 1).flatMap(List::stream)
                .collect(Collectors.groupingBy(task -> task.getLong("flowrunode.id")));
    }

    /** 待制定对象：指标制定流程是否已启动、是否经统一派发（指标制定批量启动任务）启动。按对象id */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        // Ids of objects that have a batch task of the indicator-start type.
        List<Long> dispatched = Arrays.stream(new HRBaseServiceHelper("pbs_batchflowtask").query("bizid", new QFilter[]{
                new QFilter("bizid", QCP.in, objIds), new QFilter("tasktype", QCP.equals, TaskTypeEnum.INDICATOR_START.getValue())}))
                .map(batchTask -> batchTask.getLong("bizid")).collect(Collectors.toList());
        // Started means a formulation instance exists and is not inactive; the second flag is
        // membership in the batch list. Ids without an object have no key.
        return Arrays.stream(EVAL_OBJ_HELPER.query("formulateflowins", idIn(objIds))).collect(Collectors.toMap(obj -> obj.getLong("id"),
                obj -> new ToBeFormulateActRecordBO(obj.getDynamicObject("formulateflowins") != null
                        && !FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(obj.getString("formulateflowins.procstatus")),
                        dispatched.contains(obj.getLong("id")))));
    }

    /** 重置指标制定流程：见 resetProcesses */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        return resetProcesses(EVAL_OBJ_HELPER, "formulateflow", "formulateflowins", actEvalObjIdMap);
    }

    /**
     * 重置指标制定后：对象挂到新的流程实例，回到“指标制定-待制定”；从“已制定”列表重置时，
     * 其后已建的评估流程实例一并终止
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean isFormulatingForm) {
        // Objects are loaded with the evaluation instance, activity and node fields set below.
        for (DynamicObject obj : setNewProcesses(EVAL_OBJ_HELPER, "formulateflowins",
                "evalflowins,activity,assessnode,nodestatus,nodeindex", ruProcIdMap)) {
            // Only a reset from the formulated list ends and detaches an existing evaluation
            // instance.
            if (!isFormulatingForm && obj.getDynamicObject("evalflowins") != null) {
                endProcess(obj.getLong("evalflowins.id"));
                obj.set("evalflowins", null);
            }
            // Back at indicator setting, waiting to be formulated.
            obj.set("assessnode", PassNodeConstants.SET_INDICATOR);
            obj.set("nodestatus", AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
            // The node index follows the node just set; each object is saved on its own.
            setNodeIndex(obj, PassNodeConstants.SET_INDICATOR);
            save(obj);
        }
    }

    /** 重置面谈流程：见 resetProcesses（面谈对象 epa_interviewobj） */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> interviewObjIdMap) {
        return resetProcesses(new HRBaseServiceHelper(INTERVIEW_OBJ), "interflow", "interflowins", interviewObjIdMap);
    }

    /** 重置面谈流程后：面谈对象挂到新的流程实例，回到待面谈 */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        for (DynamicObject obj : setNewProcesses(new HRBaseServiceHelper(INTERVIEW_OBJ), "interflowins", "interstatus", ruProcIdMap)) {
            // The interview object is back to joined, on its new instance.
            obj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            save(obj);
        }
    }

    /**
     * Interview object entity, holding interflowins and interstatus.
     */
    private static final String INTERVIEW_OBJ = "epa_interviewobj";

    /**
     * Ends the current process instance of each object (objects with none are refused: object id ->
     * message). The objects under TRUE have a workflow version of their own (flowField): each gets a new,
     * not started instance of it with the nodes and roles of the old one. Object id -> new
     * instance id, 0 for the objects under FALSE.
     */
    private FlowValidateResultBo resetProcesses(HRBaseServiceHelper objHelper, String flowField, String insField, Map<Boolean, List<Long>> objIdMap) {
        Map<Long, String> validateMap = new HashMap<>(16);
        Map<Long, Long> ruProcIdMap = new HashMap<>(16);
        // Objects under TRUE get a copied process; those under FALSE are only ended and mapped to
        // 0.
        objIdMap.forEach((preCreated, objIds) -> {
            for (DynamicObject obj : objHelper.query(insField + "," + flowField + ",person", idIn(objIds))) {
                DynamicObject oldProc = obj.getDynamicObject(insField);
                if (oldProc == null) {
                    validateMap.put(obj.getLong("id"), ResManager.loadKDString("{0}（{1}）：没有流程实例，不支持重置流程。",
                            "ActEvalObjManageApplicationService_12", PROJECT, obj.getString("person.name"), obj.getString("person.number")));
                    continue;
                }
                // The old instance is ended before copying; endProcess removes no nodes or roles,
                // so copyProcess can still read them.
                endProcess(oldProc.getLong("id"));
                ruProcIdMap.put(obj.getLong("id"), preCreated ? copyProcess(oldProc, obj, flowField) : 0L);
            }
        });
        // "1" only when no object was refused; refused objects are absent from the id map.
        return new FlowValidateResultBo(validateMap.isEmpty() ? "1" : "0", validateMap, ruProcIdMap);
    }

    /**
     * A new, not started instance for the object on the workflow version in its flowField (pre-created
     * as EvalObjUtils does, with the version's workflow type), with copies of the old instance's nodes
     * and roles; its id.
     */
    private static long copyProcess(DynamicObject oldProc, DynamicObject obj, String flowField) {
        // The new instance is made on the object's workflow version and type from flowField; the
        // returned map gives its id under the object's id.
        long procId = EvalObjUtils.preCreateProcessInstanceNoTx(new DynamicObject[]{obj}, obj.getLong(flowField + ".id"),
                obj.getString(flowField + ".workflowtype"), new HashMap<>(1)).get(obj.getLong("id"));
        QFilter[] ofOldProc = new QFilter[]{new QFilter("flowruproc", QCP.equals, oldProc.getLong("id"))};
        Map<Long, Long> nodeIds = new HashMap<>(16);
        // Each node is loaded with all fields, its id reset to 0 and pointed at the new instance;
        // the id read back after saving is recorded as the copy's.
        for (DynamicObject node : new HRBaseServiceHelper("pbs_flowrunode").query("", ofOldProc)) {
            long oldNodeId = node.getLong("id");
            node.set("id", 0L);
            node.set("flowruproc", procId);
            save(node);
            // Old node id -> copied node id, used to repoint the roles.
            nodeIds.put(oldNodeId, node.getLong("id"));
        }
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query("", ofOldProc)) {
            role.set("id", 0L);
            role.set("flowruproc", procId);
            // Each copied role points at the copied node, and its role status is cleared.
            role.set("flowrunode", nodeIds.get(role.getLong("flowrunode.id")));
            role.set("rolestatus", null);
            save(role);
        }
        return procId;
    }

    /** Puts each object on its new process instance (none for 0); the objects (with the other fields asked for), not yet saved. */
    private static DynamicObject[] setNewProcesses(HRBaseServiceHelper objHelper, String insField, String otherFields,
            Map<Long, Long> ruProcIdMap) {
        DynamicObject[] objs = objHelper.query(insField + "," + otherFields, idIn(ruProcIdMap.keySet()));
        for (DynamicObject obj : objs) {
            // A 0 detaches the object: {7: 0} leaves object 7 with no instance.
            long procId = ruProcIdMap.get(obj.getLong("id"));
            obj.set(insField, procId == 0L ? null : procId);
        }
        // Not saved; callers set more fields and save each object.
        return objs;
    }

    /** The kind of task entity of a process: that of the object whose formulation or interview instance it is, else evaluation. */
    private static String taskEntityOfProc(long procId) {
        // A formulation instance is checked first, then an interview one; any other instance
        // counts as evaluation.
        if (EVAL_OBJ_HELPER.query("id", new QFilter[]{new QFilter("formulateflowins", QCP.equals, procId)}).length > 0) {
            return FlowRuTaskEntityService.getTaskEntity("1");
        }
        boolean interview = new HRBaseServiceHelper(INTERVIEW_OBJ).query("id", new QFilter[]{new QFilter("interflowins", QCP.equals, procId)}).length > 0;
        return interview ? FlowRuTaskEntityService.getTaskEntity("3") : EVAL_TASK;
    }

    /** The business object of the task's process: the interview object of an interview task, else the evaluation object. */
    private static DynamicObject businessObject(DynamicObject task) {
        // Both kinds look the object up by flowruproc.actevalobj, only the entity differs.
        String objEntity = FlowRuTaskEntityService.getTaskEntity("3").equals(task.getDataEntityType().getName()) ? INTERVIEW_OBJ : "epa_actevalobj";
        return new HRBaseServiceHelper(objEntity).queryOne(task.getLong("flowruproc.actevalobj"));
    }

    /** The tasks of the task's role that are not expired, the task among them. */
    private static Stream<DynamicObject> roleTasks(String taskEntityName, DynamicObject task) {
        // Unexpired tasks of the same role, this task among them; only handler is loaded.
        return Arrays.stream(new HRBaseServiceHelper(taskEntityName).query("handler", new QFilter[]{
                new QFilter("flowrurole", QCP.equals, task.getLong("flowrurole.id")),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())}));
    }

    /** Why the user cannot handle a task of the task's role: he does not exist, or he already handles one (messageKey). */
    private static String handlerError(DynamicObject task, String taskEntityName, Long handlerId, String messageKey) {
        DynamicObject user = queryUser(String.valueOf(handlerId));
        // Null only when the user exists and handles no unexpired task of the role.
        if (user != null && roleTasks(taskEntityName, task).noneMatch(other -> other.getLong("handler.id") == handlerId)) {
            return null;
        }
        DynamicObject obj = businessObject(task);
        return user == null ? ResManager.loadKDString("{0}（{1}）：处理人不存在。", "ActEvalObjManageApplicationService_13", PROJECT,
                obj.getString("person.name"), obj.getString("person.number"))
                : ResManager.loadKDString("{0}（{1}）：“{2}”已是该角色的处理人。", messageKey, PROJECT,
                obj.getString("person.name"), obj.getString("person.number"), user.getString("name"));
    }

    /** Adds the users to the task's cooperators (after removing the old ones when replace); user id -> why one was not added. */
    private static Map<Long, String> addCooperators(DynamicObject task, List<Long> userIds, boolean replace) {
        DynamicObjectCollection cooperators = task.getDynamicObjectCollection("cooperator");
        // Replace clears first, so an adjustment with an empty list leaves no cooperators.
        if (replace) {
            cooperators.clear();
        }
        Map<Long, String> errors = new HashMap<>(4);
        for (Long userId : userIds) {
            // Checked against the list as it grows, so a user listed twice is refused the second
            // time: [8, 8] adds 8 once.
            if (cooperators.stream().anyMatch(row -> row.getLong("fbasedataid.id") == userId)) {
                errors.put(userId, ResManager.loadKDString("已是该任务的协办人。", "ActEvalObjManageApplicationService_14", PROJECT));
            } else if (queryUser(String.valueOf(userId)) == null) {
                errors.put(userId, ResManager.loadKDString("用户不存在。", "ActEvalObjManageApplicationService_15", PROJECT));
            } else {
                // A new collection row referring to the user by fbasedataid.
                cooperators.addNew().set("fbasedataid", userId);
            }
        }
        return errors;
    }

    /** The object's node index: the place of the node in its activity's time plan. */
    private static void setNodeIndex(DynamicObject obj, long nodeId) {
        DynamicObject activity = obj.getDynamicObject("activity");
        // No activity gives an empty plan, and nodeindex keeps its old value.
        List<DynamicObject> plan = activity == null ? Collections.emptyList() : activity.getDynamicObjectCollection("timeplanentry");
        // The index is 1-based; the loop does not stop, so the last matching row wins, and no
        // match leaves nodeindex as it was.
        for (int i = 0; i < plan.size(); i++) {
            if (plan.get(i).getLong("activity.id") == nodeId) {
                obj.set("nodeindex", i + 1);
            }
        }
    }
}
