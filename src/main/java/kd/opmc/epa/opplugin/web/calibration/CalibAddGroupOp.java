/*
 * Registers CalibAddGroupValidator for adding a calibration group. It loads keys such as
 * actevalobj, person, employee, perffile, calibactivity, incalibgroup and status, so they are
 * present on the entities that validator checks.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibAddGroupValidator;

/**
 * 新增校准组DynamicOp
 */
public class CalibAddGroupOp extends HRDataBaseOp {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("actevalobj");
		e.getFieldKeys().add("person");
		e.getFieldKeys().add("employee");
		e.getFieldKeys().add("empposrel");
		e.getFieldKeys().add("affiliateadminorg");
		e.getFieldKeys().add("perffile");
		e.getFieldKeys().add("calibactivity");
		e.getFieldKeys().add("incalibgroup");
		e.getFieldKeys().add("status");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CalibAddGroupValidator());
	}


}
