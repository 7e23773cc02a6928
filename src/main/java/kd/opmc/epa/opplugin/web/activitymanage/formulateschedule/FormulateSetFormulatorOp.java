/*
 * Operation plugin for setting a formulator: it registers FormulateSetFormulatorValidator to check
 * the selected records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateSetFormulatorValidator;

/**
 * 设置制定人op
 */
public class FormulateSetFormulatorOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		// Only flowruproc is requested here, unlike the sibling operations, which also load
		// handler, flowrunode and flowrurole.
		evt.getFieldKeys().add("flowruproc");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateSetFormulatorValidator());
	}

}
