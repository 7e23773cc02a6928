/*
 * Helpers for evaluation objects of an activity: the month cycles ("2024M03") that an object's
 * start and end cycle may take for it to be assessed in a monthly period of its scheme.
 */
package kd.opmc.epa.common.utils.activity;

import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 评估对象工具类
 **/
public class EvalObjectUtils {

    private EvalObjectUtils() {
    }

    /**
     * leftTag：该年从 1 月到考核期间的月度周期（开始周期须在其中）；
     * rightTag：从考核期间到方案截止年度（endyear）12 月的月度周期（截止周期须在其中），方案无截止年度时为空
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag, Set<String> rightTag) {
        YearMonth periodMonth = YearMonth.of(Integer.parseInt(period.substring(0, 4)), Integer.parseInt(period.substring(5)));
        for (YearMonth month = periodMonth.withMonth(1); !month.isAfter(periodMonth); month = month.plusMonths(1)) {
            leftTag.add(monthPeriod(month));
        }
        Date endYear = scheme.getDate("endyear");
        if (endYear == null) {
            return;
        }
        YearMonth lastMonth = YearMonth.of(endYear.toInstant().atZone(ZoneId.systemDefault()).getYear(), 12);
        for (YearMonth month = periodMonth; !month.isAfter(lastMonth); month = month.plusMonths(1)) {
            rightTag.add(monthPeriod(month));
        }
    }

    private static String monthPeriod(YearMonth month) {
        return String.format("%dM%02d", month.getYear(), month.getMonthValue());
    }
}
