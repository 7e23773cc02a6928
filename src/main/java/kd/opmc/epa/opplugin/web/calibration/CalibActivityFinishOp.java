/*
 * Runs the manual finish of calibration activities from inside the validator. Every selected
 * activity is passed to CalibActivityApplicationService.finishCalibActivity, and each message it
 * returns becomes an error on the matching row. onPreparePropertys loads datastatus, name and
 * number so the entities passed to the service carry them.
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
 * 手动结束校准活动
 */
public class CalibActivityFinishOp extends HRDataBaseOp {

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
				// The map goes from primary key to message, and an empty map leaves every row
				// unflagged. For example, keys {7} over rows 7 and 8 add the message to row 7
				// only.
				Map<Object, String> resultMap = calibActivityApplicationService.finishCalibActivity(activitys);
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
