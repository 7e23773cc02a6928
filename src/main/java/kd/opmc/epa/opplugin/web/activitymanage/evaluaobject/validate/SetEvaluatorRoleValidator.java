/*
 * Rejects setting evaluator roles when the assessment activity contains an indicator-setting node
 * and an evaluation object is not waiting to start at the target-formulation node. validate
 * resolves each record's evaluation object through ActEvalObjManageApplicationService. It checks
 * once whether the activity has the SET_INDICATOR node, then tests each object's state. Each
 * failing object gets a fatal error from checkStatusValidateMessage.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description 设置评价人角色时校验评价对象所处节点状态
 */
public class SetEvaluatorRoleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 校验不存在已启动的指标设置节点，可继续执行动作
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // One getEvalObjMap call resolves the evaluation object ids for all selected ids; the
        // returned map is then looked up by each record's primary key value.
        List<Long> ruRoleIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Object, Long> evalObjMap = actEvalObjManageApplicationService.getEvalObjMap(ruRoleIds);
        if(null == dataEntities || dataEntities.length == 0){
            return;
        }
        // The activity comes from the first record's evaluation object only, so the indicator-node
        // check below is made once and applies to every record in the batch.
        Long evaObjId = evalObjMap.get(dataEntities[0].getDataEntity().getPkValue());
        DynamicObject[] actEvaObj = actEvalObjManageApplicationService.queryByPkValues(new Object[]{evaObjId});
        DynamicObject actEvaObjDyn = actEvaObj[0];
        Long activityId = actEvaObjDyn.getLong("activity.id");
        // 判断是否存在指标设置
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        boolean hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long objId = evalObjMap.get(dataEntity.getDataEntity().getPkValue());
            DynamicObject[] objects = actEvalObjManageApplicationService.queryByPkValues(new Object[]{objId});
            DynamicObject object = objects[0];
            // True only when all three match: nodestatus equals the TARGET_FORMULATED status, the
            // assessnode key as a string equals the TARGET_FORMULATED lab id, and nodeindex equals
            // its node id parsed as an int; a matching status and node with a different nodeindex
            // still gives false.
            boolean isTargetFormulated = AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(object.getString("nodestatus"))
                    && ProcessManageApEnum.TARGET_FORMULATED.getLabId().equals(String.valueOf(object.getDynamicObject("assessnode").getPkValue()))
                    && Integer.parseInt(AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().toString()) == object.getInt("nodeindex");
            // 存在指标设置且评价对象不处于目标制定节点的待启动状态时，校验不通过
            if(hasIndicatorNode && !isTargetFormulated) {
                this.checkStatusValidateMessage(dataEntity, object);
            }
        }
    }

    /**
     * 封装校验信息
     *
     * @param dataEntity
     * @param object
     */
    private void checkStatusValidateMessage(ExtendedDataEntity dataEntity, DynamicObject object) {
        // {0} is filled with the person's name and {1} with the person's number from the
        // evaluation object, so the error names the person whose record was rejected.
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：评估活动状态不为“待启动”，修改失败。", "SetEvaluatorRoleValidator_0", "opmc-epa-opplugin", new Object[]{object.getString("person.name"), object.getString("person.number")}));
    }
}
