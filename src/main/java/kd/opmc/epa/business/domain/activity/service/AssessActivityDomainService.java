/*
 * Domain service of assessment activities: keeps an activity's time plan (timeplanentry, one row
 * per node) in step with the nodes that its performance workflow shows.
 */
package kd.opmc.epa.business.domain.activity.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;

/**
 * @description: 考核活动领域服务
 */
public class AssessActivityDomainService {

    /**
     * One time plan row per shown node of the activity's workflow, in the workflow's order, seq the
     * node's index there: a node that already had a row keeps it, a newly shown node gets a new
     * row, and rows of nodes no longer shown go.
     */
    public void rebuildActivityTimeplanEntry(long activityId) {
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        DynamicObject activity = activityEntityService.loadSingle(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        List<DynamicObject> oldPlans = new ArrayList<>(timePlanEntry);
        timePlanEntry.clear();
        DynamicObjectCollection nodeSettings = activity.getDynamicObjectCollection("perfworkflow.entryentity");
        for (int i = 0; nodeSettings != null && i < nodeSettings.size(); i++) {
            long nodeId = nodeSettings.get(i).getLong("node.id");
            if (nodeSettings.get(i).getBoolean("isshow")) {
                DynamicObject plan = oldPlans.stream().filter(old -> old.getLong("activity.id") == nodeId).findFirst()
                        .orElseGet(() -> new DynamicObject(timePlanEntry.getDynamicObjectType()));
                plan.set("activity", nodeId);
                plan.set("seq", i);
                timePlanEntry.add(plan);
            }
        }
        activityEntityService.save(new DynamicObject[]{activity});
    }
}
