/*
 * Runs a duplicate check on each coorganizer entity through
 * ActEvalObjManageApplicationService.checkDupCoorganizer. Any non-empty text it returns becomes a
 * fatal error on that entity, and the text itself is the message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

public class CoorganizerValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity= extendedDataEntity.getDataEntity();
            String checkResult = actEvalObjManageApplicationService.checkDupCoorganizer(dataEntity);
            // An empty result lets the entity pass. Entities are checked one by one, so a failure
            // does not stop the loop over the rest.
            if (!HRStringUtils.isEmpty(checkResult)){
                this.addFatalErrorMessage(extendedDataEntity, checkResult);
            }
        }
    }

}
