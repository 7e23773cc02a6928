/*
 * Levels from a calibration group's normal-distribution rule (pbs_nordisrule): each row of the
 * rule's levelentry gives a level name and the score range (minscore to maxscore, both included)
 * that earns it; the first row, in entry order, whose range holds a score gives the level.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 校准组正态分布规则工具
 */
public class CalibGroupNordisRuleHelper {

    /**
     * 按分数取正态分布规则中分数区间含该分数的等级名称；规则不存在或没有区间含该分数时为null
     */
    public static String calculateLevelStringByScore(BigDecimal score, long nordisruleId) {
        DynamicObject rule = new HRBaseServiceHelper("pbs_nordisrule").queryOne(nordisruleId);
        if (rule == null || score == null) {
            return null;
        }
        for (DynamicObject row : rule.getDynamicObjectCollection("levelentry")) {
            if (score.compareTo(row.getBigDecimal("minscore")) >= 0 && score.compareTo(row.getBigDecimal("maxscore")) <= 0) {
                return row.getString("levelname");
            }
        }
        return null;
    }
}
