/*
 * Operation plugin for deleting a formulator: it asks for the flow fields and task status to be
 * loaded and registers FormulateDelFormulatorValidator to check the selected records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateDelFormulatorValidator;

/**
 * 删除制定人op
 */
public class FormulateDelFormulatorOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		evt.getFieldKeys().add("flowruproc");
		// taskstatus is loaded beside the four flow fields so the validator can read each record's
		// task status.
		evt.getFieldKeys().add("taskstatus");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateDelFormulatorValidator());
	}
}
