/*
 * Runs the delete of calibration activities from inside the validator. Every selected activity is
 * handed to CalibActivityApplicationService.deleteCalibActivity, and the messages it returns
 * become row errors. onPreparePropertys loads datastatus, name and number so the entities passed
 * to the service carry them.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;

/**
 * 删除校准活动
 */
public class CalibActivityDeleteOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("datastatus");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("number");
	}


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				List<DynamicObject> activitys =  Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());

				CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
				// The returned map is keyed by primary key, and an empty map means no row is
				// flagged. For example, keys {101} over rows 101 and 102 add the message to row
				// 101 only, matched through getBillPkId.
				Map<Object, String> resultMap = calibActivityApplicationService.deleteCalibActivity(activitys);
				if (!resultMap.isEmpty()) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						Object billPkId = dataEntity.getBillPkId();
						if (resultMap.containsKey(billPkId)) {
							String errorMessage = resultMap.get(billPkId);
							this.addErrorMessage(dataEntity, errorMessage);
						}
					}
				}
			}
		});
	}


}
