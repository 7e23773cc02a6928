/*
 * Validates evaluation objects before submit against the score system of their activity's
 * assessment form. It loads the activity of the first object, reads its assessform id, and asks
 * the application service for the rule that holds the score system. It then queries, once for the
 * whole batch, two maps keyed by evaluation object: the generated area instances and the area
 * configuration ids. Each object is checked by validateEvalObj, and every message returned becomes
 * a fatal error on that object.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * @Description 评估对象——提交前校验
 */
public class EvaluationObjectValidator extends AbstractValidator {

    /**
     * 提交前校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns here, before dataEntities[0] is read below.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // Only the first entity's activity is queried. The same form, score system and activity
        // are then used for every object, so the batch is treated as belonging to one activity.
        DynamicObject assessActivity = assessActivityApplicationService.queryOne(dataEntities[0].getDataEntity().getLong("activity.id"));
        Long formId = assessActivity.getLong("assessform.id");

        ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
        DynamicObject assessRuleDy = activityEvaluationObjectApplicationService.queryScoreSystemByForm(formId);
        // 形态引用得到的分值系统
        DynamicObject scoreSystemDy = assessRuleDy.getDynamicObject("scoresystem");
        // 得到考核活动
        DynamicObject activityDy = dataEntities[0].getDataEntity().getDynamicObject("activity");
        // 得到全部评估对象
        List<DynamicObject> evaluationObjList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 根据评估对象得到多个实例关联
        Map<Long, DynamicObject> areaInstanceMap = activityEvaluationObjectApplicationService.queryEvaluationGenAreaInstance(evaluationObjList);
        // Both maps are built once for the whole list and shared by every validateEvalObj call in
        // the loop.
        Map<Long, Long> areaConfMap = activityEvaluationObjectApplicationService.queryEvaluationGenAreaConfId(evaluationObjList);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject evaluationObj = dataEntity.getDataEntity();
            List<String> validateMsg = activityEvaluationObjectApplicationService.validateEvalObj(evaluationObj, scoreSystemDy, activityDy, areaInstanceMap, areaConfMap);
            // An empty message list means the object passed. Otherwise each message is added
            // separately, so one object can carry several fatal errors.
            if (!ObjectUtils.isEmpty(validateMsg)) {
                for (int i = 0; i < validateMsg.size(); i++) {
                    this.addFatalErrorMessage(dataEntity, validateMsg.get(i));
                }
            }
        }
    }
}
