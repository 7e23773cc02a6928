/*
 * Domain service of calibration groups (epa_calibgroup: number, name, calibactivity, datastatus as
 * CalibGroupDataStatusEnum, perflevel, workflow, ruproc, and the distribution rule: nordisrule,
 * dividetype as CalibDivideTypeEnum, and nordisruleentry rows with each level's lowerlimit and
 * upperlimit, a share of the group in percent or a number of members).
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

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
        // Rows are checked in entry order, so i + 1 in the message is the 1-based row number the
        // user sees.
        DynamicObjectCollection rows = calibGroup.getDynamicObjectCollection("nordisruleentry");
        BigDecimal lowerSum = BigDecimal.ZERO;
        BigDecimal upperSum = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            BigDecimal lower = rows.get(i).getBigDecimal("lowerlimit");
            BigDecimal upper = rows.get(i).getBigDecimal("upperlimit");
            // Each row's own range is checked before any sum is used. For example, a row 2 with
            // lower limit 30 and upper limit 20 throws here, naming row 2.
            if (lower.compareTo(upper) > 0) {
                throw new KDBizException(ResManager.loadKDString("{0}：分布规则第{1}行的下限大于上限。",
                        "CalibGroupDomainService_0", PROJECT, calibGroup.getString("name"), i + 1));
            }
            // Both sums are built for every rule, but they are only compared when the rule splits
            // by percent or when checkPersonCount is true.
            lowerSum = lowerSum.add(lower);
            upperSum = upperSum.add(upper);
        }
        // A dividetype other than the PERCENT value is treated as a split by number of members.
        boolean percent = CalibDivideTypeEnum.PERCENT.getValue().equals(calibGroup.getString("dividetype"));
        // An empty rule, or a split by members when checkPersonCount is false, passes on the row
        // checks alone.
        if (rows.isEmpty() || !percent && !checkPersonCount) {
            return;
        }
        // For a split by members, the total is the current member count of this group, read from
        // epa_calibgroupobj. For example, a group of 8 members with lower limits 2, 3, 1 (sum 6)
        // and upper limits 4, 4, 2 (sum 10) passes.
        BigDecimal total = percent ? BigDecimal.valueOf(100) : BigDecimal.valueOf(new CalibGroupObjDomainService()
                .queryCalibGroupObjById(Collections.singletonList(calibGroup.getLong("id"))).length);
        // For a percent split with lower limits 10, 60, 20 (sum 90) and upper limits 20, 70, 30
        // (sum 120) the check passes. Lower limits that sum to 110 would throw.
        if (lowerSum.compareTo(total) > 0 || upperSum.compareTo(total) < 0) {
            throw new KDBizException(ResManager.loadKDString("{0}：分布规则各行的下限之和不能大于{1}，上限之和不能小于{1}。",
                    "CalibGroupDomainService_1", PROJECT, calibGroup.getString("name"), total));
        }
    }

    /**
     * 校准组及其分布规则比例配置
     */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(long calibGroupId) {
        // Gives the same row as loadCalibGroup, so it is also null for an unknown id.
        return loadCalibGroup(calibGroupId);
    }

    public void saveCalibGroup(DynamicObject calibGroup) {
        GROUP_HELPER.save(new DynamicObject[]{calibGroup});
    }

    /**
     * 结束校准组的校准：组内评估对象取校准组对象的校准结果（csop、csopisnull、clop、csopscoresystem、csoplevel），校准状态记为已结束
     */
    public void finishCalibGroup(List<Long> calibGroupIds) {
        // The key is the evaluation object id. If an object is a member of more than one of the
        // given groups, the row the query returns first is kept.
        Map<Long, DynamicObject> groupObjs = Arrays.stream(new CalibGroupObjDomainService().queryCalibGroupObjById(calibGroupIds))
                .collect(Collectors.toMap(obj -> obj.getLong("actevalobj.id"), Function.identity(), (first, second) -> first));
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        // Only the result fields and calibstatus are selected, and these are the fields set below.
        DynamicObject[] evalObjs = evalObjHelper.query("id,csop,csopisnull,clop,csopscoresystem,csoplevel,calibstatus",
                new QFilter[]{new QFilter("id", QCP.in, groupObjs.keySet())});
        for (DynamicObject evalObj : evalObjs) {
            // The objects were queried by this map's key set, so each one finds its member row
            // here.
            DynamicObject groupObj = groupObjs.get(evalObj.getLong("id"));
            evalObj.set("csop", groupObj.get("csop"));
            evalObj.set("csopisnull", groupObj.get("csopisnull"));
            evalObj.set("clop", groupObj.get("clop"));
            // The scoring system and level are copied as ids, while csop, csopisnull and clop are
            // copied as stored values.
            evalObj.set("csopscoresystem", groupObj.getLong("csopscoresystem"));
            evalObj.set("csoplevel", groupObj.getLong("csoplevel"));
            // Every found object is marked finished, whether or not its calibrated score is empty.
            evalObj.set("calibstatus", CalibStatusEnum.FINISHED.getCode());
        }
        evalObjHelper.save(evalObjs);
    }

    /**
     * 各对象最近一次（id 最大）由已处理的校准任务（rutask）留下的校准记录：按 filterField 取 ids 中的记录，
     * 以 keyField 的值为键
     */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(ArrayList<Long> ids, String filterField, String keyField) {
        // Only records whose rutask has status PROCESSED count. When two records share a key, the
        // one with the larger id is kept, so ids 101 and 105 give 105.
        return Arrays.stream(new HRBaseServiceHelper("epa_calibrecord").query("id,actevalobj,rutask,csop,clop,csoplevel", new QFilter[]{
                        new QFilter(filterField, QCP.in, ids), new QFilter("rutask.taskstatus", QCP.equals, FlowRuTaskStatusEnum.PROCESSED.getCode())}))
                .collect(Collectors.toMap(record -> record.getLong(keyField), Function.identity(),
                        (first, second) -> first.getLong("id") > second.getLong("id") ? first : second));
    }
}
