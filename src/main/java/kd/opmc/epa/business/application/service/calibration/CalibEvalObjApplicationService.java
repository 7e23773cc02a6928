/*
 * Application service of evaluation objects (epa_actevalobj) at the calibration node: whether a
 * node of an activity's time plan (timeplanentry, its node in "activity") is the calibration node,
 * and the state of an object whose calibration has ended.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @description: 校准评估对象应用服务
 */
public class CalibEvalObjApplicationService {

    /**
     * 时间计划中该下标（从0起）的节点是否为绩效校准节点
     */
    public boolean isCalibNode(DynamicObjectCollection timeplanEntry, int index) {
        return index >= 0 && index < timeplanEntry.size()
                && timeplanEntry.get(index).getLong("activity.id") == PassNodeConstants.PERF_CALIBRATION;
    }

    /**
     * 评估对象校准完成：停在校准节点（nodeIndex 为其在时间计划中的序号）、状态为已校准；校准节点是活动的最后节点时，
     * 评估对象考核完成，不再停在任何节点
     */
    public void assembleCompletedEvaObj(boolean isLastNode, DynamicObject evaObj, Date date, Integer nodeIndex) {
        evaObj.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        evaObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        evaObj.set("nodeindex", nodeIndex);
        if (isLastNode) {
            evaObj.set("assessnode", null);
            evaObj.set("nodestatus", null);
            evaObj.set("nodeindex", null);
            evaObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaObj.set("completetime", date);
        }
    }
}
