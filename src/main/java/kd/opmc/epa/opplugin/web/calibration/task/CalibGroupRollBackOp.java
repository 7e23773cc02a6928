/*
 * Rolls back a whole calibration task from a calibration group. Before the transaction, the task
 * is rolled back using the "taskId" option and an optional reason. The reason is sent as
 * LocaleString JSON and reduced here to its text for the current locale. After the transaction,
 * the task's calibration records are removed and the score and level are re-synchronised for the
 * group given by "pkId".
 */
package kd.opmc.epa.opplugin.web.calibration.task;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibrationTaskApplicationService;

public class CalibGroupRollBackOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // A missing taskId defaults to "0", which is parsed as task 0.
        String taskId = getOption().getVariableValue("taskId", "0");
        getOption().getVariableValue("pkId");
        String reason = getOption().getVariableValue("reason");
        // An empty reason is passed through unchanged instead of being parsed as JSON.
        if (HRStringUtils.isNotEmpty(reason)) {
            LocaleString reasonMulti = JSON.parseObject(reason, LocaleString.class);
            reason = reasonMulti.getLocaleValue();
        }
        // 退回整个任务
        CalibrationTaskApplicationService calibrationTaskService = new CalibrationTaskApplicationService();
        calibrationTaskService.rollbackTask(Long.parseLong(taskId), reason);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String taskId = getOption().getVariableValue("taskId", "0");
        // pkId must be present and numeric, because Long.valueOf below throws otherwise.
        String calibGroupId = getOption().getVariableValue("pkId");
        CalibGroupApplicationService calibGroupService = new CalibGroupApplicationService();
        // Records are removed first, so the sync that follows works without this task's
        // calibration records.
        calibGroupService.removeCalibRecordByTaskId(Long.parseLong(taskId));
        calibGroupService.synCalibTaskScoreAndLevel(Collections.singletonList(Long.valueOf(calibGroupId)));
    }
}
