/*
 * Application service of the evaluation objects of activities: the objects of one activity, and
 * the performance files that already take part in an activity of a given period. On submit of the
 * indicator assignment it checks each object's indicators: those of its normal-indicator area
 * (the areaentry row of that area registration, whose areains is the area instance epa_areains with
 * its indicator rows indicatorentry: indicator, weight in percent, score) must weigh 100% in all,
 * and their scores must lie within the form's score system; it saves the objects and records the
 * node status they reached (epa_actobjrecord). It also recalculates
 * the objects' scores from the weights and scores of those indicator rows.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.AssessRuleConstants;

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

    private static final String PROJECT = "opmc-epa-business";

    public void save(DynamicObject[] evaluationObjects) {
        EVAL_OBJ_HELPER.save(evaluationObjects);
    }

    /** Records, for each object, the node and status it has reached, at its modify time and by its modifier. */
    public void updateActivityRecordInfo(DynamicObject[] evaluationObjects) {
        ActivityObjRecordEntityService recordService = new ActivityObjRecordEntityService();
        DynamicObject[] records = new DynamicObject[evaluationObjects.length];
        for (int i = 0; i < evaluationObjects.length; i++) {
            DynamicObject evaluationObject = evaluationObjects[i];
            DynamicObject record = recordService.generateEmptyDynamicObject();
            record.set("actevalobj", evaluationObject.getLong("id"));
            record.set("activity", evaluationObject.getLong("activity.id"));
            record.set("assessnode", evaluationObject.getLong("assessnode.id"));
            record.set("nodestatus", evaluationObject.getString("nodestatus"));
            record.set("nodeindex", evaluationObject.getInt("nodeindex"));
            record.set("endtime", evaluationObject.get("modifytime"));
            record.set("creator", evaluationObject.getLong("modifier"));
            record.set("createtime", evaluationObject.get("modifytime"));
            records[i] = record;
        }
        recordService.save(records);
    }

    /** The assessment form, which holds the score system (scoresystem). */
    public DynamicObject queryScoreSystemByForm(Long formId) {
        return new AssessRuleApplicationService().queryScoreSystem(formId);
    }

    /** Object id -> the area instance of its normal-indicator area, for the objects that have one. */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evaluationObjects) {
        HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper("epa_areains");
        Map<Long, DynamicObject> result = new HashMap<>(16);
        evaluationObjects.forEach(obj -> normalArea(obj).map(area -> instanceHelper.queryOne(area.getLong("areains.id")))
                .ifPresent(instance -> result.put(obj.getLong("id"), instance)));
        return result;
    }

    /** Object id -> the area configuration (epa_normalconf) of its normal-indicator area. */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjects) {
        Map<Long, Long> result = new HashMap<>(16);
        evaluationObjects.forEach(obj -> normalArea(obj).ifPresent(area -> result.put(obj.getLong("id"), area.getLong("areaconf"))));
        return result;
    }

    /**
     * The reasons why the object's indicators cannot be submitted: it is of another activity than
     * the batch, it has no indicators, their weights do not add up to 100%, or a score lies outside
     * the score system.
     */
    public List<String> validateEvalObj(DynamicObject evaluationObject, DynamicObject scoreSystem, DynamicObject activity,
            Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        long objId = evaluationObject.getLong("id");
        String who = evaluationObject.getString("person.name") + "（" + evaluationObject.getString("person.number") + "）";
        List<String> messages = new ArrayList<>();
        if (evaluationObject.getLong("activity.id") != activity.getLong("id")) {
            messages.add(ResManager.loadKDString("{0}：不属于考核活动“{1}”，请按考核活动分别提交。", "ActivityEvaluationObjectApplicationService_0",
                    PROJECT, who, activity.getString("name")));
        }
        DynamicObject instance = areaInstanceMap.get(objId);
        if (instance == null || instance.getDynamicObjectCollection("indicatorentry").isEmpty()) {
            messages.add(ResManager.loadKDString("{0}：尚未下发指标。", "ActivityEvaluationObjectApplicationService_1", PROJECT, who));
            return messages;
        }
        DynamicObjectCollection rows = instance.getDynamicObjectCollection("indicatorentry");
        BigDecimal weight = rows.stream().map(row -> row.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal min = scoreSystem.getBigDecimal("minscore");
        BigDecimal max = scoreSystem.getBigDecimal("maxscore");
        List<DynamicObject> outOfRange = rows.stream().filter(row -> row.get("score") != null
                && (row.getBigDecimal("score").compareTo(min) < 0 || row.getBigDecimal("score").compareTo(max) > 0)).collect(Collectors.toList());
        boolean weightWrong = weight.compareTo(BigDecimal.valueOf(100)) != 0;
        if (!weightWrong && outOfRange.isEmpty()) {
            return messages;
        }
        // The area's name is only read for the messages below.
        DynamicObject[] confs = new AssessRuleApplicationService().queryNormalConfigByIds(Collections.singleton(areaConfMap.get(objId)));
        String areaName = confs.length == 0 ? "" : confs[0].getString("areacustname");
        if (weightWrong) {
            messages.add(ResManager.loadKDString("{0}：区域“{1}”的指标权重之和为{2}%，应为100%。", "ActivityEvaluationObjectApplicationService_2",
                    PROJECT, who, areaName, weight.stripTrailingZeros().toPlainString()));
        }
        for (DynamicObject row : outOfRange) {
            messages.add(ResManager.loadKDString("{0}：区域“{1}”的指标“{2}”分值{3}超出评分分制“{4}”的范围（{5}～{6}）。", "ActivityEvaluationObjectApplicationService_3",
                    PROJECT, who, areaName, row.getString("indicator.name"), row.getString("score"), scoreSystem.getString("name"),
                    min.toPlainString(), max.toPlainString()));
        }
        return messages;
    }

    /** The object's area row of the normal-indicator area registration. */
    private static Optional<DynamicObject> normalArea(DynamicObject evaluationObject) {
        return evaluationObject.getDynamicObjectCollection("areaentry").stream()
                .filter(area -> AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == area.getLong("areareg.id")).findFirst();
    }

    /**
     * 按目标制定的指标行（常规指标区域实例 indicatorentry 的权重与分值）重算评估对象的指标得分：
     * 各指标分值乘以权重（%）之和；没有指标行的对象不变
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIds) {
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("id,score,areaentry", new QFilter[]{new QFilter("id", QCP.in, evalObjIds)});
        Map<Long, DynamicObject> instances = queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        List<DynamicObject> updated = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject instance = instances.get(evalObj.getLong("id"));
            if (instance == null || instance.getDynamicObjectCollection("indicatorentry").isEmpty()) {
                continue;
            }
            BigDecimal score = instance.getDynamicObjectCollection("indicatorentry").stream().filter(row -> row.get("score") != null)
                    .map(row -> row.getBigDecimal("score").multiply(row.getBigDecimal("weight")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            evalObj.set("score", score);
            updated.add(evalObj);
        }
        EVAL_OBJ_HELPER.save(updated.toArray(new DynamicObject[0]));
    }
}
