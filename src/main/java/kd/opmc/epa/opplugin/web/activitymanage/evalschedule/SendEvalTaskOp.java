/*
 * Plugin for forwarding evaluation tasks. It asks the platform to load each selected row's
 * process, task status and handler fields, and it registers SendEvalTaskValidator to check the
 * rows before the operation runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.SendEvalTaskValidator;

/**
 *  @Description 评估进程-转发
 */
public class SendEvalTaskOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SendEvalTaskValidator());
    }
}
