/*
 * Runs after evaluation objects are joined to an assessment activity: it loads the person, file
 * and activity fields, then registers EvalObjectJoinedValidator. Inside the transaction it
 * compares the cycle type of the activity's scheme with that of its executing scheme. Only when
 * they match does it blank the start and end cycle on the scheme's assess objects for the joined
 * files, then save them.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectJoinedValidator;

public class EvalObjectJoinedOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        //加载字段
        args.getFieldKeys().add("person");
        // The transaction step reads perffile.id and the activity's scheme fields, so these keys
        // must stay loaded.
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("activity");
    }

    @Override
    public void onAddValidators (AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjectJoinedValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        ExecuteSchemeApplicationService executeSchemeApplicationService = new ExecuteSchemeApplicationService();
        //判断运行的周期类型是否和方案的周期类型一致,如果一致让周期为空
        long schemeId = dataEntities[0].getLong("activity.scheme.id");
        // Both scheme ids come from the first entity only, so every selected row is taken to
        // belong to the same activity.
        long executeSchemeId = dataEntities[0].getLong("activity.executescheme.id");
        boolean sameTopCycleType = executeSchemeApplicationService.isSameTopCycleType(schemeId, executeSchemeId);
        // When the cycle types differ, the assess objects keep their cycles and nothing is saved.
        if(!sameTopCycleType){
            return;
        }
        // One file id per selected row, e.g. three joined rows give a list of three ids for the
        // query below.
        List<Long> perfFileList = Arrays.stream(dataEntities).map((dynObj) -> {
            return dynObj.getLong("perffile.id");
        }).collect(Collectors.toList());
        DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeIdAndPerfiles(schemeId, perfFileList);
        if(assessObjects==null||assessObjects.length==0){
            return;
        }
        for (DynamicObject assessObject : assessObjects) {
            // An empty string clears the cycle fields. They are written only to the rows returned
            // for this scheme and these files.
            assessObject.set("startcycle", "");
            assessObject.set("endcycle", "");
        }
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        assessObjectApplicationService.save(assessObjects);
    }
}
