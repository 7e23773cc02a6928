/*
 * Checks evaluation objects before their summary group is set or removed. Only an object that
 * still takes part in its activity (assessstaus not exited) and stands at the result-summary node
 * (PassNodeConstants.SUMMARY_PERFORMANCE) with a to-be-summed or summing status may be changed;
 * any other object gets an error and is left out.
 */
package kd.opmc.epa.opplugin.web.perfsum.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 汇总分组：评估对象状态校验器
 */
public class EvalObjStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 结果汇总节点下允许的状态
        List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject evalObj = dataEntity.getDataEntity();
            boolean atPerfSum = PassNodeConstants.SUMMARY_PERFORMANCE == evalObj.getLong("assessnode.id")
                    && statusList.contains(evalObj.getString("nodestatus"));
            if (!atPerfSum || AssessStausEnum.Exited.getStatus().equals(evalObj.getString("assessstaus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("仅“结果汇总”节点待汇总、汇总中的评估对象可设置或取消分组。",
                        "EvalObjStatusValidator_0", "opmc-epa-opplugin"));
            }
        }
    }
}
