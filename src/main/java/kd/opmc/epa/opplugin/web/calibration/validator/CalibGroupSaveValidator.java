/*
 * Runs the ratio-configuration check of CalibGroupApplicationService on each saved calibration
 * group, passing false as the second argument; this class adds no messages of its own, so any
 * rejection comes from that service.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;

public class CalibGroupSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(ObjectUtils.isEmpty(dataEntities)) return;
        // One service instance is shared by every entity in the batch.
        CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            calibGroupApplicationService.validateRatioConfigOnSave(dataEntity,false);
        }

    }
}
