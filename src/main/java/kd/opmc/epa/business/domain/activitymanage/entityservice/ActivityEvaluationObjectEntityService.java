/*
 * Entity service of the evaluation objects of an activity (epa_actevalobj).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核活动评估对象实体服务
 **/
public class ActivityEvaluationObjectEntityService {
    /**
     * One helper over epa_actevalobj serves both the queries and the save.
     */
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    /**
     * The caller chooses the fields. The result holds the objects whose id is in the list, and ids
     * with no row are left out.
     */
    public DynamicObject[] queryActivityEvaluationObjectById(String selectProperties, List<Long> ids) {
        return EVAL_OBJ_HELPER.query(selectProperties, new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        // A fixed field set: id, performance file (perffile) and resperson.
        return queryActivityEvaluationObjectById("id,perffile,resperson", ids);
    }

    /**
     * Writes the given evaluation objects with the shared helper.
     */
    public void save(DynamicObject[] evaluationObjects) {
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }
}
