/*
 * Operation plugin for deleting a cooperator: it asks for the flow fields and task status to be
 * loaded with each record and registers FormulateDelCooperatorValidator to check the selected
 * records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateDelCooperatorValidator;

/**
 * 删除协作人op
 */
public class FormulateDelCooperatorOp extends HRDataBaseOp {

	private static final Log LOG = LogFactory.getLog(FormulateDelCooperatorOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		evt.getFieldKeys().add("flowruproc");
		// taskstatus joins flowruproc, handler, flowrunode and flowrurole in the loaded fields,
		// the same set the adjust operations request.
		evt.getFieldKeys().add("taskstatus");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateDelCooperatorValidator());
	}
}
