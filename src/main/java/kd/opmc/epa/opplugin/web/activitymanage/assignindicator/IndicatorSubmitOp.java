/*
 * Registers the submit-time validator for indicator assignment. It passes the validator the
 * workflow task id read from the operation option variable "taskId".
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectSubmitValidator;

/**
 * @Description 指标下发——提交
 */

public class IndicatorSubmitOp extends HRDataBaseOp {

    /**
     * 创建校验器
     *
     * @param args 参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        OperateOption operateOption = this.getOption();
        // When the caller sets no "taskId" variable, the string "0" is passed, and the validator
        // parses it as task id 0.
        String taskId = "0";
        if (operateOption.containsVariable("taskId")) {
            taskId = operateOption.getVariableValue("taskId");
        }
        args.addValidator(new EvaluationObjectSubmitValidator(taskId));
    }

}
