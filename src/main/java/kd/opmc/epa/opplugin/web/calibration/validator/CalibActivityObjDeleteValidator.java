/*
 * Accepts any array of entities without reporting an error, and returns at once when the array is
 * null or empty.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CalibActivityObjDeleteValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
    }

}
