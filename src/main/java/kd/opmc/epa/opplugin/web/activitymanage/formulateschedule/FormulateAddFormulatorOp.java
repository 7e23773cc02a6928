/*
 * Operation plugin for adding a formulator: it asks for the flow fields to be loaded and registers
 * FormulateAddFormulatorValidator to check the selected records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAddFormulatorValidator;

/**
 * 新增制定人op
 */
public class FormulateAddFormulatorOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		// The same four flow fields as the add-cooperator operation are loaded so the validator
		// can read them.
		evt.getFieldKeys().add("flowruproc");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateAddFormulatorValidator());
	}
}
