/*
 * Operation plugin that only registers CalibGroupSetValidator; its property and transaction hooks
 * just call the base class, so no data is changed here.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupSetValidator;

public class CalibGroupSetOp extends HRDataBaseOp {


    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // Every rule this operation enforces comes from the validator.
        e.addValidator(new CalibGroupSetValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
