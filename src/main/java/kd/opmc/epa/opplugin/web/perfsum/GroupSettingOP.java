/*
 * Assigns the group given by the mpgroup operation variable to evaluation objects, then
 * recalculates their performance summaries. The group record read from epa_mpgroup supplies its
 * rule id. That id becomes each object's real calculation rule and decides the manual-rule flag
 * and the revision source. After the loop, all entities are saved through epa_actevalobj and their
 * keys are handed to batchCalPerfSumData with SET_GROUP. Calculation failures are only logged.
 * EvalObjStatusValidator is registered first, and onPreparePropertys lists every field the step
 * reads or writes.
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
 *  @desc :分组设置—— 设置分组后启动汇总计算
 * </pre>
 ************************************************/
public class GroupSettingOP extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(GroupSettingOP.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("mpgroup");
        args.getFieldKeys().add("mprsource");
        args.getFieldKeys().add("mprealrule");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("ismprmodify");
        //分组规则ID
        args.getFieldKeys().add("mprule");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // If the caller passes no mpgroup variable, the default "88888888" is returned. The check
        // below ends the operation in that case.
        String groupid = this.getOption().getVariableValue("mpgroup", "88888888");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_mpgroup");
        // The group record is read once and shared by every entity in the loop. A non-numeric
        // variable makes Long.valueOf throw NumberFormatException.
        DynamicObject mpGroup = serviceHelper.queryOne(Long.valueOf(groupid));

        // With no group chosen or no entities, nothing is saved or recalculated.
        if ("88888888".equals(groupid) || dataEntities.length == 0) return;

        int length = dataEntities.length;
        ArrayList<Long> objids = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            DynamicObject obj = dataEntities[i];
            //是否分组标识
            obj.set("mpgroup", Long.valueOf(groupid));
            //标记分组修订规则标识
            if(0L == mpGroup.getLong("mprule.id")){   //未设置分组规则
                // A rule id of 0 means the group has no rule. The flag is set false and mprsource
                // keeps its loaded value. Any other id sets the flag true and the source to "3".
                obj.set("ismprmodify", false);
            }else{
                obj.set("ismprmodify", true);
                //修订标识
                obj.set("mprsource", "3");
            }
            //真实规则
            obj.set("mprealrule", mpGroup.get("mprule.id"));
            //分组规则标识
            obj.set("mprule", 0L);
            // Every entity's key is collected here, unlike the removal operation, because each one
            // was reassigned.
            objids.add((Long) obj.getPkValue());
        }
        HRBaseServiceHelper entityService = new HRBaseServiceHelper("epa_actevalobj");
        entityService.save(dataEntities);

        //重新计算分组汇总
        try {
            LOG.info("设置分组，重新计算开始。");
            PerfSumCalDomainService perfSumCalDomainService = new PerfSumCalDomainService();
            perfSumCalDomainService.batchCalPerfSumData(objids, PerfSumTaskTypeEnum.SET_GROUP);
        } catch (Exception error) {
             // The exception is swallowed, so the group assignment stays saved even if summation
             // fails; it is logged with its message and stack trace.
             LOG.error("汇总计算报错：", error);
        }
    }
}
