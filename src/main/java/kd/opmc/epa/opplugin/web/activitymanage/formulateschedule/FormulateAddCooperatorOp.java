/*
 * Operation plugin for adding a cooperator: it asks for the flow fields to be loaded with each
 * record and registers FormulateAddCooperatorValidator to check the selected records.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAddCooperatorValidator;

/**
 * 新增协作人op
 */
public class FormulateAddCooperatorOp extends HRDataBaseOp {
	private static final Log LOG = LogFactory.getLog(FormulateAddCooperatorOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		// flowruproc, handler, flowrunode and flowrurole are added to the loaded fields so the
		// validator can read them from each record.
		evt.getFieldKeys().add("flowruproc");
		evt.getFieldKeys().add("handler");
		evt.getFieldKeys().add("flowrunode");
		evt.getFieldKeys().add("flowrurole");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs evt) {
		evt.addValidator(new FormulateAddCooperatorValidator());
	}
}
