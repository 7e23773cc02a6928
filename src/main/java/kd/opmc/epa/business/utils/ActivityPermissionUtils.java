/*
 * Sets up what a saved assessment activity owns: its own copy of the performance workflow and its
 * dynamic permission (epa_dynpermission: the activity, its execute scheme, workflow and form). A
 * fresh activity copies its execute scheme's workflow; a copied activity copies the workflow and
 * the permission of its source. The new workflow and permission go onto the activity entities,
 * which the caller saves. An activity that already has a permission keeps it.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 考核活动权限工具
 */
public final class ActivityPermissionUtils {
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("epa_perfworkflow");
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("epa_dynpermission");

    private ActivityPermissionUtils() {
    }

    /** 新建活动：复制执行计划的绩效工作流，并生成活动的动态权限。 */
    public static void setActivityAndCopyFlow(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            if (activity.getLong("dynamicpermission") != 0L) {
                continue;
            }
            DynamicObject flowCopy = copyFlow(activity.getLong("executescheme.perfworkflow.id"));
            DynamicObject permission = PERMISSION_HELPER.generateEmptyDynamicObject();
            permission.set("executescheme", activity.getLong("executescheme.id"));
            permission.set("assessform", activity.getLong("assessform.id"));
            setPermission(activity, flowCopy, permission);
        }
    }

    /** 复制活动：复制活动上（来自源活动）的绩效工作流和源活动的动态权限。 */
    public static void copyActivityAndCopyFlowForUpdate(DynamicObject[] activities, long sourcePermissionId) {
        for (DynamicObject activity : activities) {
            if (activity.getLong("dynamicpermission") != 0L) {
                continue;
            }
            DynamicObject flowCopy = copyFlow(activity.getLong("perfworkflow.id"));
            setPermission(activity, flowCopy, copyOf(PERMISSION_HELPER.queryOne(sourcePermissionId)));
        }
    }

    private static DynamicObject copyFlow(long workFlowId) {
        DynamicObject flowCopy = copyOf(WORKFLOW_HELPER.queryOne(workFlowId));
        WORKFLOW_HELPER.save(new DynamicObject[]{flowCopy});
        return flowCopy;
    }

    private static void setPermission(DynamicObject activity, DynamicObject flowCopy, DynamicObject permission) {
        permission.set("activity", activity.getLong("id"));
        permission.set("perfworkflow", flowCopy.getLong("id"));
        PERMISSION_HELPER.save(new DynamicObject[]{permission});
        activity.set("perfworkflow", flowCopy.getLong("id"));
        activity.set("dynamicpermission", permission.getLong("id"));
    }

    /** A new, unsaved row (no id, nor in its entry rows) with the values and entry rows of the source. */
    private static DynamicObject copyOf(DynamicObject source) {
        return (DynamicObject) new CloneUtils(false, true).clone(source);
    }
}
