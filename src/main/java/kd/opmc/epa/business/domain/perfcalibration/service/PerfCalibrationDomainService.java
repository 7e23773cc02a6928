/*
 * Domain service of performance calibration: which evaluation objects are in calibration (their
 * incalib flag), and the activity record (epa_actobjrecord) of an object whose calibration ended.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description: 绩效校准领域服务
 **/
public class PerfCalibrationDomainService {
    /**
     * Created eagerly; the class keeps no fields, so one shared instance serves every caller.
     */
    private static final PerfCalibrationDomainService INSTANCE = new PerfCalibrationDomainService();

    public static PerfCalibrationDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估对象id -> 是否在校准中
     */
    public Map<Long, Boolean> queryCalibratingData(List<Long> evalObjIds) {
        // Ids with no evaluation object get no entry, so get returns null for them rather than
        // false.
        return Arrays.stream(new HRBaseServiceHelper("epa_actevalobj").query("id,incalib",
                        new QFilter[]{new QFilter("id", QCP.in, evalObjIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getBoolean("incalib")));
    }

    /**
     * 评估对象的绩效活动记录（未保存）：在 nodeIndex 序号的节点上校准完成，记下其校准结果（csop、csopisnull、clop
     * 记为 ose、oseisnull、ole）及操作人、时间
     */
    public DynamicObject addActivityRecord(Integer nodeIndex, DynamicObject evaObj, Date date, long userId) {
        // The record is built but not saved here; the caller saves it, for example through
        // ActivityObjRecordEntityService.save.
        DynamicObject record = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        record.set("actevalobj", evaObj.getLong("id"));
        // evaObj must have been loaded with activity, perforg, assessperiod, assessyear, csop,
        // csopisnull and clop, because each of them is read below.
        record.set("activity", evaObj.getLong("activity.id"));
        record.set("perforg", evaObj.getLong("perforg.id"));
        record.set("assessperiod", evaObj.getString("assessperiod"));
        record.set("assessyear", evaObj.getInt("assessyear"));
        // Node and status come from CALIBRATED, so queryLastestRecord with that status finds
        // records built here.
        record.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        record.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        record.set("nodeindex", nodeIndex);
        // The calibrated result at this moment is kept as ose, oseisnull and ole, which preserves
        // it when the object's csop later changes.
        record.set("ose", evaObj.get("csop"));
        record.set("oseisnull", evaObj.get("csopisnull"));
        record.set("ole", evaObj.get("clop"));
        // The one date is used for end, creation and modification. createtime is what
        // queryLastestRecord orders by, with ties broken by id.
        record.set("endtime", date);
        // Creator and modifier are the given user, not the context user that the empty record in
        // queryLastestRecord gets.
        record.set("creator", userId);
        record.set("createtime", date);
        record.set("modifier", userId);
        record.set("modifytime", date);
        return record;
    }
}
