/*
 * Domain service of an activity's evaluation objects: saves them, and reads the performance
 * workflow task that an evaluation object's page works on.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核活动评估对象领域服务
 */
public class ActivityEvaluationObjectDomainService {
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public void saveEvaluationObject(DynamicObject[] evaluationObjects) {
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /** The formulation task (epa_formulateflowrutask) with that id; an empty task (no status) when there is none, as for id 0. */
    public DynamicObject getTask(long taskId) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("epa_formulateflowrutask");
        DynamicObject task = taskHelper.queryOne(taskId);
        return task == null ? taskHelper.generateEmptyDynamicObject() : task;
    }
}
