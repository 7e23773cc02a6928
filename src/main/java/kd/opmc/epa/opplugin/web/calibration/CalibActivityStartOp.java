/*
 * Starts calibration activities from inside the validator. Only rows whose datastatus equals the
 * TO_BE_START value are passed to startCalibActivity. Every other row gets an error showing its
 * current status label. The start call happens before any row error is added.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 启动校准活动，仅待启动状态的活动可启动
 */
public class CalibActivityStartOp extends HRDataBaseOp {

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
				// Collects the pk values of rows that can be started. For example, rows A and B
				// waiting to start plus row C in another status give [A, B]; those two are started
				// and C is rejected below.
				List<Object> pkValues = Arrays.stream(dataEntities).filter(dy -> CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(dy.getDataEntity().getString("datastatus")))
						.map(dy -> dy.getDataEntity().getPkValue()).collect(Collectors.toList());

				CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
				calibActivityApplicationService.startCalibActivity(pkValues);

				for (ExtendedDataEntity dataEntity : dataEntities) {
					Object billPkId = dataEntity.getBillPkId();
					// Membership is tested with getBillPkId, so a row counts as started only when
					// that id equals the pk value collected above.
					if (!pkValues.contains(billPkId)) {
						String status = dataEntity.getDataEntity().getString("datastatus");
						// The stored status code is turned into its combo item display name from
						// the epa_calibactivity metadata, so the message shows the label rather
						// than the raw code.
						String statusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_calibactivity",
								"datastatus", status);
						this.addErrorMessage(dataEntity, ResManager.loadKDString(
								"{0}：校准活动的状态为“{1}”，不支持启动。",
								"CalibActivityStartOp_0", "opmc-epa-opplugin",
								dataEntity.getDataEntity().getString("name"), statusStr));
					}
				}
			}
		});
	}


}
