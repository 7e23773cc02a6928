/*
 * Application service that manages the evaluation objects of an activity (epa_actevalobj): adds
 * scheme assessment objects to an activity, exits objects and ends their workflow processes, and
 * sets the evaluators of the run-time roles of their evaluation process, and resets objects to the
 * activity's default summary rule.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description: 考核活动评估对象管理应用服务
 **/
public class ActEvalObjManageApplicationService {
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    /** 流程实例状态（pbs_flowruproc.procstatus）：已终止 */
    private static final String PROC_TERMINATED = "40";
    private static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask"};

    public DynamicObject[] queryByPkValues(Object[] pkValues) {
        return EVAL_OBJ_HELPER.query("id,person,activity,assessstaus,assessnode,nodestatus,nodeindex",
                new QFilter[]{new QFilter("id", QCP.in, pkValues)});
    }

    /**
     * 将考核方案的考核对象加入考核活动，作为未开始的评估对象
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjects) {
        DynamicObject[] evaluationObjects = Arrays.stream(assessObjects).map(assessObject -> {
            DynamicObject evaluationObject = EVAL_OBJ_HELPER.generateEmptyDynamicObject();
            evaluationObject.set("activity", activity);
            evaluationObject.set("person", assessObject.get("person"));
            evaluationObject.set("perffile", assessObject.get("perfile"));
            evaluationObject.set("assgroup", assessObject.get("assgroup"));
            evaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            return evaluationObject;
        }).toArray(DynamicObject[]::new);
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /**
     * 终止流程实例：实例记为已终止，其未处理完的任务（非已处理、已失效、已退回）记为已失效
     */
    public void endProcess(long flowRuProcId) {
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject process = procHelper.queryOne(flowRuProcId);
        if (process == null) {
            return;
        }
        process.set("procstatus", PROC_TERMINATED);
        procHelper.save(new DynamicObject[]{process});
        List<String> closedStatus = Arrays.asList(FlowRuTaskStatusEnum.PROCESSED.getCode(),
                FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode());
        for (String taskEntity : TASK_ENTITIES) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(taskEntity);
            DynamicObject[] tasks = taskHelper.query("id,taskstatus", new QFilter[]{
                    new QFilter("flowruproc", QCP.equals, flowRuProcId), new QFilter("taskstatus", "not in", closedStatus)});
            Arrays.stream(tasks).forEach(task -> task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode()));
            taskHelper.save(tasks);
        }
    }

    /**
     * 保存退出考核的评估对象（状态、退出时间、节点信息已在对象上改好）
     */
    public void exitObject(DynamicObject[] evaluationObjects) {
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /**
     * 流程角色id -> 其流程实例所属的评估对象id
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        DynamicObject[] roles = new HRBaseServiceHelper("pbs_flowrurole").query("id,flowruproc.actevalobj",
                new QFilter[]{new QFilter("id", QCP.in, ruRoleIds)});
        Map<Object, Long> evalObjMap = new HashMap<>(roles.length);
        for (DynamicObject role : roles) {
            evalObjMap.put(role.getPkValue(), role.getLong("flowruproc.actevalobj.id"));
        }
        return evalObjMap;
    }

    /**
     * 按流程角色设置评价人：角色原有的未激活任务删除，每个评价人生成一条未激活的评估任务
     */
    public void setEvaluatorByRoleRuId(List<Long> ruRoleIds, List<Long> evaluatorIds) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("epa_evalflowrutask");
        taskHelper.deleteByFilter(new QFilter[]{new QFilter("flowrurole", QCP.in, ruRoleIds),
                new QFilter("taskstatus", QCP.equals, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())});
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query("id,flowruproc,flowrunode",
                new QFilter[]{new QFilter("id", QCP.in, ruRoleIds)})) {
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
        }
    }

    /**
     * 恢复默认汇总规则：真实计算规则取活动的汇总规则，清除手工/分组规则标识（修订来源 "2"，同取消分组），
     * 然后重新汇总计算。
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> evalObjIds) {
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("id,activity.mprule,mprule,mprealrule,ismprmodify,mprsource",
                new QFilter[]{new QFilter("id", QCP.in, evalObjIds)});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("mprule", 0L);
            evalObj.set("mprealrule", evalObj.getLong("activity.mprule"));
            evalObj.set("ismprmodify", false);
            evalObj.set("mprsource", "2");
        }
        EVAL_OBJ_HELPER.save(evalObjs);
        return new PerfSumCalDomainService().batchCalPerfSumData(evalObjIds, PerfSumTaskTypeEnum.RESET_RULE);
    }
}
