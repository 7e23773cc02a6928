/*
 * Operation plugin for adjusting a cooperator: it asks for the flow fields and task status to be
 * loaded with each record and registers FormulateAdjustCooperatorValidator to check the selected
 * records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAdjustCooperatorValidator;

/**
 * 调整协作人op
 */
public class FormulateAdjustCooperatorOp extends HRDataBaseOp {

	private static final Log LOG = LogFactory.getLog(FormulateAdjustCooperatorOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		evt.getFieldKeys().add("flowruproc");
		// Unlike the add operations, taskstatus is loaded here as well, alongside flowruproc,
		// handler, flowrunode and flowrurole, for the validator to read.
		evt.getFieldKeys().add("taskstatus");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateAdjustCooperatorValidator());
	}
}
