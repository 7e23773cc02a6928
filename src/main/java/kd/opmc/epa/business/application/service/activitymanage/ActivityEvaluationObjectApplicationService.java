/*
 * Application service of the evaluation objects of activities: the objects of one activity, the
 * performance files that already take part in an activity of a given period, and the objects'
 * indicator weight totals and scores recalculated from their indicator rows.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;

/**
 * @Description: 考核活动评估对象应用服务
 **/
public class ActivityEvaluationObjectApplicationService {
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return EVAL_OBJ_HELPER.query("id,perffile", new QFilter[]{new QFilter("activity", QCP.equals, activityId)});
    }

    /**
     * 这些绩效档案已在该考核期间的哪个考核活动中参与考核（已退出的不算）：绩效档案id -> 考核活动
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String period, List<Long> perffileIds) {
        DynamicObject[] evaluationObjects = EVAL_OBJ_HELPER.query("perffile,activity", new QFilter[]{
                new QFilter("perffile", QCP.in, perffileIds), new QFilter("activity.period", QCP.equals, period),
                new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        Map<Long, DynamicObject> activityMap = new HashMap<>(evaluationObjects.length);
        for (DynamicObject evaluationObject : evaluationObjects) {
            activityMap.put(evaluationObject.getLong("perffile.id"), evaluationObject.getDynamicObject("activity"));
        }
        return activityMap;
    }

    /**
     * 重算评估对象的指标权重合计（totalweight：各指标权重之和）与指标得分；没有指标行的对象不变
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIds) {
        DynamicObject[] rows = new HRBaseServiceHelper("epa_evaltaskentry").query("indicator,weight,rutask",
                new QFilter[]{new QFilter("rutask.flowruproc.actevalobj", QCP.in, evalObjIds)});
        Map<Long, Map<Long, BigDecimal>> objIndicatorWeights = new HashMap<>(16);
        for (DynamicObject row : rows) {
            objIndicatorWeights.computeIfAbsent(row.getLong("rutask.flowruproc.actevalobj"), objId -> new HashMap<>(16))
                    .put(row.getLong("indicator.id"), row.getBigDecimal("weight"));
        }
        if (objIndicatorWeights.isEmpty()) {
            return;
        }
        List<Long> objIds = new ArrayList<>(objIndicatorWeights.keySet());
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("id,totalweight", new QFilter[]{new QFilter("id", QCP.in, objIds)});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("totalweight", objIndicatorWeights.get(evalObj.getLong("id")).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        EVAL_OBJ_HELPER.save(evalObjs);
        new EvalResultCalcDomainService().refreshScoreOnImportInd(objIds);
    }
}
