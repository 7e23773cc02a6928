/*
 * Entity service of interview objects (epa_interviewobj), each tied to an activity evaluation
 * object (evalobj).
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 面谈对象实体服务
 **/
public class InterviewObjEntityService {
    private static final HRBaseServiceHelper INTERVIEW_OBJ_HELPER = new HRBaseServiceHelper("epa_interviewobj");

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return INTERVIEW_OBJ_HELPER.query(selectProperties, filters);
    }
}
