/*
 * Modifies an indicator cross entry. rutask and indicator are loaded so ModifyEvalCrossValidator
 * can check them, and no other operation step is overridden.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ModifyEvalCrossValidator;

public class ModifyEvalCrossOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rutask");
        e.getFieldKeys().add("indicator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ModifyEvalCrossValidator());
    }

}
