/*
 * Calculates evaluation results. An evaluation object's score is worked out from the indicator
 * scores stored on the task rows of its current evaluation process, evalflowins (epa_evaltaskentry:
 * indicator, weight in percent, score): per indicator the average of the scores given, times its
 * weight, summed.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 评估结果计算
 */
public class EvalResultCalcDomainService {

    /** Recalculates and stores the score of each object from its stored indicator scores. */
    public void refreshScoreOnImportInd(List<Long> objIds) {
        HRBaseServiceHelper objHelper = new HRBaseServiceHelper("epa_actevalobj");
        DynamicObject[] objs = objHelper.query("id,score,evalflowins", new QFilter[]{new QFilter("id", QCP.in, objIds)});
        List<Long> procIds = Arrays.stream(objs).map(obj -> obj.getLong("evalflowins.id")).collect(Collectors.toList());
        DynamicObject[] entries = new HRBaseServiceHelper("epa_evaltaskentry").query("indicator,weight,score,rutask",
                new QFilter[]{new QFilter("rutask.flowruproc", QCP.in, procIds)});
        Map<Long, Map<Long, List<DynamicObject>>> scoredRows = Arrays.stream(entries).filter(row -> row.get("score") != null)
                .collect(Collectors.groupingBy(row -> row.getLong("rutask.flowruproc.actevalobj"),
                        Collectors.groupingBy(row -> row.getLong("indicator"))));
        for (DynamicObject obj : objs) {
            BigDecimal score = BigDecimal.ZERO;
            for (List<DynamicObject> rows : scoredRows.getOrDefault(obj.getLong("id"), Collections.emptyMap()).values()) {
                BigDecimal sum = rows.stream().map(row -> row.getBigDecimal("score")).reduce(BigDecimal.ZERO, BigDecimal::add);
                score = score.add(sum.multiply(rows.get(0).getBigDecimal("weight"))
                        .divide(BigDecimal.valueOf(rows.size() * 100L), 4, RoundingMode.HALF_UP));
            }
            obj.set("score", score.setScale(2, RoundingMode.HALF_UP));
        }
        objHelper.save(objs);
    }
}
