/*
 * Removes cooperators at indicator level. It loads the flow process, task status, handler, flow
 * node and flow role fields and registers EvalCrossDelCooperatorValidator. The checks live in that
 * validator, and this class overrides nothing else.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalCrossDelCooperatorValidator;

/**
 * @description：删除协办人员，指标级别
 */
public class EvalCrossDelCooperatorOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(EvalCrossDelCooperatorOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // These are the same five keys that the task-level EvalDelCooperatorOp loads.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new EvalCrossDelCooperatorValidator());
    }

}
