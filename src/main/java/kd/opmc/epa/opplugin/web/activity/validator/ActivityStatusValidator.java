/*
 * Checks activities before the end operation. Each activity whose status is not executing gets a
 * fatal error with a localized message, so only executing activities can be ended.
 */
package kd.opmc.epa.opplugin.web.activity.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * 考核活动结束操作校验器
 */
public class ActivityStatusValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            //活动状态不为执行中
            if (!StringUtils.equals(data.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())) {
                // The check reads activitystatus from the loaded entity, which is why the end
                // operation adds that field when preparing properties.
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("只可结束执行中的数据", "AssessActivityEndOp_0", "opmc-epa-formplugin"));
            }
        }
    }
}
