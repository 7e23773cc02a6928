/*
 * Application service of the assessment objects of a scheme (epa_assessobject): reads them by id,
 * deletes those of some performance files, and adds new ones from join-in entries.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;

/**
 * @Description: 考核对象应用服务
 **/
public class AssessObjectApplicationService {
    /**
     * One helper over epa_assessobject is shared by reads, deletes and building new objects.
     */
    private static final HRBaseServiceHelper ASSESS_OBJECT_HELPER = new HRBaseServiceHelper("epa_assessobject");

    /**
     * Reads only id, perfile, person and assgroup. Other fields of the returned objects are not
     * loaded.
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return ASSESS_OBJECT_HELPER.query("id,perfile,person,assgroup", new QFilter[]{new QFilter("id", QCP.in, ids)});
    }

    /**
     * Converts the list to an array for the same "in" query.
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        return loadDynamicObjectArrayByIds(ids.toArray());
    }

    /**
     * Saving goes through AssessObjectEntityService, not the shared helper. saveAssessObject uses
     * this path too.
     */
    public void save(DynamicObject[] assessObjects) {
        new AssessObjectEntityService().save(assessObjects);
    }

    /**
     * Both filters must hold: only objects of this scheme whose performance file is in the list
     * are deleted. Other schemes' objects for the same files stay.
     */
    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIds) {
        ASSESS_OBJECT_HELPER.deleteByFilter(new QFilter[]{new QFilter("scheme", QCP.equals, schemeId),
                new QFilter("perfile", QCP.in, perfFileIds)});
    }

    /**
     * 由加入考核方案的分录（绩效档案、考核组、对象范围、人员、任职、员工）生成考核对象，
     * 当前考核活动记为该活动，保存并返回
     */
    public DynamicObject[] saveAssessObject(long schemeId, DynamicObjectCollection joinInEntries, DynamicObject activity) {
        // Builds one new object per join-in entry, in entry order. An empty collection gives an
        // empty array.
        DynamicObject[] assessObjects = joinInEntries.stream().map(entry -> {
            DynamicObject assessObject = ASSESS_OBJECT_HELPER.generateEmptyDynamicObject();
            assessObject.set("scheme", schemeId);
            assessObject.set("activity", activity);
            // The entry field is "perffile" while the assessment object's is "perfile". Likewise
            // "group" maps to "assgroup".
            assessObject.set("perfile", entry.get("perffile"));
            assessObject.set("assgroup", entry.get("group"));
            assessObject.set("assessscope", entry.get("assessscope"));
            // These three fields carry the same name on the entry and on the object, so they are
            // copied as they are.
            Arrays.asList("person", "empposorgrel", "employee").forEach(name -> assessObject.set(name, entry.get(name)));
            return assessObject;
        }).toArray(DynamicObject[]::new);
        // The objects are saved before being returned, so the caller gets the array that was
        // written.
        save(assessObjects);
        return assessObjects;
    }
}
