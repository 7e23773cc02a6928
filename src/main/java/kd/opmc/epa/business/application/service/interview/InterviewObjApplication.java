/*
 * Application service of interview objects (epa_interviewobj: person, interstatus, interact the
 * interview activity, interflow the interview workflow and interflowins its process instance, whose
 * actevalobj is the interview object).
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @Description: 面谈对象应用服务
 **/
public class InterviewObjApplication {

    public void deleteInterObj(DynamicObject[] interviewObjects) {
        new HRBaseServiceHelper("epa_interviewobj").delete(
                Arrays.stream(interviewObjects).map(obj -> obj.getLong("id")).toArray(Long[]::new));
    }

    /** The interview objects with these ids (the business objects of the interview processes), by id. */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        return Arrays.stream(new HRBaseServiceHelper("epa_interviewobj").query("person,interstatus,interact,interflowins",
                new QFilter[]{new QFilter("id", QCP.in, objIds)})).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
    }

    /** Gives the interview tasks their new handler, as for any run-time task. */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        return new ActEvalObjManageApplicationService().modifyHandlerAfterStartProcess(tasks, handlerInfo);
    }

    /** Returns the handled interview tasks to their handlers. */
    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParams) {
        return new ActEvalObjDetailApplicationService().rollBackTargetTask(rollbackParams);
    }
}
