/*
 * Handles the "disagree" step of result confirmation. A validator first rejects each evaluation
 * object whose nodestatus is not CONFIRMING. Inside the transaction, the first object is moved to
 * the TO_BE_APPEAL node and status. An activity record is written carrying the object's
 * description and its fsop, fsopisnull and flop values, and the object is saved. A message of type
 * EPA_CONFIRM_DISAGREE then goes to the creator of the latest CONFIRMING record for that object.
 * Unlike the completion step, the node index is never cleared and no score source is set.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

/**
 * @Description Job结果确认 - 不认同
 */
public class ConfirmDisagreeOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmDisagreeOp.class);

    /**
     * 流程关联消息类型 EPA结果确认-不认同
     */
    private static final Long EPA_CONFIRM_DISAGREE = 1802964291129850880L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The super call keeps the base operation's field keys before this list is appended.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessperiod");
        e.getFieldKeys().add("assessyear");
        e.getFieldKeys().add("activity.id");
        // activity.name and the person fields are not read in this class. They are loaded onto the
        // object that sendMessage hands to the message service.
        e.getFieldKeys().add("activity.name");
        e.getFieldKeys().add("perforg.id");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("person.name");
        // description is listed because addActivityRecord copies it into the record.
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("fsopisnull");
        e.getFieldKeys().add("flop");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 状态校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 校验状态字段
                    DynamicObject data = dataEntity.getDataEntity();
                    // The comparison is on the stored status string. Any status other than
                    // CONFIRMING, including CONFIRMED or TO_BE_APPEAL, is rejected.
                    if (!StringUtils.equals(data.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMING.getStatus())) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅支持对状态为“确认中”的数据操作结果确认。", "ConfirmDisagreeOp_0", "opmc-epa-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取当前操作的评估对象
        DynamicObject evalObj = e.getDataEntities()[0];
        // The node index is passed unchanged to both the update and the record, because
        // disagreement does not move the object to another node.
        int nodeIndex = evalObj.getInt("nodeindex");
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        // ---------------修改评估对象节点的状态数据---------------
        updateEvalObj(nodeIndex, now, userId, evalObj);

        // ---------------添加评估对象所对应的记录---------------
        addActivityRecord(nodeIndex, evalObj, now, userId);

        // 保存评估实体集合
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // The object is saved before the message is sent, so the message service gets the object
        // already carrying TO_BE_APPEAL.
        activityEvaluationObjectDomainService.saveEvaluationObject(new DynamicObject[]{evalObj});
        // ---------------发送消息---------------
        sendMessage(evalObj);
    }

    /**
     * 修改评估对象
     *
     * @param nodeIndex        节点序号
     * @param date             操作时间
     * @param userId           用户id
     * @param evaluationObject 评估对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObject) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId(),
                nodeIndex, AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
        evaluationObject.set("modifier", userId);
        evaluationObject.set("modifytime", date);
        evaluationObject.set("assessnode", AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId());
        // There is no last-node check here. The object stays on its current node with status
        // TO_BE_APPEAL and never becomes COMPLETED through this operation.
        evaluationObject.set("nodeindex", nodeIndex);
        evaluationObject.set("nodestatus", AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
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
        DynamicObject activityRecord = activityObjRecordEntityService.generateEmptyDynamicObject();
        // 设置数据
        activityRecord.set("actevalobj", evaluationObject.getLong("id"));
        // The record stores the same TO_BE_APPEAL node and status that were just set on the
        // object.
        activityRecord.set("assessnode", AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        // starttype is fixed at "20", matching the value ConfirmCompleteOp writes.
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObject.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObject.getInt("assessyear"));
        activityRecord.set("activity", evaluationObject.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObject.getLong("perforg.id"));
        // The object's description is copied to the record, a field ConfirmCompleteOp does not
        // copy.
        activityRecord.set("description", evaluationObject.get("description"));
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

    /**
     * Job结果确认 - 不认同 - 发送消息
     *
     * @param evalObj 评估对象
     */
    private void sendMessage(DynamicObject evalObj) {
        // 查询确认中节点最近一条记录的创建人
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        // Fetches the most recent activity record for this object at the CONFIRMING node, loading
        // only its creator field.
        DynamicObject activityRecord = activityObjRecordEntityService.queryLastestRecord("creator", evalObj.getLong("id"), AssessNodeStatusEnum.CONFIRMING);
        // creator is a reference object, so the user id is read from its id. That user is the only
        // recipient.
        long userId = activityRecord.getDynamicObject("creator").getLong("id");
        // 构建有关url需要的参数
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        // 发送消息
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        // Sends one message of type EPA_CONFIRM_DISAGREE to that single user, with the evaluation
        // object as context, the URL parameter map and the localized title.
        msgSendDomainService.sendMessageWithUrl(EPA_CONFIRM_DISAGREE, Collections.singletonList(userId), evalObj, urlParams,
                ResManager.loadKDString("结果确认-不认同", "ConfirmDisagreeOp_1", "opmc-epa-opplugin"));
    }
}
