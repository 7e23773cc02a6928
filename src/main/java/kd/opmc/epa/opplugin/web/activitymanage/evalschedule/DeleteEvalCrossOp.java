/*
 * Deletes an evaluation-task indicator cross entry. It loads the rutask and indicator fields and
 * registers DeleteEvalCrossValidator, so every check comes from that validator and no transaction
 * step is overridden.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.DeleteEvalCrossValidator;

/**
 * @description: 删除评估任务指标
 */
public class DeleteEvalCrossOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rutask");
        e.getFieldKeys().add("indicator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new DeleteEvalCrossValidator());
    }

}
