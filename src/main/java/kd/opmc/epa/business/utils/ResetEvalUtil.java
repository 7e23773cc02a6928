/*
 * Checks before an evaluation that has been completed is reset: an object whose performance result
 * has already been produced (epa_perfresult of the object's person in the object's activity), or
 * only audited when onlyAudited is set, cannot be reset.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 重置评估校验
 */
public class ResetEvalUtil {

    /** The objects that cannot be reset, with the reason (object id -> message). */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> objIds, boolean onlyAudited) {
        Map<Long, String> result = new HashMap<>(16);
        DynamicObject[] objs = new HRBaseServiceHelper("epa_actevalobj").query("id,person,activity",
                new QFilter[]{new QFilter("id", QCP.in, objIds)});
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("epa_perfresult");
        for (DynamicObject obj : objs) {
            QFilter filter = new QFilter("person", QCP.equals, obj.getLong("person.id"))
                    .and("activity", QCP.equals, obj.getLong("activity.id"));
            if (onlyAudited) {
                filter.and("status", QCP.equals, "C");
            }
            if (resultHelper.query("id", new QFilter[]{filter}).length > 0) {
                result.put(obj.getLong("id"), ResManager.loadKDString("已生成绩效结果，不支持重置。", "ResetEvalUtil_0", "opmc-epa-business"));
            }
        }
        return result;
    }
}
