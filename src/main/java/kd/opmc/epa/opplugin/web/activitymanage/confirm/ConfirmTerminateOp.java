/*
 * Terminates an evaluation object's result-confirmation step inside the operation transaction. The
 * prepared field keys make the values read later available on the loaded entity.
 * beginOperationTransaction checks that the object sits in the confirming status on the confirming
 * node, sets the terminate status on it, and writes a new activity record that copies its period,
 * year, activity, org and fsop/fsopisnull/flop values. It then saves the object and notifies the
 * creator of the latest confirming record. The object update and the new record share one
 * timestamp and the current user id.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

/**
 * 确认终止
 */
public class ConfirmTerminateOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmCompleteOp.class);
    /**
     * Identifier passed as the first argument of MsgSendDomainService.sendMessageWithUrl when the
     * termination message is sent.
     */
    private static final Long EPA_CONFIRM_TERMINATE = 1904457236181311488L;

    /**
     * Adds every field that beginOperationTransaction, addActivityRecord and sendMessage read or
     * copy, so those getters find loaded values. The dotted keys load the id, name or number of
     * the referenced objects. A key removed here while still read later may leave that value empty
     * on the entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessperiod");
        e.getFieldKeys().add("assessyear");
        e.getFieldKeys().add("activity.id");
        e.getFieldKeys().add("activity.name");
        e.getFieldKeys().add("perforg.id");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("fsopisnull");
        e.getFieldKeys().add("flop");
    }

    /**
     * Only the first data entity is handled, so one object is processed per call. Nothing changes
     * unless the node status equals the confirming status and the assess node id equals the
     * confirming node id. In any other state the transaction passes with no update, no record and
     * no message.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject evalObj = e.getDataEntities()[0];
        String nodeStatus = evalObj.getString("nodestatus");
        DynamicObject node = evalObj.getDynamicObject("assessnode");
        // The null check on node comes before node.getLong, so an object with no assess node falls
        // through unchanged.
        if (StringUtils.equals(nodeStatus, AssessNodeStatusEnum.CONFIRMING.getStatus())
                && node != null
                && node.getLong("id") == AssessNodeStatusEnum.CONFIRMING.getNodeId().longValue()) {
            int nodeIndex = evalObj.getInt("nodeindex");
            // The current user and one Date are captured once, so the object's modify fields and
            // the record's create and modify fields carry identical values.
            long userId = UserServiceHelper.getCurrentUserId();
            Date now = new Date();
            // 变更评估对象
            this.updateEvalObj(nodeIndex, now, userId, evalObj);
            // 在评估对象的绩效活动记录新增一条记录
            this.addActivityRecord(nodeIndex, evalObj, now, userId);
            // 保存评估对象数据
            ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
            // The terminate status is persisted only here; the activity record was already saved
            // on its own by saveOne in addActivityRecord.
            activityEvaluationObjectDomainService.saveEvaluationObject(new DynamicObject[]{evalObj});
            // 发消息
            this.sendMessage(evalObj);
        }
    }

    /**
     * 描述:变更评估对象
     */
    private void updateEvalObj(int nodeIndex, final Date date, final long userId, final DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】NODESTATUS:{}----------", AssessNodeStatusEnum.TERMINATE.getStatus());
        // Only modifier, modifytime and nodestatus change here, and the object stays unsaved until
        // the caller runs saveEvaluationObject.
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TERMINATE.getStatus());
    }

    /**
     * 描述:新增一条评估对象的绩效活动记录
     */
    private void addActivityRecord(final int nodeIndex, final DynamicObject evaluationObj, final Date date, final long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        // The record starts empty from the entity service and is filled field by field. It links
        // back to the object through actevalobj and carries the terminate node and status, while
        // nodeindex keeps the object's current index.
        DynamicObject activityRecord = activityObjRecordEntityService.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TERMINATE.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TERMINATE.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("description", evaluationObj.get("description"));
        // The object's fsop, fsopisnull and flop values go into the record's ose, oseisnull and
        // ole fields. These keys must stay in onPreparePropertys for the copy to carry data.
        activityRecord.set("ose", evaluationObj.get("fsop"));
        activityRecord.set("oseisnull", evaluationObj.get("fsopisnull"));
        activityRecord.set("ole", evaluationObj.get("flop"));
        // The same user is written as both creator and modifier, with one shared time for
        // createtime and modifytime.
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        // saveOne persists the record at once, separately from the later saveEvaluationObject
        // call.
        activityObjRecordEntityService.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }
    
    /**
     * 描述: 发送消息
     */
    private void sendMessage(final DynamicObject evalObj) {
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        // Finds this object's latest activity record for the confirming status, loading its
        // creator. That creator's id becomes the only recipient of the message.
        DynamicObject activityRecord = activityObjRecordEntityService.queryLastestRecord("creator", evalObj.getLong("id"), AssessNodeStatusEnum.CONFIRMING);
        long userId = activityRecord.getDynamicObject("creator").getLong("id");
        // The map is created with an expected size of 3, but nothing is put into it before
        // sending.
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        // The title is loaded through ResManager under key ConfirmTerminateOp_0 in
        // opmc-epa-opplugin, with the Chinese text as the default.
        msgSendDomainService.sendMessageWithUrl(EPA_CONFIRM_TERMINATE, Collections.singletonList(userId), evalObj, urlParams,
                ResManager.loadKDString("结果确认-已终止", "ConfirmTerminateOp_0", "opmc-epa-opplugin"));
    }
}
