/*
 * Validates a whole form's area totals on save. For each form it collects the normal-indicator
 * area config ids from areaconfentry, preferring areaconfnew over areaconf, and loads those
 * configs in one query. Under SUM, the area scores must add up exactly to the scoring system's
 * maxscore. Under WEIGHT or AVG_WEIGHT, the weights are summed while each config's scoring system
 * and evaluation mode are checked, and the total is then checked against the weight-ratio bounds
 * or against 100. The performance parameter EPA_PASSFORMVALIDATE can waive the 100 check when no
 * normal area is present. All failures are fatal.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;

/**
 * 评估表 分值校验
 */
public class SumModeNormalScoreValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(SumModeNormalScoreValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        AssessRuleApplicationService assessRuleApplicationService = new AssessRuleApplicationService();
        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            // Both flags are declared per form, so each form is judged by its own areas.
            boolean isExistNormalAreaOrSubAreaConf = false; // 是否存在普通区域，子评估表的区域
            boolean isExistNormalAreaConf = false; // 是否存在普通区域
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            String scoreCalcWay = dataEntity.getString("scorecalcway");

            DynamicObjectCollection areaConfColl = dataEntity.getDynamicObjectCollection("areaconfentry");
            Set<Long> areaConfIdSet = new HashSet<>(16);
            for (DynamicObject areaConf : areaConfColl) {
                // 收集普通指标区域的配置ID
                Long areaRegId = areaConf.getLong("areareg.id");
                // An areareg.id of 2 or 3 sets the first flag, while only 2 sets the second, which
                // is the flag the 100% check uses.
                if (areaRegId == AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() || areaRegId == 3){
                    isExistNormalAreaOrSubAreaConf = true;
                }
                if (areaRegId == AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue()){
                    isExistNormalAreaConf = true;
                }
                String areaRegNumber = areaConf.getString("areareg.number");
                // Entries are matched by registration number rather than id, and only these
                // configs count toward the totals.
                if ("epa_normindctrarea".equals(areaRegNumber)) {
                    // A non-zero areaconfnew wins; for example, areaconf 501 with areaconfnew 0
                    // gives 501, and with areaconfnew 777 gives 777.
                    Long areaConfId = areaConf.getLong("areaconfnew") == 0 ? areaConf.getLong("areaconf") : areaConf.getLong("areaconfnew");
                    areaConfIdSet.add(areaConfId);
                }
            }

            // The query runs before the mode branch, so the configs are loaded even when neither
            // branch applies.
            DynamicObject[] normalConfigDynObjArr = assessRuleApplicationService.queryNormalConfigByIds(areaConfIdSet);

            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // 整单区域分值和须等于分制基准最高分
                if (!areaConfIdSet.isEmpty()) {
                    BigDecimal maxScore = dataEntity.getBigDecimal("scoresystem.maxscore");
                    BigDecimal areaConfigScore = BigDecimal.ZERO;
                    // 当前区域上的区域分值
                    for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {
                        areaConfigScore = areaConfigScore.add(normalConfigDynObj.getBigDecimal("areascore"));
                    }
                    // The sum must equal maxscore exactly; compareTo ignores scale, so 60 + 40
                    // against 100.00 passes while 60 + 30 fails.
                    if (areaConfigScore.compareTo(maxScore) != 0) {
                        this.addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。","SumModeNormalScoreValidator_0", "opmc-epa-opplugin", new Object[0]));
                    }
                }
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                // 加权计算
                BigDecimal areaConfigWeight = BigDecimal.ZERO;
                // 当前区域上的区域权重
                String consistentWithArea = dataEntity.getString("consistentwitharea");
                for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {
                    areaConfigWeight = areaConfigWeight.add(normalConfigDynObj.getBigDecimal("weight"));

                    // With consistentwitharea "0", every config must carry its own scoring system;
                    // the message names the area and the form's scoring-system field label.
                    if ("0".equals(consistentWithArea) && normalConfigDynObj.get("scoresystem") == null) {
                        String scoreSystemName = EntityMetadataCache.getDataEntityType("epa_assessform").getProperty("scoresystem").getDisplayName().toString();
                        LOG.info("sum mode score system name: " + scoreSystemName);

                        String tips = ResManager.loadKDString("请填写%1$s的%2$s。", "SumModeNormalScoreValidator_1", "opmc-epa-opplugin",
                                new Object[]{normalConfigDynObj.getString("areacustname"), scoreSystemName});
                       LOG.info("sum mode validate tips: " + tips);
                        this.addFatalErrorMessage(extendDataEntity, tips);
                    } else if ("1".equals(consistentWithArea)) {
                        long areaScoreSystemId = normalConfigDynObj.getLong("scoresystem.id");
                        long scoreSystemId = dataEntity.getLong("scoresystem.id");
                        // With "1", a config on a different scoring system that evaluates by
                        // options is reported, because the save operation replaces its scoring
                        // system and clears its evaloption.
                        if (scoreSystemId != areaScoreSystemId && HRStringUtils.equals(normalConfigDynObj.getString("evalmode"), EvalModeEnum.OPTION.getValue())) {
                            String evalOptionName = EntityMetadataCache.getDataEntityType("epa_normalconf").getProperty("evaloption").getDisplayName().toString();

                            String tips = ResManager.loadKDString("请填写%1$s的%2$s。", "SumModeNormalScoreValidator_1", "opmc-epa-opplugin",
                                    new Object[]{normalConfigDynObj.getString("areacustname"), evalOptionName});
                            this.addFatalErrorMessage(extendDataEntity, tips);
                        }
                    }
                }
                PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
                // Read once per form, but the result is used only in the non-ratio branch below.
                String isPassValidate = perfParamConfAppService.getPerfCustomerParamConfig("EPA_PASSFORMVALIDATE");
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(extendDataEntity.getDataEntity().getString("evasumlimit"))) {
                    BigDecimal maxRatio = dataEntity.getBigDecimal("limitmaxratio");
                    // The total must lie between 100 and limitmaxratio inclusive; with a limit of
                    // 120, totals from 100 to 120 pass, while 95 and 125 fail.
                    if (areaConfigWeight.compareTo(maxRatio) > 0 || areaConfigWeight.compareTo(new BigDecimal(100)) < 0) {
                        // The scale stays 0 when numaccuracy is missing or not a number, and it
                        // affects only how the two bounds are printed.
                        int scale = 0;
                        try {
                            String scaleStr = extendDataEntity.getDataEntity().getString("numaccuracy");
                            scale = Integer.parseInt(scaleStr);
                        } catch (Exception ignored) {

                        }

                        this.addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("整单区域权重和需小于等于“评估表单制定权重限制最高比例”：{0}，大于等于{1}。", "SumModeNormalScoreValidator_3", "opmc-epa-opplugin",
                                new Object[]{
                                        maxRatio.setScale(scale, RoundingMode.HALF_UP).toString(),
                                        new BigDecimal(100).setScale(scale).toString()
                                }));
                    }
                } else {
                      // 参数开启跳过校验且不存在普通区域时，不进行此校验
                    if(!ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay) && areaConfigWeight.compareTo(new BigDecimal("100.0")) != 0 && (!isPassValidate.equals("1") || isExistNormalAreaConf)){
                        // 普通规则
                        this.addFatalErrorMessage(extendDataEntity, ResManager.loadKDString("表单中所有的区域“权重”之和须等于100%，请重新设置区域“权重”。","SumModeNormalScoreValidator_4", "opmc-epa-opplugin", new Object[0]));
                    }
                }
            }
        }
    }


}
