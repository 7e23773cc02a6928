/*
 * Syncs adjusted calibration task handlers to the running workflow, and adds no validators. For
 * each group, the procentry rows flagged ischange become CalibrationRuNodeBo items holding the
 * handler user, task id and node status. These items are wrapped in a CalibrationWFRunBo and
 * passed to CalibrationFlowRunDomainService.adjustCalibrationWFHandler. A result code of 0 aborts
 * the operation with a KDBizException.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 调整校准任务处理人
 */
public class CalibGroupChangeHandlerOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(CalibGroupChangeHandlerOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null) {
            //同步校准处理人到校准流程实例节点的处理人
            CalibrationFlowRunDomainService calibrationFlowRunDomainService = new CalibrationFlowRunDomainService();
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity != null) {
                    DynamicObjectCollection procEntry = dataEntity.getDynamicObjectCollection("procentry");
                    // A group with a null or empty procentry is skipped; the groups after it are
                    // still sent.
                    if (procEntry == null || procEntry.isEmpty()) {
                        continue;
                    }
                    // Each group gets a node list of its own, so only its nodes are sent.
                    List<CalibrationRuNodeBo> calibrationRuNodeBoS = new ArrayList<>(10);
                    //构建校准任务调度信息
                    buildCalibrationWFRunBos(calibrationRuNodeBoS, procEntry);
                    //同步校准处理人到工作流
                    CalibrationWFRunBo calibrationWFRunBo = new CalibrationWFRunBo();
                    calibrationWFRunBo.setCalibrationRuNodeBoList(calibrationRuNodeBoS);
                    CommonResultBo commonResultBo = calibrationFlowRunDomainService.adjustCalibrationWFHandler(Collections.singletonList(calibrationWFRunBo));
                    // A code of 0 is read as failure and reported as a handler having already
                    // submitted the calibration task. The thrown exception stops the operation.
                    if (0 == commonResultBo.getCode()) {
                        throw new KDBizException(ResManager.loadKDString("存在校准人已提交校准任务，无法调整处理人。",
                                "CalibGroupChangeHandlerOp_0", "opmc-epa-formplugin",
                                new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 构建校准任务调度信息:人员变更后的处理
     */
    public void buildCalibrationWFRunBos(final List<CalibrationRuNodeBo> nodeList, final DynamicObjectCollection procEntry) {
            if (procEntry != null) {
                for (int i = 0; i < procEntry.size(); i++) {
                    DynamicObject entry = procEntry.get(i);
                    // Only rows whose ischange is true become nodes, and each node has a one-user
                    // list. For example, a changed row with dealuser 7 and taskid 55 yields users
                    // [7], task 55 and that row's nodestatus.
                    if (entry != null && entry.getBoolean("ischange")) {
                        CalibrationRuNodeBo nodeBo = new CalibrationRuNodeBo();
                        //校准处理人id
                        Long userId = entry.getLong("dealuser.id");
                        //任务节点id
                        Long taskid = entry.getLong("taskid");
                        //节点状态
                        String nodestatus = entry.getString("nodestatus");
                        nodeBo.setUserIdList(Collections.singletonList(userId));
                        nodeBo.setTaskId(taskid);
                        nodeBo.setNodeStatus(nodestatus);
                        nodeList.add(nodeBo);
                    }
                }
            }
        }
}
