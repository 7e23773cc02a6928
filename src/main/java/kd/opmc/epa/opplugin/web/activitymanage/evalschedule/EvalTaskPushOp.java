/*
 * Pushes evaluation at task level, loading flow process, task status and handler for
 * EvalTaskPushValidator. Unlike the indicator-level push, it reads task fields rather than
 * indicator and rutask.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalTaskPushValidator;

public class EvalTaskPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new EvalTaskPushValidator());
    }

}
