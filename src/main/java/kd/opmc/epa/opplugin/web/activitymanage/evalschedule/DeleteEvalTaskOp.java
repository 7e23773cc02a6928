/*
 * Deletes a whole evaluation task. It loads the flow process, task status, handler, flow role and
 * node index fields and registers DeleteEvalTaskValidator, which decides whether the delete may
 * proceed. No other step of the operation is overridden.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.DeleteEvalTaskValidator;

/**
 * @description: 删除整个评估任务数据
 */
public class DeleteEvalTaskOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrurole");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new DeleteEvalTaskValidator());
    }

}
