/*
 * Adds CalibActivityObjDeleteValidator to the delete of calibration activity members. It loads
 * actevalobj.id so each member's evaluation object id is present on the entities the validator
 * receives.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibActivityObjDeleteValidator;

/**
 * 删除校准活动人员
 */
public class CalibActivityObjDeleteOp extends HRDataBaseOp {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("actevalobj.id");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new CalibActivityObjDeleteValidator());
	}
}
