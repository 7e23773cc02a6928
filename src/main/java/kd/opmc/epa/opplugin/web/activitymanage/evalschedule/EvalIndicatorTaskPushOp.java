/*
 * Pushes evaluation at indicator level. It loads indicator and rutask for
 * EvalIndicatorTaskPushValidator and adds no transaction logic, so all gating happens in that
 * validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalIndicatorTaskPushValidator;

/**
 * @description: 指标级别推动
 */
public class EvalIndicatorTaskPushOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("indicator");
        e.getFieldKeys().add("rutask");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new EvalIndicatorTaskPushValidator());
    }

}
