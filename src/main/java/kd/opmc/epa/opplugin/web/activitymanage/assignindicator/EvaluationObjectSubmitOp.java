/*
 * Runs the submit operation for evaluation objects. It asks the framework to load the area-entry
 * fields and the node, status and audit fields, and registers EvaluationObjectValidator to check
 * each object before the transaction. Once the transaction ends, it moves every submitted object
 * to the TARGET_FORMULATED node and status, stamped with the current user and time. The objects
 * are then saved, and their activity record information is updated, through one application
 * service instance. The save runs before the record update.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectValidator;

/**
 * @Description 评估对象——提交
 */
public class EvaluationObjectSubmitOp extends HRDataBaseOp {

    /**
     * 操作前准备数据
     *
     * @param args 参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The areaentry sub-fields, activity and assgroup are loaded so the validator and the
        // application service can read them from the data entities.
        args.getFieldKeys().add("areaentry.areareg");
        args.getFieldKeys().add("areaentry.areains");
        args.getFieldKeys().add("areaentry.areaconf");
        args.getFieldKeys().add("activity");
        args.getFieldKeys().add("assgroup");
        // assessnode, nodestatus, modifier and modifytime are listed because
        // endOperationTransaction writes all four before saving.
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("modifytime");
    }

    /**
     * 添加校验器
     *
     * @param args 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvaluationObjectValidator());
    }

    /**
     * 事务操作结束后
     *
     * @param e 事务参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取操作提交的实体
        DynamicObject[] dataEntities = e.getDataEntities();
        // One user id and one timestamp are taken before the loop, so every object in the batch
        // gets the same modifier and modify time.
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        // 迭代遍历对评估对象修改流程相关参数
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
            dataEntity.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            dataEntity.set("modifier", userId);
            dataEntity.set("modifytime", currentDate);
        }
        // Both calls receive the same array. The save comes first, so updateActivityRecordInfo
        // gets objects already carrying the new node and status.
        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        // 保存评估实体集合
        activityEvaluationObjectApplicationService.save(dataEntities);
        // 更新评估对象的活动记录信息
        activityEvaluationObjectApplicationService.updateActivityRecordInfo(dataEntities);
    }
}
