/*
 * Assigns evaluators by role to the selected evaluation objects after SetEvaluatorRoleValidator
 * passes. The work runs in endOperationTransaction, passing the selected ids and an evaluator list
 * parsed from an option variable to the management service.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.SetEvaluatorRoleValidator;

public class SetEvaluatorRoleOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SetEvaluatorRoleValidator());
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // One id per selected evaluation object, kept in selection order.
        List<Long> ids = Arrays.stream(dataEntities).map((dy) -> dy.getLong("id")).collect(Collectors.toList());
        String eval = getOption().getVariableValue("evaluaties");
        // The option holds a JSON array of longs, e.g. "[101,102]" becomes the list 101, 102.
        List<Long> evalList = JSONObject.parseArray(eval, Long.class);
        new ActEvalObjManageApplicationService().setEvaluatorByRoleRuId(ids,evalList);
    }
}
