/*
 * Returns an indicator cross entry. rutask and indicator are loaded for ReturnEvalCrossValidator,
 * which is the only logic this operation adds, the same field set used by the modify and delete
 * cross operations.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ReturnEvalCrossValidator;

public class ReturnEvalCrossOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rutask");
        e.getFieldKeys().add("indicator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ReturnEvalCrossValidator());
    }


}
