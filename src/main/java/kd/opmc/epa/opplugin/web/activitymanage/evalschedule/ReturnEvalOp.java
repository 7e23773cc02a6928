/*
 * Cancels the return operation for evaluation tasks when the workflow rollback fails. Before the
 * operation's transaction starts, it reads an optional reason from the operation options and
 * collects the ids of all selected rows. It then passes them in one batch to batchRollbackTasks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/**
 *  @Description 评估进程-退回评估
 */
public class ReturnEvalOp extends HRDataBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        OperateOption option = this.getOption();
        // When the caller supplied no reason, this falls back to an empty string.
        String reason = option.getVariableValue("reason", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService=new ActEvalObjManageApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> taskIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        FlowValidateResultBo resultBo = actEvalObjManageApplicationService.batchRollbackTasks(taskIds,reason);
        String code = resultBo.getCode();
        // Any result code other than "1" cancels the whole operation with one message. One failure
        // covers the whole batch, so no row is reported on its own.
        if(!HRStringUtils.equals(code,"1")){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("退回失败，评估对象已不在评估业务活动中。","ReturnEvalOp_0","opmc-epa-opplugin", new Object[0]));
        }
    }
}
