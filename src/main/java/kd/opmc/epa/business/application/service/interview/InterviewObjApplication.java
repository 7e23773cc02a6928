/*
 * Application service of interview objects (epa_interviewobj).
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 面谈对象应用服务
 **/
public class InterviewObjApplication {

    public void deleteInterObj(DynamicObject[] interviewObjects) {
        new HRBaseServiceHelper("epa_interviewobj").delete(
                Arrays.stream(interviewObjects).map(obj -> obj.getLong("id")).toArray(Long[]::new));
    }
}
