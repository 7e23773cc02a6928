/*
 * Keeps the responsible persons of activity evaluation objects in step with the scheme's
 * assessment objects after the operation transaction. For the save operation it copies each
 * evaluation object's responsible persons onto the scheme object with the same performance file.
 * For removeresperson it clears them on the evaluation objects and on the scheme objects with the
 * same person. The scheme is taken from the activity of the first row, and any other operation key
 * does nothing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;

/**
 * 保存/移除考核责任人
 */
public class EvalObjResPersonOp extends HRDataBaseOp {


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> idList = Arrays.stream(e.getDataEntities()).map(dataDy -> dataDy.getLong("id"))
                .collect(Collectors.toList());
        // Dispatches on the operation key; save passes the full entities and removeresperson
        // passes only their ids.
        switch (e.getOperationKey()) {
            case "save":
                // 保存
                saveResPerson(e.getDataEntities());
                break;
            case "removeresperson":
                removeResPerson(idList);
                break;
            default:
                break;
        }
    }

    /**
     * The rows are reloaded through queryActEvalObjByIds, so the perffile.id and resperson values
     * read below come from that query rather than from the operation's entities.
     */
    void saveResPerson(DynamicObject[] evaluationObjects) {
        AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();

        DynamicObject curActivity = assessActivityApplicationService.queryOne(evaluationObjects[0].getLong("activity.id"));

        DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeId(
                "id,person.id,resperson,perfile.id", curActivity.getLong("scheme.id"));
        List<Long> idList=Arrays.stream(evaluationObjects).map(dataDy -> dataDy.getLong("id"))
                .collect(Collectors.toList());
        evaluationObjects=activityEvaluationObjectEntityService.queryActEvalObjByIds(idList);

        // Scheme objects are keyed by the perfile.id field as spelled in the selector; if two
        // share a key, the later one wins.
        Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
        List<DynamicObject> assessObjsToSave = new ArrayList<>();
        for (DynamicObject obj : assessObjects) {
            assessObjMap.put(obj.getLong("perfile.id"), obj);
        }

        for (DynamicObject evaluationObject : evaluationObjects) {
            Long perfileId = evaluationObject.getLong("perffile.id");
            DynamicObject assessObj = assessObjMap.get(perfileId);
            // Evaluation objects with no matching scheme object are skipped.
            if(assessObj!=null){
                DynamicObjectCollection personCollOfAssessobj =
                        getResPersonColl(evaluationObject.getDynamicObjectCollection("resperson"), assessObj);
                assessObj.set("resperson", personCollOfAssessobj);
                assessObjsToSave.add(assessObj);
            }
        }

        // Saves only when at least one scheme object was matched.
        if(assessObjsToSave.size()>0){
            assessObjectEntityService.save(assessObjsToSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads the evaluation rows again by id to get person and activity; the first row's activity
     * decides which scheme's objects are searched.
     */
    void removeResPerson(List<Long> idList) {
        AssessObjectEntityService assessObjectEntityService = new AssessObjectEntityService();
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();

        DynamicObject[] evaluationObjects = activityEvaluationObjectEntityService.queryActivityEvaluationObjectById(
                "id,person.id,activity.id, resperson", idList);
        DynamicObject curActivity = assessActivityApplicationService.queryOne(evaluationObjects[0].getLong("activity.id"));

        DynamicObject[] assessObjects = assessObjectEntityService.queryListBySchemeId(
                "id,person.id,resperson", curActivity.getLong("scheme.id"));

        Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
        List<DynamicObject> assessObjsToSave = new ArrayList<>();
        for (DynamicObject obj : assessObjects) {
            // Unlike saveResPerson, matching here is by person.id, so any scheme object with the
            // same person is cleared; duplicates resolve to the last one.
            assessObjMap.put(obj.getLong("person.id"), obj);
        }

        for (DynamicObject evaluationObject : evaluationObjects) {
            // 考核活动被考核对象考核责任人移除
            evaluationObject.set("resperson", null);

            // 考核方案被考核对象考核责任人移除
            Long personId = evaluationObject.getLong("person.id");
            DynamicObject assessObj = assessObjMap.get(personId);
            if(assessObj!=null){
                assessObj.set("resperson", null);
                assessObjsToSave.add(assessObj);
            }
        }

        // Evaluation objects are always saved, while scheme objects are saved only if some
        // matched.
        activityEvaluationObjectEntityService.save(evaluationObjects);
        if(assessObjsToSave.size()>0){
            assessObjectEntityService.save(assessObjsToSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Rebuilds the target's resperson collection in place: it is cleared, then one new row of the
     * target's own row type is added per source person with only fbasedataid copied. An empty
     * source returns null instead of an empty collection.
     */
    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personCollection, DynamicObject assessObject) {
        if (personCollection.size() == 0) {
            return null;
        }
        DynamicObjectCollection personColl = assessObject.getDynamicObjectCollection("resperson");
        personColl.clear();
        for (DynamicObject person : personCollection) {
            DynamicObject newResPerson = new DynamicObject(personColl.getDynamicObjectType());
            newResPerson.set("fbasedataid", person.get("fbasedataid"));
            personColl.add(newResPerson);
        }
        return personColl;
    }
}
