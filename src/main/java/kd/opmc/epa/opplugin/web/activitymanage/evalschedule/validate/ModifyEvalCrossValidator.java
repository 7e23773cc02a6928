/*
 * Sends all selected rows in one batch to the cross-evaluation handler change, using the evaluator
 * value from the "evaluaties" option, which defaults to an empty string. It then reports each
 * row's failure using the error text the service returns.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class ModifyEvalCrossValidator extends AbstractValidator {

    @Override
    public void validate() {
        OperateOption option = this.getOption();
        String evaluator = option.getVariableValue("evaluaties", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<DynamicObject> modifyList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        Map<Long, AssignHandlerVO> resultMap = actEvalObjManageApplicationService.modifyEvalPersonCross(modifyList, evaluator);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            AssignHandlerVO result = resultMap.get((Long) dataEntity.getBillPkId());
            // Results are matched by bill primary key; a failed row carries the service's own
            // error message unchanged.
            if (!result.isSucess()) {
                addErrorMessage(dataEntity, result.getErrorMessage());
            }
        }
    }
}
