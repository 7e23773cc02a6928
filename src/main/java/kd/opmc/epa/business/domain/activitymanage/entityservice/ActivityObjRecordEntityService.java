/*
 * Entity service of the activity records of evaluation objects (epa_actobjrecord): one row each
 * time an object reaches a node status (actevalobj, assessnode, nodestatus, nodeindex, creator,
 * createtime, ...).
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @description: 评估对象绩效活动记录实体服务
 */
public class ActivityObjRecordEntityService {
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("epa_actobjrecord");

    public DynamicObject generateEmptyDynamicObject() {
        return RECORD_HELPER.generateEmptyDynamicObject();
    }

    public void saveOne(DynamicObject record) {
        RECORD_HELPER.save(new DynamicObject[]{record});
    }

    public void save(DynamicObject[] records) {
        RECORD_HELPER.save(records);
    }

    /**
     * The object's latest record (by create time, then id) at that node and status; when it has none, an
     * empty record created, as any new record, by the current user.
     */
    public DynamicObject queryLastestRecord(String selectProperties, long evalObjId, AssessNodeStatusEnum nodeStatus) {
        return latest(RECORD_HELPER.query(selectProperties, new QFilter[]{
                new QFilter("actevalobj", QCP.equals, evalObjId), new QFilter("assessnode", QCP.equals, nodeStatus.getNodeId()),
                new QFilter("nodestatus", QCP.equals, nodeStatus.getStatus())}));
    }

    /** The object's latest record (by create time, then id) at any node; an empty record as above when it has none. */
    public DynamicObject queryLastestRecord(String selectProperties, long evalObjId) {
        return latest(RECORD_HELPER.query(selectProperties, new QFilter[]{new QFilter("actevalobj", QCP.equals, evalObjId)}));
    }

    private DynamicObject latest(DynamicObject[] records) {
        return Arrays.stream(records).max(Comparator.comparing((DynamicObject record) -> record.getDate("createtime"),
                Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(record -> record.getLong("id")))
                .orElseGet(() -> {
                    DynamicObject record = generateEmptyDynamicObject();
                    record.set("creator", RequestContext.get().getCurrUserId());
                    return record;
                });
    }

    public void save(DynamicObjectCollection records) {
        save(records.toArray(new DynamicObject[0]));
    }
}
