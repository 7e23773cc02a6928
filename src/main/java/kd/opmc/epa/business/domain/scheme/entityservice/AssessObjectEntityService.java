/*
 * Entity service of the assessment objects of a scheme (epa_assessobject).
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 考核对象实体服务
 **/
public class AssessObjectEntityService {
    /**
     * One helper for the epa_assessobject entity, shared by the queries and the save below.
     */
    private static final HRBaseServiceHelper ASSESS_OBJECT_HELPER = new HRBaseServiceHelper("epa_assessobject");

    /**
     * Returns the assessment objects of one scheme with the fields the caller names in
     * selectProperties.
     */
    public DynamicObject[] queryListBySchemeId(String selectProperties, long schemeId) {
        return ASSESS_OBJECT_HELPER.query(selectProperties, new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)});
    }

    /**
     * Returns the objects that match both filters, the scheme and one of the given perfile ids,
     * with only id, perfile, startcycle and endcycle loaded.
     */
    public DynamicObject[] queryListBySchemeIdAndPerfiles(long schemeId, List<Long> perfileIds) {
        return ASSESS_OBJECT_HELPER.query("id,perfile,startcycle,endcycle", new QFilter[]{
                new QFilter("scheme", QCP.equals, schemeId), new QFilter("perfile", QCP.in, perfileIds)});
    }

    /**
     * Saves the given objects through the same helper in one call.
     */
    public void save(DynamicObject[] assessObjects) {
        ASSESS_OBJECT_HELPER.save(assessObjects);
    }
}
