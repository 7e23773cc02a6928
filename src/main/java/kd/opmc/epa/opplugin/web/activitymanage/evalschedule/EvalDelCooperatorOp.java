/*
 * Removes cooperators at task level. The five flow and task fields are loaded for
 * EvalDelCooperatorValidator, which carries every check. The field list matches the
 * indicator-level EvalCrossDelCooperatorOp, so a change to one usually belongs in both.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalDelCooperatorValidator;

/**
 * @description：删除协办人，任务级别
 */
public class EvalDelCooperatorOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(EvalDelCooperatorOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    /**
     * 设置校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new EvalDelCooperatorValidator());
    }
}
