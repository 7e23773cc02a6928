/*
 * Recalculates scores for evaluation objects once the operation transaction has finished.
 * RefreshScoreValidator runs first. The ids of the entities handed to the after-transaction step
 * are then collected and passed in a single call to
 * EvalResultCalcDomainService.refreshScoreOnImportInd.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.RefreshScoreValidator;

public class RefreshScoreOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RefreshScoreValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Ids are gathered in entity order. With no entities the list is empty and is still passed
        // to the service.
        List<Long> objIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        EvalResultCalcDomainService resultCalcDomain = new EvalResultCalcDomainService();
        resultCalcDomain.refreshScoreOnImportInd(objIds);
    }
}
