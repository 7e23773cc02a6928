/*
 * Rejects historical performance results that have neither a score nor an assessment level text,
 * adding a fatal error for each such entity.
 */
package kd.opmc.epa.opplugin.web.perfresult.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class HisPrefResultRequiredValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An operation with no entities has nothing to check.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject prefResultDy = dataEntities[i].getDataEntity();
            BigDecimal score = prefResultDy.getBigDecimal("score");
            String assessLevelText = prefResultDy.getString("assessleveltext");
            // compareTo ignores scale, so a score of 0.00 counts as zero just like 0; a non-zero
            // score or any level text lets the entity pass.
            if (score.compareTo(new BigDecimal(0)) == 0 && ObjectUtils.isEmpty(assessLevelText)) {
                addFatalErrorMessage(dataEntities[i], ResManager.loadKDString("“综合绩效得分”、“综合绩效等级”至少填写1个。", "HisPrefResultRequiredValidator_0", "opmc-epa-opplugin"));
            }
        }
    }
}
