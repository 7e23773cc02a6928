/*
 * Domain service of calibration groups (epa_calibgroup: number, name, calibactivity, datastatus as
 * CalibGroupDataStatusEnum, perflevel, workflow, ruproc, and the distribution rule: nordisrule,
 * dividetype as CalibDivideTypeEnum, and nordisruleentry rows with each level's lowerlimit and
 * upperlimit, a share of the group in percent or a number of members).
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;

/**
 * @description: 校准组领域服务
 */
public class CalibGroupDomainService {
    private static final String PROJECT = "opmc-epa-business";
    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("epa_calibgroup");

    /**
     * 按id加载校准组，已不存在时为null
     */
    public DynamicObject loadCalibGroup(Long calibGroupId) {
        return GROUP_HELPER.queryOne(calibGroupId);
    }

    /**
     * 校验校准组分布规则的比例配置，不通过时抛出业务异常：每行的下限不能大于上限；按比例拆分时，各行下限之和
     * 不能大于100、上限之和不能小于100；按名额拆分时，checkPersonCount 为 true（发起校准）才以组内人数为准校验。
     */
    public void validateRatioConfigOnSave(DynamicObject calibGroup, boolean checkPersonCount) {
        DynamicObjectCollection rows = calibGroup.getDynamicObjectCollection("nordisruleentry");
        BigDecimal lowerSum = BigDecimal.ZERO;
        BigDecimal upperSum = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal lower = rows.get(i).getBigDecimal("lowerlimit");
            BigDecimal upper = rows.get(i).getBigDecimal("upperlimit");
            if (lower.compareTo(upper) > 0) {
                throw new KDBizException(ResManager.loadKDString("{0}：分布规则第{1}行的下限大于上限。",
                        "CalibGroupDomainService_0", PROJECT, calibGroup.getString("name"), i + 1));
            }
            lowerSum = lowerSum.add(lower);
            upperSum = upperSum.add(upper);
        }
        boolean percent = CalibDivideTypeEnum.PERCENT.getValue().equals(calibGroup.getString("dividetype"));
        if (rows.isEmpty() || !percent && !checkPersonCount) {
            return;
        }
        BigDecimal total = percent ? BigDecimal.valueOf(100) : BigDecimal.valueOf(new CalibGroupObjDomainService()
                .queryCalibGroupObjById(Collections.singletonList(calibGroup.getLong("id"))).length);
        if (lowerSum.compareTo(total) > 0 || upperSum.compareTo(total) < 0) {
            throw new KDBizException(ResManager.loadKDString("{0}：分布规则各行的下限之和不能大于{1}，上限之和不能小于{1}。",
                    "CalibGroupDomainService_1", PROJECT, calibGroup.getString("name"), total));
        }
    }

    public void saveCalibGroup(DynamicObject calibGroup) {
        GROUP_HELPER.save(new DynamicObject[]{calibGroup});
    }
}
