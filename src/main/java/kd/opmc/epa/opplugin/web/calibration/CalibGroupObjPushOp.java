/*
 * Adds CalibGroupObjPushValidator to the push of calibration group objects. Field loading is left
 * to the base class. The transaction hook is overridden with an empty body, so the base class
 * version of it is not invoked.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupObjPushValidator;

public class CalibGroupObjPushOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CalibGroupObjPushValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

	}

}
