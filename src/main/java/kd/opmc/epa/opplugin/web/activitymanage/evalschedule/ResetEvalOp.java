/*
 * Resets an evaluation task. It loads person, assess node and node status so ResetEvalValidator
 * can decide whether the reset is allowed, and no transaction step is overridden.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ResetEvalValidator;

/**
 * @description: 重置评估任务
 */
public class ResetEvalOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ResetEvalValidator());
    }

}
