/*
 * Operation plugin for pushing formulation tasks: it asks for person, node and flow-instance
 * fields to be loaded with each record and registers FormulateTaskPushValidator to check the
 * selected records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateTaskPushValidator;

/**
 * 推送任务
 */
public class FormulateTaskPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Person number and name, nodestatus, the assessnode id, nodeindex and formulateflowins
        // are loaded so the validator can read them from each record.
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessnode.id");
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("formulateflowins");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(
                new FormulateTaskPushValidator()
        );
    }
}
