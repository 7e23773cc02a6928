/*
 * Validates a single area's score or weight against limits passed in as operate-option variables
 * instead of fields on the entity. Each data entity is one area carrying areascore or weight. With
 * SUM calculation, areascore may not exceed the maxScore variable, which is parsed directly and so
 * must be present in that mode. With WEIGHT calculation, weight may not exceed limitmaxratio when
 * evasumlimit selects the weight-ratio limit, and may not exceed 100 otherwise. Any other
 * scorecalcway value causes no check, and every failure is a non-fatal error.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 评估表 分值校验
 */
public class SingleNormalScoreValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The options are read once because they are the same for every entity in the batch.
        OperateOption option = this.getOption();
        // 获取校验器中参数
        String scoreCalcWay = option.getVariableValue("scorecalcway");
        String limitMaxRatioStr = option.getVariableValue("limitmaxratio");
        String numAccuracyStr = option.getVariableValue("numaccuracy");
        String evaSumLimitStr = option.getVariableValue("evasumlimit");

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();

            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 求和
                BigDecimal maxScore = new BigDecimal(option.getVariableValue("maxScore"));
                BigDecimal areaConfigScore = dataEntity.getBigDecimal("areascore");
                // For example, an areascore of 120 against a maxScore of 100 is reported, while
                // 100 passes.
                if (areaConfigScore.compareTo(maxScore) > 0) {
                    this.addErrorMessage(extendDataEntity,
                            ResManager.loadKDString("区域分值需要小于等于评分分制基准最高分，请重新设置区域分值。","SingleNormalScoreValidator_0", "opmc-epa-opplugin", new Object[0]));
                }
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                // 加权计算
                 // 当前区域上的区域权重
                BigDecimal areaConfigWeight = dataEntity.getBigDecimal("weight");
                if (evaSumLimitStr != null && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimitStr)) {
                    // Defaults to 100 when no limitmaxratio variable is given, which matches the
                    // plain 100% check below.
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    if (limitMaxRatioStr != null) {
                        // The precision falls back to 4 when numaccuracy cannot be parsed, and it
                        // is applied only when a numaccuracy variable was supplied.
                        int numAccuracy = 4;
                        limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
                        if (numAccuracyStr != null) {
                            try {
                                numAccuracy = Integer.parseInt(numAccuracyStr);
                            } catch (Exception ignored) {
                            }
                            // Rounds the ratio half up to the precision, which the check and the
                            // message then use; for example, "80" with precision 2 shows as 80.00
                            // and "80.555" as 80.56.
                            limitMaxRatioBD = limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP);
                        }
                    }
                    // For example, a weight of 85 against a limit of 80.00 reports that the area
                    // weight cannot exceed 80.00%.
                    if (areaConfigWeight.compareTo(limitMaxRatioBD) > 0) {
                        this.addErrorMessage(extendDataEntity,
                                ResManager.loadKDString("区域权重不能超过{0}%，请重新设置。","SingleNormalScoreValidator_1", "opmc-epa-opplugin", new Object[]{limitMaxRatioBD}));
                    }
                } else {
                    // 普通校验（不限制单个区域权重最大比例）
                    if (areaConfigWeight.compareTo(new BigDecimal("100.0")) > 0) {
                        this.addErrorMessage(extendDataEntity,
                                ResManager.loadKDString("区域“权重”应小于或等于100%，请重新设置。","SingleNormalScoreValidator_2", "opmc-epa-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

}
