/*
 * Clears the group assignment of evaluation objects and then recalculates their performance
 * summaries. EvalObjStatusValidator is registered to check the entities before the transaction
 * step runs. That step resets the group, real rule, manual-rule flag and revision source on each
 * grouped object and saves the whole array through the epa_actevalobj helper. It then passes the
 * collected primary keys to batchCalPerfSumData with the CANCEL_GROUP task type. A failure in the
 * recalculation is only logged, so the save is kept.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.opplugin.web.perfsum.validator.EvalObjStatusValidator;

/***********************************************
 *
 * <pre>
 *  @desc :取消分组
 * </pre>
 ************************************************/
public class GroupRemoveOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(GroupRemoveOP.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These keys are listed so that the loaded entities carry the fields that the validator
        // reads and that the reset below writes.
        args.getFieldKeys().add("mpgroup");
        //已评估标识，查询验证用
        args.getFieldKeys().add("assessstaus");
        //节点标识，查询验证用
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        //主流程标识
        args.getFieldKeys().add("nodestatus");

        //是否手工设置计算规则
        args.getFieldKeys().add("ismprmodify");

        // 修订信息标识
        args.getFieldKeys().add("mprsource");
        //真实计算规则
        args.getFieldKeys().add("mprealrule");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch returns before anything is saved or any summary task is started.
        if (dataEntities.length == 0) return;

        int length = dataEntities.length;
        ArrayList<Long> objids = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            DynamicObject obj = dataEntities[i];
            // An object with no group is skipped. It is neither reset nor added to objids, but it
            // is still in the array saved below.
            if(obj.get("mpgroup") == null) continue;
            //是否分组标识
            obj.set("mpgroup", 0L);
            //真实计算规则
           obj.set("mprealrule", 0L);
            //修订标识
           obj.set("ismprmodify", false);
           // 修订来源
            obj.set("mprsource", "2");
            // Only objects that were actually reset are recalculated. The primary key is cast to
            // Long.
            objids.add((Long) obj.getPkValue());
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        // The whole array is saved, including the objects skipped above.
        serviceHelper.save(dataEntities);

       //重新计算分组汇总
        try {
           PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
            LOG.info("取消分组，重新计算开始。");
           perfSumCalDomainService.batchCalPerfSumData(objids, PerfSumTaskTypeEnum.CANCEL_GROUP);
        } catch (Exception error) {
             // The exception is swallowed, so the operation still succeeds. It is logged with its
             // message and stack trace.
             LOG.error("汇总计算报错：", error);
        }
    }
}
