/*
 * After the operation transaction, clears the responsible person on the assessment objects whose
 * ids equal the operated rows' ids, then saves them back. The operated rows' own ids are looked up
 * directly as assessment-object ids.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

/**
 * 移除考核对象的考核责任人
 */
public class EvalObjRemoveResPersonOp extends HRDataBaseOp {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> idList = Arrays.stream(e.getDataEntities()).map(dataDy -> dataDy.getLong("id"))
                .collect(Collectors.toList());

        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();

        DynamicObject[] assessObjects = assessObjectApplicationService.queryListByIds(idList);

        for(DynamicObject assessObject : assessObjects){
            assessObject.set("resperson", null);
        }

        assessObjectApplicationService.save(assessObjects);
    }

}
