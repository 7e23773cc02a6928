/*
 * Ensures that a form supporting summary calculation uses a scoring system that its chosen summary
 * performance level can map. For each form that has a sumperflevel, the scoring-system ids in that
 * level's scoremapentryentity are gathered, and the form's scoresystem.id must be among them
 * whenever issupcalcsum is true. Forms with no summary level, or whose level has no mapping
 * collection, are skipped. Failures are non-fatal errors.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 评估表支持汇总计算时，需要确保选择的汇总绩效等级已配置评估表打分分制的分制与等级映射
 */
public class SumPerfLevelAndScoreSystemValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 获取汇总绩效等级
            DynamicObject sumPerfLevel = dataEntity.getDynamicObject("sumperflevel");
            if (sumPerfLevel == null) {
                continue;
            }

            DynamicObjectCollection scoreMapColl = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");

            // 分制与等级映射集合为空，无法校验
            if (scoreMapColl == null) {
                continue;
            }

            // Collected into a set for lookup; for example, mappings for systems 11 and 12 with a
            // form on system 13 raise the error only when issupcalcsum is on.
            Set<Long> scoreMapSystemIdSet = scoreMapColl.stream()
                    .map(dynObj -> dynObj.getLong("scoresystem.id"))
                    .collect(Collectors.toSet());

            // 校验评估表上的打分分制 与 汇总绩效等级维护的按分制映射匹配
            long scoreSystemId = dataEntity.getLong("scoresystem.id");
            // An empty but present mapping collection yields an empty set, so every such form with
            // issupcalcsum on fails.
            if (!scoreMapSystemIdSet.contains(scoreSystemId) && dataEntity.getBoolean("issupcalcsum")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择已配置分制与等级映射关系的绩效等级。",
                        "SumPerfLevelAndScoreSystemValidator_0", "opmc-epa-opplugin", new Object[0]));
            }
        }
    }
}
