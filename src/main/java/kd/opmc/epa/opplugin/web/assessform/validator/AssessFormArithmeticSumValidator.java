/*
 * Checks the score limits on assessment forms. When evasumlimit selects APPOINT_SUM_LIMIT,
 * limitmaxscore must be filled, non-zero and at least the scoring system's maxscore, and
 * limitminscore must be filled and at most the scoring system's minscore. The comparisons against
 * the scoring system's bounds run only when a scoring system is set. Regardless of mode, whenever
 * both limits are present the minimum may not exceed the maximum. Every failure is a fatal error
 * on the offending form, and one form can collect several.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;

/**
 * 评估表算术求和模式校验器
 */
public class AssessFormArithmeticSumValidator extends AbstractValidator {
    /**
     * Field keys for the two limit values, which are read repeatedly below.
     */
    private final static String LIMIT_MAX_SCORE = "limitmaxscore";
    private final static String LIMIT_MIN_SCORE = "limitminscore";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The localized display name of the scoring-system field fills the {0} placeholder in
            // the two range messages.
            String scoresystemName = dynamicObject.getDataEntityType().getProperties().get("scoresystem").getDisplayName().getLocaleValue();
            if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(dynamicObject.getString("evasumlimit"))) {
                // Zero counts as unfilled, so a maximum of 0 is rejected the same way an empty one
                // is; the minimum limit has no zero check.
                if(dynamicObject.getBigDecimal(LIMIT_MAX_SCORE) == null || BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(LIMIT_MAX_SCORE))==0){
                    this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("请填写“评估表限制最高分”。","AssessFormArithmeticSumValidator_0", "opmc-epa-opplugin", new Object[0]));
                }
                // compareTo ignores scale, so 100 and 100.00 are equal and pass; a limit of 90
                // against a maxscore of 100 is rejected.
                if (dynamicObject.getBigDecimal(LIMIT_MAX_SCORE)!=null && dataEntity.getDataEntity().get("scoresystem")!=null && dynamicObject.getBigDecimal(LIMIT_MAX_SCORE).compareTo(dataEntity.getDataEntity().getBigDecimal("scoresystem.maxscore")) < 0) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“评估表限制最高分”须大于或等于“{0}”的“基准最高分”。", "AssessFormArithmeticSumValidator_1", "opmc-epa-opplugin", new Object[]{scoresystemName}));
                }
                if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE) == null) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“评估表限制最低分”。", "AssessFormArithmeticSumValidator_2", "opmc-epa-opplugin", new Object[0]));
                }
                // For example, a limitminscore of 10 against a minscore of 0 is rejected, while -5
                // passes.
                if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE)!=null && dataEntity.getDataEntity().get("scoresystem")!=null && dynamicObject.getBigDecimal(LIMIT_MIN_SCORE).compareTo(dataEntity.getDataEntity().getBigDecimal("scoresystem.minscore")) > 0) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“评估表限制最低分”须小于或等于“{0}”的“基准最低分”。", "AssessFormArithmeticSumValidator_3", "opmc-epa-opplugin", new Object[]{scoresystemName}));
                }
            }
            // Sits outside the mode check, so a minimum of 80 with a maximum of 60 is reported
            // even when no limit mode is chosen.
            if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE) != null && dynamicObject.getBigDecimal(LIMIT_MAX_SCORE) != null && dynamicObject.getBigDecimal(LIMIT_MIN_SCORE).compareTo(dynamicObject.getBigDecimal(LIMIT_MAX_SCORE)) > 0) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“评估表限制最低分”须小于或等于“评估表限制最高分”。", "AssessFormArithmeticSumValidator_4", "opmc-epa-opplugin", new Object[0]));
            }
        }
    }
}
