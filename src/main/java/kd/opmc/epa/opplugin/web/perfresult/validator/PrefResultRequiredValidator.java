/*
 * Checks required fields of a performance result before save: the activity, the score, the overall
 * level when a performance level is set, then each row of the ranking and overall-result entries.
 * Only the first data entity is examined, and every message is attached to it. The header checks
 * stop at the first failure, so at most one header message is reported, and the entries are not
 * checked in that case. The entry checks report every empty cell, so one save can produce many
 * messages.
 */
package kd.opmc.epa.opplugin.web.perfresult.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PrefResultRequiredValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch yields no messages.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // 【考核活动】必填
        DynamicObject prefResultDy = dataEntities[0].getDataEntity();
        DynamicObject activity = prefResultDy.getDynamicObject("activity");
        if (ObjectUtils.isEmpty(activity)) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“考核活动”。", "PrefResultRequiredValidator_0", "opmc-epa-opplugin"));
            // Returning here means no later check runs until the activity is filled.
            return;
        }
        //综合绩效得分必填
        Object score = prefResultDy.get("score");
        if (ObjectUtils.isEmpty(score)) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“综合绩效得分”。", "PrefResultRequiredValidator_1", "opmc-epa-opplugin"));
            return;
        }
        //综合绩效等级:绩效等级字段不为空时，综合绩效等级必须不为空
        Object perfLevel = prefResultDy.get("perflevelf7");
        Object assessLevel = prefResultDy.get("assesslevel");
        // A level is demanded only when perflevelf7 is set; with no performance level, the overall
        // level may stay empty.
        if (!ObjectUtils.isEmpty(perfLevel) && ObjectUtils.isEmpty(assessLevel)) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“综合绩效等级”。", "PrefResultRequiredValidator_2", "opmc-epa-opplugin"));
            return;
        }
        // 校验排名结果分录
        validateRankResult(dataEntities, prefResultDy);
        // 校验总评结果分录
        validateOverallResult(dataEntities, prefResultDy);

    }

    /**
     * Walks the ranking entry rows and reports each of the four fields that is empty, naming the
     * row by number.
     */
    private void validateRankResult(ExtendedDataEntity[] dataEntities, DynamicObject prefResultDy) {
        // 以下字段：必填验证
        //（1）排名结果：“排名维度名称”、“维度名称”、“排名”、“排名总人数”。
        DynamicObjectCollection rankResultEntity = prefResultDy.getDynamicObjectCollection("rankresultentity");
        // An entry collection with no rows adds no message.
        if (!ObjectUtils.isEmpty(rankResultEntity)) {
            for (int i = 0; i < rankResultEntity.size(); i++) {
                // Messages use 1-based row numbers, so index 0 is reported as row 1.
                int row = i + 1;
                DynamicObject rankResult = rankResultEntity.get(i);
                Object rankDimension = rankResult.get("rankdimension");
                if (ObjectUtils.isEmpty(rankDimension)) {
                    // Checks inside a row don't stop early; a row missing all four fields yields
                    // four messages.
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名维度名称”。", "PrefResultRequiredValidator_3", "opmc-epa-opplugin", row));
                }
                Object dimensionName = rankResult.get("dimensionname");
                if (ObjectUtils.isEmpty(dimensionName)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“排名结果分录”第{0}行：“维度名称”。", "PrefResultRequiredValidator_4", "opmc-epa-opplugin", row));
                }
                Object ranking = rankResult.get("ranking");
                if (ObjectUtils.isEmpty(ranking)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名”。", "PrefResultRequiredValidator_5", "opmc-epa-opplugin", row));
                }
                Object totalrankpeople = rankResult.get("totalrankpeople");
                if (ObjectUtils.isEmpty(totalrankpeople)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名总人数”。", "PrefResultRequiredValidator_6", "opmc-epa-opplugin", row));
                }
            }
        }
    }

    /**
     * Follows the ranking check for the overall-result rows: the role type, assessing user and
     * overall value are each reported per 1-based row, with no early exit.
     */
    private void validateOverallResult(ExtendedDataEntity[] dataEntities, DynamicObject prefResultDy) {
        // （2）总评结果：“评估角色”、“评估人”、“总评”。
        DynamicObjectCollection overallResultEntity = prefResultDy.getDynamicObjectCollection("overallresultentity");
        if (!ObjectUtils.isEmpty(overallResultEntity)) {
            for (int i = 0; i < overallResultEntity.size(); i++) {
                int row = i + 1;
                DynamicObject overallResult = overallResultEntity.get(i);
                Object roletype = overallResult.get("roletype");
                if (ObjectUtils.isEmpty(roletype)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("“总评结果”：请填写第“{0}”行的“评估角色”。", "PrefResultRequiredValidator_7", "opmc-epa-opplugin", row));
                }
                Object assessuser = overallResult.get("assessuser");
                if (ObjectUtils.isEmpty(assessuser)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("“总评结果”：请填写第“{0}”行的“评估人”。", "PrefResultRequiredValidator_8", "opmc-epa-opplugin", row));
                }
                Object overall = overallResult.get("overall");
                if (ObjectUtils.isEmpty(overall)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("“总评结果”：请填写第“{0}”行的“总评”。", "PrefResultRequiredValidator_9", "opmc-epa-opplugin", row));
                }
            }
        }
    }
}
