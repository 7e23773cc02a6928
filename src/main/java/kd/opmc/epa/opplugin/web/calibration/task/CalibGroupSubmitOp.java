/*
 * After the operation's transaction, submits the whole calibration task named by the "taskId"
 * option, which defaults to "0" and is then passed as task 0.
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibrationTaskApplicationService;

public class CalibGroupSubmitOp extends HRDataBaseOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String taskId = getOption().getVariableValue("taskId", "0");
        // 提交整个任务
        CalibrationTaskApplicationService calibrationTaskService = new CalibrationTaskApplicationService();
        calibrationTaskService.submitTask(Long.parseLong(taskId));
    }
}
