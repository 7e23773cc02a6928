/*
 * Resets tasks whose evaluation is complete. It loads person, assess node, node status, assess
 * status and node index for ResetEvalCompleteValidator and adds no further logic. It loads two
 * more fields than ResetEvalOp.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ResetEvalCompleteValidator;

/**
 * @description: 重置评估已完成状态的任务
 */
public class ResetEvalCompleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new ResetEvalCompleteValidator());
    }

}
