/*
 * Stand-in for the host platform's WorkflowServiceHelper: process instances kept by business key
 * in the in-memory store (entity wf_processinstance: businesskey, state).
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {
    private static final String ENTITY = "wf_processinstance";
    private static final String RUNNING = "running";

    private static DynamicObject[] running(String businessKey) {
        return DataStore.query(ENTITY, new QFilter[]{new QFilter("businesskey", "=", businessKey),
                new QFilter("state", "=", RUNNING)});
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject instance : running(businessKey)) {
            instance.set("state", "abandoned");
            DataStore.save(instance);
        }
    }
}
