/*
 * Evaluation object helpers: pre-creates, inside the caller's transaction, the process instances
 * (pbs_flowruproc, not started) of evaluation objects on a workflow version.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

/**
 * @description: 评估对象工具
 */
public class EvalObjUtils {
    /** 流程实例状态：未启动 */
    private static final String PROC_NOT_STARTED = "10";

    /**
     * One not-started instance of the workflow type ("1" formulation, "2" evaluation) per object on
     * the version flowVid; each object's id and its instance id are put in objRefProInstMap, which
     * is returned.
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evaluationObjects, Long flowVid,
            String workflowType, HashMap<Long, Long> objRefProInstMap) {
        DynamicObject version = new WorkFlowEntityService().loadSingle(flowVid);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        DynamicObject[] procs = new DynamicObject[evaluationObjects.length];
        for (int i = 0; i < evaluationObjects.length; i++) {
            procs[i] = procHelper.generateEmptyDynamicObject();
            procs[i].set("actevalobj", evaluationObjects[i].getLong("id"));
            procs[i].set("workflow", version == null ? 0L : version.getLong("boid"));
            procs[i].set("flowv", flowVid);
            procs[i].set("workflowtype", workflowType);
            procs[i].set("procstatus", PROC_NOT_STARTED);
        }
        procHelper.save(procs);
        for (int i = 0; i < evaluationObjects.length; i++) {
            objRefProInstMap.put(evaluationObjects[i].getLong("id"), procs[i].getLong("id"));
        }
        return objRefProInstMap;
    }
}
