/*
 * Registers the form's save validators and, during the save transaction, keeps linked area
 * configurations in step with the form's scoring system. For each form using weighted calculation,
 * the normal-indicator area configs referenced in areaconfentry are loaded through
 * AssessRuleApplicationService. When consistentwitharea is "1", every config whose scoring system
 * differs from the form's is given the form's scoring system and has its evaloption cleared, and
 * all such configs are written back in one batch. For a stored form (non-zero id) whose scoring
 * system differs from the stored copy, the first plus-minus area config has its evaloption cleared
 * and its evalmode reset to FULL_IN.
 */
package kd.opmc.epa.opplugin.web.assessform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.opplugin.web.assessform.validator.AssessFormArithmeticSumValidator;
import kd.opmc.epa.opplugin.web.assessform.validator.SumModeNormalScoreValidator;

/**
 * 评估表 保存操作插件
 *
 */
public class AssessFormSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验评估表限制最高分、最低分
        e.addValidator(new AssessFormArithmeticSumValidator());
        // 校验区域分值和、权重和
        e.addValidator(new SumModeNormalScoreValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Calls the base HR operation first so its transaction handling runs before any area
        // config is touched.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // One service instance serves every form in the batch for both queries and updates.
        AssessRuleApplicationService assessRuleApplicationService = new AssessRuleApplicationService();
        for (DynamicObject dataEntity : dataEntities) {
            String consistentWithArea = dataEntity.getString("consistentwitharea");
            String scoreCalcWay = dataEntity.getString("scorecalcway");
            // Only weighted calculation triggers the sync; other modes go straight to the
            // scoring-system change check below.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                long scoreSystemId = dataEntity.getLong("scoresystem.id");
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("areaconfentry");
                // Keeps the areaconf ids of entries whose area registration is the
                // normal-indicator area; the Set drops duplicates, so two entries pointing at the
                // same config load it only once.
                Set<Long> normalAreaConfIdSet = coll.stream()
                        .filter(dynObj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id"))
                        .map(dynObj -> dynObj.getLong("areaconf"))
                        .collect(Collectors.toSet());

                DynamicObject[] normalConfDynObjArr = assessRuleApplicationService.queryNormalConfigByIds(normalAreaConfIdSet);

                // Holds only the configs that were actually changed, so configs left untouched are
                // not rewritten.
                List<DynamicObject> needUpdateScoreSystemList = new ArrayList<>(10);
                for (DynamicObject normalConfDynObj : normalConfDynObjArr) {
                    long areaScoreSystemId = normalConfDynObj.getLong("scoresystem.id");
                    // A config already on the form's scoring system is skipped, so saving the same
                    // form a second time changes nothing.
                    if ("1".equals(consistentWithArea) && scoreSystemId != areaScoreSystemId) {
                        // 与评估表一致时，同步普通指标区域配置的评分分制并清空评估选项

                        normalConfDynObj.set("scoresystem", scoreSystemId);
                        normalConfDynObj.set("evaloption", null);

                        needUpdateScoreSystemList.add(normalConfDynObj);
                    }
                }

                // Runs even when no config changed, in which case an empty array is passed.
                assessRuleApplicationService.updateNormalConfigArr(needUpdateScoreSystemList.toArray(new DynamicObject[0]));
            }

            long id = dataEntity.getLong("id");
            // A zero id skips the comparison because there is no stored form to look up.
            if (id != 0) {
                // Reads the stored copy of the form so its scoring system can be compared with the
                // one being saved.
                DynamicObject assessFormDy = assessRuleApplicationService.queryScoreSystem(id);
                if (assessFormDy != null) {
                    long scoreSystemIdNew = dataEntity.getLong("scoresystem.id");
                    long scoreSystemIdOld = assessFormDy.getLong("scoresystem.id");
                    // For example, a stored scoring system 101 and a new one 205 differ, so the
                    // plus-minus config is reset; if both are 101, nothing happens.
                    if (scoreSystemIdNew != scoreSystemIdOld) {
                        // 评分分制变更后，清空加减分区域配置的“评估选项”并重置评估方式
                        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("areaconfentry");
                        if (coll == null) {
                            // Moves on to the next form, since nothing else remains in the loop
                            // body for this one.
                            continue;
                        }
                        List<Long> pmAreaConfIdList = coll.stream()
                                .filter(dynObj -> AssessRuleConstants.PLUS_MINUS_AREA_PK.longValue() == dynObj.getLong("areareg.id"))
                                .map(dynObj -> dynObj.getLong("areaconf"))
                                .collect(Collectors.toList());

                        if (pmAreaConfIdList.size() == 0) {
                            continue;
                        }
                        // Only the first plus-minus entry's config is reset; any further
                        // plus-minus entries are left as they are.
                        DynamicObject plusMinusConf = assessRuleApplicationService.queryPlusMinusConfigByPk(pmAreaConfIdList.get(0));
                        plusMinusConf.set("evaloption", null);
                        plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());

                        assessRuleApplicationService.updatePlusMinusConfig(plusMinusConf);
                    }
                }
            }
        }
    }
}
