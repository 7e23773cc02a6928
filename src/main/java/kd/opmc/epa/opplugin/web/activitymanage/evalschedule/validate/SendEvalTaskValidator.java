/*
 * Sends evaluation tasks, or target-formulation tasks when the OP_SOURCE option is formulate, for
 * the selected flow tasks, and reports rows that could not be sent. Each row's evaluation object
 * is loaded first. The mode then decides which task ids go to sendTask. A second pass turns
 * missing or false results into messages that depend on the mode.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description 效评人员清单-发送评估任务/制定任务
 */
public class SendEvalTaskValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        OperateOption option = this.getOption();
        List<Long> taskIds = new ArrayList<>(10);
        // 制定操作
        if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                DynamicObject objDy = objMap.get(objId);
                // All three tests must hold: the node status is target formulating, the node id
                // read as a string equals the formulating label id, and nodeindex equals the
                // enum's node id. A row failing any of them is reported here and never sent.
                if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                        && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                        && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                    long taskId = (long) dataEntity.getDataEntity().getPkValue();
                    taskIds.add(taskId);
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的考核进度已不在“指标制定-制定中”，不支持发送制定任务。", "SendEvalTaskOp_0", "opmc-epa-opplugin",
                            new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                }
            }
        } else {
            // In eval mode, rows are chosen by task status alone, keeping only those waiting to be
            // sent. The other rows get no error at this point.
            taskIds = Arrays.stream(dataEntities)
                    .filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"),
                            FlowRuTaskStatusEnum.BE_WAITTING.getCode()))
                    .map(dataEntity -> (long) dataEntity.getDataEntity().getPkValue())
                    .collect(Collectors.toList());
        }
        Map<Long, Boolean> resultMap = actEvalObjManageApplicationService.sendTask(taskIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            // Results are keyed by bill id. A row that was never sent has no entry, and null is
            // handled as a failure, the same as false.
            Boolean success = resultMap.get((Long) dataEntity.getBillPkId());
            if (success == null || !success) {
                if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))) {
                    long taskId = (long) dataEntity.getDataEntity().getPkValue();
                    // Rows outside taskIds already got the not-in-formulating message above, so
                    // only rows that were sent but failed get a second message here.
                    if (taskIds.contains(taskId)) {
                        // 下发异常而造成失败
                        addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“等待中”的数据才能发送制定任务。", "SendEvalTaskOp_1",
                                "opmc-epa-opplugin",new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                    }
                } else {
                    // In eval mode, any row that was not sent or did not succeed gets the
                    // no-longer-waiting message with the handler's name. This includes rows
                    // filtered out for their status.
                    addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估人“{2}”在当前节点的评估任务已不在“等待中”。", "SendEvalTaskOp_2",
                            "opmc-epa-opplugin",new Object[]{objDy.getString("person.name"), objDy.getString("person.number"),
                                    dataEntity.getDataEntity().getString("handler.name")}));
                }
            }
        }
    }
}
