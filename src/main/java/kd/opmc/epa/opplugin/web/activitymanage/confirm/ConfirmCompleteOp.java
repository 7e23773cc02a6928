/*
 * Handles the "confirm, no objection" step of result confirmation. Inside the operation
 * transaction it takes the first evaluation object and stamps it with the CONFIRMED node and
 * status and the CFSOP score source. When the object's node index equals the number of time plan
 * entries, it closes the object out as COMPLETED. It then writes an activity record that snapshots
 * the node and the fsop, fsopisnull and flop values, saves the object, and syncs the to-do message
 * to PSS. The record takes the node index read before the update, so it keeps the node number even
 * when the object's nodeindex has been cleared.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

/**
 * @Description Job结果确认 - 确认无异议
 */
public class ConfirmCompleteOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmCompleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The super call keeps whatever field keys the base operation adds before this class
        // appends its own.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessperiod");
        e.getFieldKeys().add("assessyear");
        e.getFieldKeys().add("activity.id");
        e.getFieldKeys().add("perforg.id");
        // activity.timeplanentry is needed because updateEvalObj compares its size with nodeindex
        // to detect the last node. completetime and assessstaus are listed because that branch
        // writes them.
        e.getFieldKeys().add("activity.timeplanentry");
        e.getFieldKeys().add("completetime");
        // fsop, fsopisnull and flop are read only to be copied into the activity record as ose,
        // oseisnull and ole. fsopsource is written by updateEvalObj.
        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("fsopisnull");
        e.getFieldKeys().add("flop");
        e.getFieldKeys().add("fsopsource");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取当前操作的评估对象
        DynamicObject evalObj = e.getDataEntities()[0];
        // Read before updateEvalObj, whose last-node branch sets nodeindex to null. This int is
        // what the activity record receives.
        int nodeIndex = evalObj.getInt("nodeindex");

        // The same user id and timestamp are shared by the object update and the new record, so
        // their modify times match.
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();

        // ---------------修改评估对象节点的状态数据---------------
        updateEvalObj(nodeIndex, now, userId, evalObj);

        // ---------------添加评估对象所对应的记录---------------
        addActivityRecord(nodeIndex, evalObj, now, userId);

        // 保存评估实体集合
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // The service takes an array, so the single object is wrapped. The activity record has
        // already been saved separately by addActivityRecord.
        activityEvaluationObjectDomainService.saveEvaluationObject(new DynamicObject[]{evalObj});

        // 同步待办给PSS
        TodoMsgUtils.syncTodoMsgToPSS(evalObj, TodoMsgUtils.CONFIRM_COMPLETE);
    }

    /**
     * 修改评估对象节点的状态数据
     *
     * @param nodeIndex        节点序号
     * @param date             当前时间
     * @param userId           当前用户id
     * @param evaluationObject 当前评估对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObject) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", AssessNodeStatusEnum.CONFIRMED.getNodeId(),
                nodeIndex, AssessNodeStatusEnum.CONFIRMED.getStatus());
        evaluationObject.set("modifier", userId);
        evaluationObject.set("modifytime", date);
        // nodeindex is written back with the value just read, so a non-last node keeps its
        // position.
        evaluationObject.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        evaluationObject.set("nodeindex", nodeIndex);
        evaluationObject.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        // fsop数据来源
        evaluationObject.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());
        // 一个考核活动的最大节点
        DynamicObjectCollection timeplanEntry = evaluationObject.getDynamicObjectCollection("activity.timeplanentry");
        // Node indexes are compared with the entry count as 1-based. For example, with 3 time plan
        // entries, nodeIndex 3 is the last node and completes the object. nodeIndex 2 leaves it on
        // node 2 with status CONFIRMED.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        // 若是没有下一个节点，说明评估对象已经完成
        if (isLastNode) {
            // Completion overwrites the node values set above with null. A completed object
            // therefore has no current node, only assessstaus COMPLETED and a completetime.
            evaluationObject.set("nodestatus", null);
            evaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaluationObject.set("assessnode", null);
            evaluationObject.set("nodeindex", null);
            evaluationObject.set("completetime", date);
        }
    }

    /**
     * 添加评估对象的绩效活动记录
     *
     * @param nodeIndex        节点序号
     * @param evaluationObject 评估对象
     * @param date             当前日期
     * @param userId           当前用户
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObject, Date date, long userId) {

        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // 初始化绩效活动记录对象
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        // The record starts empty from the entity service, is filled field by field, and is stored
        // by saveOne, apart from the evaluation object's own save.
        DynamicObject activityRecord = activityObjRecordEntityService.generateEmptyDynamicObject();
        // 设置数据
        activityRecord.set("actevalobj", evaluationObject.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        // starttype is fixed at "20" here, the same value ConfirmDisagreeOp writes.
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObject.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObject.getInt("assessyear"));
        activityRecord.set("activity", evaluationObject.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObject.getLong("perforg.id"));
        // The object's fsop values are copied under the record's ose and ole names.
        activityRecord.set("ose", evaluationObject.get("fsop"));
        activityRecord.set("oseisnull", evaluationObject.get("fsopisnull"));
        activityRecord.set("ole", evaluationObject.get("flop"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        // 保存绩效活动记录
        activityObjRecordEntityService.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }
}
