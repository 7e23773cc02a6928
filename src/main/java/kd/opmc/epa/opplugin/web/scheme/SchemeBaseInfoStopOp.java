/*
 * Disables assessment schemes by setting "schstatus" to "20" on each record. The records are saved
 * through AssessSchemeApplicationService before the operation transaction begins.
 */
package kd.opmc.epa.opplugin.web.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * @Description: 考核方案表单操作实现
 **/
public class SchemeBaseInfoStopOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "schstatus" must be loaded for the assignment below to be saved.
        e.getFieldKeys().add("schstatus");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("schstatus","20");
        }
        AssessSchemeApplicationService assessSchemeApplicationService = new AssessSchemeApplicationService();
        // All records in the batch are saved together in one service call, after every status has
        // been set.
        assessSchemeApplicationService.save(dataEntities);
    }
}
