/*
 * Domain service of an activity's evaluation objects (epa_actevalobj): saves and queries them,
 * reads the performance workflow task that an evaluation object's page works on, reads the
 * child workflows of an activity's performance workflow (flowentry: passnode, flowid, flowvid,
 * isdefaultflow) and, after the workflow changed, brings the objects in step with it: completed
 * objects whose completion node is no longer the last shown working node go back into
 * assessment, objects without an evaluation process get one on the default evaluation flow with
 * the assessment form, and summary scores of objects in evaluation (at the evaluation node) are
 * cleared.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;

/**
 * @description: 考核活动评估对象领域服务
 */
public class ActivityEvaluationObjectDomainService {
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final ActivityObjRecordEntityService RECORD_SERVICE = new ActivityObjRecordEntityService();

    public void saveEvaluationObject(DynamicObject[] evaluationObjects) {
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /** The formulation task (epa_formulateflowrutask) with that id; an empty task (no status) when there is none, as for id 0. */
    public DynamicObject getTask(long taskId) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("epa_formulateflowrutask");
        DynamicObject task = taskHelper.queryOne(taskId);
        return task == null ? taskHelper.generateEmptyDynamicObject() : task;
    }

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter filter) {
        return EVAL_OBJ_HELPER.query("", new QFilter[]{filter});
    }

    /** The child workflow rows of the activity's performance workflow; none when it has no workflow. */
    public DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject activity) {
        DynamicObjectCollection flowEntry = activity == null ? null : activity.getDynamicObjectCollection("perfworkflow.flowentry");
        return flowEntry == null ? new DynamicObjectCollection() : flowEntry;
    }

    /** Workflow type ("1" formulation, "2" evaluation) -> flowid of the default child workflow of its node. */
    public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        Map<String, Long> defaultWorkFlow = new HashMap<>(4);
        for (DynamicObject flowEntry : flowEntryColl) {
            for (AssessNodeWorkFlowTypeEnum type : AssessNodeWorkFlowTypeEnum.values()) {
                if (flowEntry.getBoolean("isdefaultflow") && type.getNodeId() == flowEntry.getLong("passnode")) {
                    defaultWorkFlow.put(type.getWorkflowType(), flowEntry.getLong("flowid"));
                }
            }
        }
        return defaultWorkFlow;
    }

    /**
     * Completed objects whose completion node (the node of their latest activity record; completion
     * clears the object's own node) is no longer the last shown node of the activity's workflow (before
     * "assessment completed") go back into assessment.
     */
    public void backCompletedEvalObjStatus(long activityId) {
        DynamicObject activity = new AssessActivityEntityService().loadSingle(activityId);
        List<Long> shownNodes = activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .filter(node -> node.getBoolean("isshow")).map(node -> node.getLong("node.id"))
                .filter(node -> node != PassNodeConstants.EVALUATION_COMPLETED).collect(Collectors.toList());
        if (shownNodes.isEmpty()) {
            return;
        }
        long lastNode = shownNodes.get(shownNodes.size() - 1);
        DynamicObject[] objects = Arrays.stream(queryEvaluationObjectByFilter(new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.equals, AssessStausEnum.COMPLETED.getStatus())))
                .filter(obj -> RECORD_SERVICE.queryLastestRecord("assessnode", obj.getLong("id")).getLong("assessnode.id") != lastNode)
                .toArray(DynamicObject[]::new);
        Arrays.stream(objects).forEach(obj -> obj.set("assessstaus", AssessStausEnum.ASSESSING.getStatus()));
        EVAL_OBJ_HELPER.save(objects);
    }

    /**
     * Objects of the activity in assessment that have no evaluation process get one on the version
     * of the activity's default evaluation workflow, and the assessment form.
     */
    public void preCreateProcessAndForm(long activityId, String assessFormId) {
        DynamicObject activity = new AssessActivityEntityService().loadSingle(activityId);
        long evalFlowVid = getPerfWorkFlowEntryColl(activity).stream().filter(entry -> entry.getBoolean("isdefaultflow")
                && entry.getLong("passnode") == PassNodeConstants.EVALUATE_PERF).mapToLong(entry -> entry.getLong("flowvid"))
                .findFirst().orElse(0L);
        DynamicObject[] objects = queryEvaluationObjectByFilter(new QFilter("activity", QCP.equals, activityId)
                .and("assessstaus", QCP.in, Arrays.asList(AssessStausEnum.JOINED.getStatus(), AssessStausEnum.ASSESSING.getStatus()))
                .and("evalflowins", QCP.equals, 0L));
        if (evalFlowVid == 0L || objects.length == 0) {
            return;
        }
        Map<Long, Long> procIds = EvalObjUtils.preCreateProcessInstanceNoTx(objects, evalFlowVid,
                AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType(), new HashMap<>());
        for (DynamicObject obj : objects) {
            obj.set("evalflow", evalFlowVid);
            obj.set("evalflowins", procIds.get(obj.getLong("id")));
            obj.set("assessform", Long.parseLong(assessFormId));
        }
        EVAL_OBJ_HELPER.save(objects);
    }

    /** When the workflow changed, the summary scores of the objects in evaluation are cleared. */
    public void clearPerfSumData(long activityId, Boolean haveChange) {
        if (!Boolean.TRUE.equals(haveChange)) {
            return;
        }
        DynamicObject[] objects = queryEvaluationObjectByFilter(new QFilter("activity", QCP.equals, activityId)
                .and("assessnode", QCP.equals, PassNodeConstants.EVALUATE_PERF));
        Arrays.stream(objects).forEach(obj -> obj.set("mpscore", null));
        EVAL_OBJ_HELPER.save(objects);
    }
}
