/*
 * Calibration helpers: a calibration record (epa_calibrecord) made from a row of a calibration
 * task's entry (entryentity of epa_calibtask), left for the caller to save.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;

/**
 * @description: 校准业务工具
 */
public class CalibrationBusinessUtils {
    /** 校准任务分录与校准记录同名的校准值字段 */
    private static final String[] VALUE_FIELDS = {"csop", "clop", "bcsop", "bclop", "ocsop", "oclop", "remark"};

    /**
     * 由校准任务分录生成校准记录（未保存）：校准任务、校准活动、分录所属校准组对象的评估对象、校准组的绩效等级、
     * 校准组对象的评分分制及分录的校准值；分录没有校准分数时记为分数为空
     */
    public static DynamicObject generateCalibRecord(DynamicObject entry, DynamicObject ruTask, DynamicObject calibActivity) {
        DynamicObject record = new CalibRecordEntityService().generateEmptyDynamicObject();
        record.set("rutask", ruTask);
        record.set("calibactivity", calibActivity);
        record.set("actevalobj", entry.getLong("calibgroupobj.actevalobj.id"));
        record.set("csoplevel", entry.getLong("calibgroupobj.calibgroup.perflevel.id"));
        record.set("csopscoresystem", entry.get("calibgroupobj.csopscoresystem"));
        for (String field : VALUE_FIELDS) {
            record.set(field, entry.get(field));
        }
        record.set("csopisnull", entry.get("csop") == null);
        return record;
    }
}
