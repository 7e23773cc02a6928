/*
 * Score and level helpers: the level rows of a performance level rule (pbs_perflevel entryentity:
 * levelname, seq) as a map between two of their fields.
 */
package kd.opmc.epa.business.utils;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description: 分数与等级工具
 */
public class BizScoreAndLevelUtils {

    /**
     * 绩效等级的等级行，按 seq 排序，keyField 的值 -> valueField 的值（如 seq -> levelname）；没有绩效等级时为null
     */
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevel, String keyField, String valueField) {
        if (perfLevel == null) {
            return null;
        }
        Map<String, String> levelMap = new LinkedHashMap<>(16);
        perfLevel.getDynamicObjectCollection("entryentity").stream().sorted(Comparator.comparingInt(row -> row.getInt("seq")))
                .forEach(row -> levelMap.put(row.getString(keyField), row.getString(valueField)));
        return levelMap;
    }
}
