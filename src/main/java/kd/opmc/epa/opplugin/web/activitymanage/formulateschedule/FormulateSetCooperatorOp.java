/*
 * Operation plugin for setting a cooperator: it asks for the flow fields and task status to be
 * loaded with each record and registers FormulateSetCooperatorValidator to check them.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateSetCooperatorValidator;

/**
 * 设置协作人op
 */
public class FormulateSetCooperatorOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		evt.getFieldKeys().add("flowruproc");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
		// taskstatus is added last here but ends up in the same loaded field set as the adjust and
		// delete operations.
		evt.getFieldKeys().add("taskstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateSetCooperatorValidator());
	}
}
