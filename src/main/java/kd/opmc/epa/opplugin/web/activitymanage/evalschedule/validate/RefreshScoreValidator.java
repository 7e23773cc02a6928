/*
 * Blocks score recalculation for any selected row whose evaluation object is no longer at the
 * evaluation node.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description 效评人员清单-重新算分
 */
public class RefreshScoreValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String nodeStatus = dataEntity.getDataEntity().getString("nodestatus");
            Long assessNode = dataEntity.getDataEntity().getLong("assessnode.id");
            // The enum is resolved from the node id and node status together. Only EVALUATED and
            // EVALUATING pass, so a pair that resolves to any other value, or to nothing, is
            // rejected with the person's name and number.
            AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(assessNode, nodeStatus);
            if(nodeStatusEnum != AssessNodeStatusEnum.EVALUATED && nodeStatusEnum != AssessNodeStatusEnum.EVALUATING) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在评估节点，不支持重新算分。", "RefreshScoreOp_0", "opmc-epa-opplugin",
                        new Object[]{dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")}));
            }
        }
    }
}
