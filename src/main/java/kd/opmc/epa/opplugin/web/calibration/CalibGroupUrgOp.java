/*
 * Operation plugin that registers CalibGroupUrgValidator and adds ruproc and datastatus to the
 * fields to load; its transaction hook has an empty body and does not call the base class, so the
 * operation changes no data here.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupUrgValidator;

public class CalibGroupUrgOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(CalibGroupUrgOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        // These two fields are the only ones added to the load list, and nothing in this class
        // reads them.
        args.getFieldKeys().add("ruproc");
        args.getFieldKeys().add("datastatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new CalibGroupUrgValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {

    }
}
