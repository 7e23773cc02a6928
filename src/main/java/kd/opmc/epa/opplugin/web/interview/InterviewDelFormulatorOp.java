/*
 * Operation plugin for removing a handler from an interview task. It has the platform load each
 * task row's process, task status, handler, node and role fields, then registers
 * InterviewDelFormulatorValidator, which reads those fields and performs the removal.
 */
package kd.opmc.epa.opplugin.web.interview;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.interview.validator.InterviewDelFormulatorValidator;

/**
 * 删除面谈处理人
 */
public class InterviewDelFormulatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrunode");
        e.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new InterviewDelFormulatorValidator());
    }
}
