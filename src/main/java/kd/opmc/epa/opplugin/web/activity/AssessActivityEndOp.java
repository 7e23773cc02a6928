/*
 * Ends assessment activities. The status field is loaded and a validator stops any activity that
 * is not executing. Inside the transaction, each remaining activity is set to completed and all of
 * them are saved in one call.
 */
package kd.opmc.epa.opplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.opplugin.web.activity.validator.ActivityStatusValidator;

public class AssessActivityEndOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("activitystatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new ActivityStatusValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //修改状态为已结束
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The status is written before saving, so the save below stores the completed status
            // in the same transaction as the operation.
            dataEntity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        assessActivityApplicationService.saveActivity(dataEntities);
    }
}
