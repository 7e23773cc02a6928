/*
 * Domain service of the performance summary calculation. An evaluation object's summary score
 * (mpscore) is worked out by its real summary rule (mprealrule, set by its group or reset to the
 * default), or by its activity's default rule (activity.mprule) when it has none: each row of the
 * rule's ruleentry names a calculation item (itemnumber) and its weight in percent, and the score
 * is the sum of the object's item scores (epa_mpcalcitem) times their weights, divided by 100 and
 * rounded to two places; where an item was imported twice, its latest row counts. An object with
 * no rule, or without a value for one of the rule's items, keeps its summary and is reported in
 * the result. A batch of more than 100 objects is reported as a background one (operation type
 * "1"); it is calculated at once all the same.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * @description: 汇总计算领域服务
 */
public class PerfSumCalDomainService {
    private static final Log LOG = LogFactory.getLog(PerfSumCalDomainService.class);
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper CALC_ITEM_HELPER = new HRBaseServiceHelper("epa_mpcalcitem");
    /** 超过此数量转后台处理 */
    private static final int SYNC_LIMIT = 100;
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public PerfSumCalResultBo batchCalPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        LOG.info("batchCalPerfSumData: task type " + taskType.getCode() + ", " + evalObjIds.size() + " objects");
        QFilter[] itemFilters = {new QFilter("evaobj", QCP.in, evalObjIds)};
        Map<Long, Map<String, BigDecimal>> itemScores = Arrays.stream(CALC_ITEM_HELPER.query("evaobj,number,score", itemFilters))
                .collect(Collectors.groupingBy(item -> item.getLong("evaobj.id"),
                        Collectors.toMap(item -> item.getString("number"), item -> item.getBigDecimal("score"), (first, second) -> second)));
        List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>();
        List<DynamicObject> calculated = new ArrayList<>();
        for (DynamicObject evalObj : EVAL_OBJ_HELPER.query("id,activity.mprule,mprealrule,mpscore",
                new QFilter[]{new QFilter("id", QCP.in, evalObjIds)})) {
            String errorMsg = calculate(evalObj, itemScores.getOrDefault(evalObj.getLong("id"), Collections.emptyMap()));
            if (errorMsg == null) {
                calculated.add(evalObj);
            } else {
                errorInfoList.add(new PerfSumCalErrorInfo(evalObj.getLong("id"), errorMsg));
            }
        }
        EVAL_OBJ_HELPER.save(calculated.toArray(new DynamicObject[0]));
        return new PerfSumCalResultBo(evalObjIds.size() > SYNC_LIMIT ? "1" : "0", errorInfoList);
    }

    /** Sets the object's mpscore from its item scores; gives the reason instead when it cannot. */
    private static String calculate(DynamicObject evalObj, Map<String, BigDecimal> scores) {
        DynamicObject rule = evalObj.getDynamicObject("mprealrule") != null
                ? evalObj.getDynamicObject("mprealrule") : evalObj.getDynamicObject("activity.mprule");
        if (rule == null) {
            return ResManager.loadKDString("未设置汇总规则。", "PerfSumCalDomainService_0", "opmc-epa-business");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject ruleItem : rule.getDynamicObjectCollection("ruleentry")) {
            BigDecimal score = scores.get(ruleItem.getString("itemnumber"));
            if (score == null) {
                return ResManager.loadKDString("缺少计算项“{0}”的值。", "PerfSumCalDomainService_1", "opmc-epa-business",
                        ruleItem.getString("itemnumber"));
            }
            sum = sum.add(score.multiply(ruleItem.getBigDecimal("weight")));
        }
        evalObj.set("mpscore", sum.divide(HUNDRED, 2, RoundingMode.HALF_UP));
        return null;
    }
}
