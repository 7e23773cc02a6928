/*
 * Applies appeal and confirmation decisions to performance result bills. The operation key picks
 * which status field changes and to which code. Every bill in the batch gets that value, and then
 * the whole batch goes to PerfResultDomainService.update inside the operation transaction.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

public class ResultConfirmEventOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        List<String> fieldKeys = event.getFieldKeys();
        // These fields are loaded so the status setters and the domain update find them on the
        // entities.
        fieldKeys.addAll(Arrays.asList("perfResultId", "confirmstatus", "appealstatus"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent's transaction work runs first, before any status is changed.
        super.beginOperationTransaction(e);
        // 获取当前Op的单据集合
        DynamicObject[] resultBills = e.getDataEntities();
        // Appeal keys write appealstatus and confirm keys write confirmstatus, with matching codes
        // in each family: reject writes G, pass writes C and agree writes D.
        switch (e.getOperationKey()) {
            case "appealReject":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "G");
                }
                appealReject(resultBills);
                break;
            case "appealPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "C");
                }
                appealPass(resultBills);
                break;
            case "appealAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "D");
                }
                appealAgree(resultBills);
                break;
            case "confirmAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "D");
                }
                confirmAgree(resultBills);
                break;
            case "confirmPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "C");
                }
                confirmPass(resultBills);
                break;
            case "confirmReject":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "G");
                }
                confirmReject(resultBills);
                break;
            // Any other operation key changes nothing and sends nothing to the domain service.
            default:
                break;
        }
    }

    /**
     * All six handlers are identical. Each creates a new PerfResultDomainService and passes it the
     * whole batch, so update always receives bills whose status was already set in the switch.
     */
    private void appealReject(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }

    private void appealPass(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }

    private void appealAgree(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }

    private void confirmAgree(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }

    private void confirmPass(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }

    private void confirmReject(DynamicObject[] resultBills) {
        PerfResultDomainService perfResultDomainService = new PerfResultDomainService();
        perfResultDomainService.update(resultBills);
    }
}
