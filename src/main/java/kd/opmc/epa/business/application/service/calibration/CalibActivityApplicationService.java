/*
 * Application service of calibration activities (epa_calibactivity: number, name, datastatus as
 * CalibActivityDataStatusEnum, modifier, modifytime). An activity's members are epa_calibactobj
 * rows (calibactivity, actevalobj), split into groups (epa_calibgroup, members in
 * epa_calibgroupobj). While an activity is in process, its members' evaluation objects are in
 * calibration (epa_actevalobj.incalib).
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * @description: 校准活动应用服务
 */
public class CalibActivityApplicationService {
    /**
     * Resource project under which the localized refusal messages are loaded.
     */
    private static final String PROJECT = "opmc-epa-business";
    private static final String ACTIVITY = "epa_calibactivity";
    /**
     * Shared helper for epa_calibactivity, used by every query, save and delete of activities
     * here.
     */
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper(ACTIVITY);

    /**
     * 删除校准活动：仅待启动的活动可删除，连同其校准活动对象、校准组和校准组对象。返回 活动id -> 不能删除的原因
     */
    public Map<Object, String> deleteCalibActivity(List<DynamicObject> activities) {
        // Refusal reasons keyed by the activity's primary key; an activity that ends up here is
        // left untouched, and the rest are deleted.
        Map<Object, String> result = new HashMap<>(activities.size());
        for (DynamicObject activity : activities) {
            if (!CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(activity.getString("datastatus"))) {
                result.put(activity.getPkValue(), ResManager.loadKDString("{0}：校准活动的状态为“{1}”，不支持删除。",
                        "CalibActivityApplicationService_0", PROJECT, activity.getString("name"), statusName(activity)));
            }
        }
        // Only the activities without a refusal go on; if every activity was refused, the deletes
        // below get an empty id list.
        List<Long> ids = idsNotIn(activities, result);
        QFilter[] filters = new QFilter[]{new QFilter("calibactivity", QCP.in, ids)};
        // Dependants are removed from the innermost outwards: group member rows, then groups, then
        // activity members, all matched by their calibactivity, before the activities themselves
        // are deleted.
        for (String entityName : new String[]{"epa_calibgroupobj", "epa_calibgroup", "epa_calibactobj"}) {
            new HRBaseServiceHelper(entityName).deleteByFilter(filters);
        }
        ACTIVITY_HELPER.delete(ids.toArray(new Long[0]));
        return result;
    }

    /**
     * 手动结束校准活动：仅进行中的活动可结束，其评估对象不再处于校准中。返回 活动id -> 不能结束的原因
     */
    public Map<Object, String> finishCalibActivity(List<DynamicObject> activities) {
        Map<Object, String> result = new HashMap<>(activities.size());
        for (DynamicObject activity : activities) {
            // Only an activity in process can be finished; any other status, including one already
            // finished, is refused with its display name.
            if (!CalibActivityDataStatusEnum.IN_PROCESS.getValue().equals(activity.getString("datastatus"))) {
                result.put(activity.getPkValue(), ResManager.loadKDString("{0}：校准活动的状态为“{1}”，不支持结束。",
                        "CalibActivityApplicationService_1", PROJECT, activity.getString("name"), statusName(activity)));
            }
        }
        // Accepted activities become finished, and their members' evaluation objects are taken out
        // of calibration by setting incalib to false.
        setStatus(idsNotIn(activities, result), CalibActivityDataStatusEnum.FINISHED, false);
        return result;
    }

    /**
     * 启动校准活动：活动进行中，其评估对象处于校准中
     */
    public void startCalibActivity(List<Object> activityIds) {
        // No status check is made here: every given activity is set in process, and its members'
        // evaluation objects are marked as in calibration.
        setStatus(activityIds, CalibActivityDataStatusEnum.IN_PROCESS, true);
    }

    /**
     * 记下校准活动最近一次的修改人（当前用户）和修改时间
     */
    public void updateCalibActModifyInfo(List<Long> activityIds) {
        // Only id, modifier and modifytime are loaded, so the save touches nothing else; each
        // activity gets the current user and the time taken when the loop reaches it.
        DynamicObject[] activities = ACTIVITY_HELPER.query("id,modifier,modifytime", new QFilter[]{new QFilter("id", QCP.in, activityIds)});
        for (DynamicObject activity : activities) {
            activity.set("modifier", UserServiceHelper.getCurrentUserId());
            activity.set("modifytime", new Date());
        }
        ACTIVITY_HELPER.save(activities);
    }

    /**
     * Sets the data status of the activities, then sets incalib on the evaluation objects of all
     * their members; the parameter accepts both the Object ids of start and the Long ids of
     * finish.
     */
    private void setStatus(List<?> activityIds, CalibActivityDataStatusEnum status, boolean inCalib) {
        DynamicObject[] activities = ACTIVITY_HELPER.query("id,datastatus", new QFilter[]{new QFilter("id", QCP.in, activityIds)});
        Arrays.stream(activities).forEach(activity -> activity.set("datastatus", status.getValue()));
        ACTIVITY_HELPER.save(activities);
        // The members' evaluation object ids come from epa_calibactobj, so an activity without
        // members changes no evaluation object.
        List<Long> evalObjIds = Arrays.stream(new HRBaseServiceHelper("epa_calibactobj").query("actevalobj",
                        new QFilter[]{new QFilter("calibactivity", QCP.in, activityIds)}))
                .map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        DynamicObject[] evalObjs = evalObjHelper.query("id,incalib", new QFilter[]{new QFilter("id", QCP.in, evalObjIds)});
        Arrays.stream(evalObjs).forEach(evalObj -> evalObj.set("incalib", inCalib));
        evalObjHelper.save(evalObjs);
    }

    /**
     * Turns the stored datastatus value into the combo item's display name for the refusal
     * messages.
     */
    private static String statusName(DynamicObject activity) {
        return EntityMetaDataUtils.getEntityComboFieldItemName(ACTIVITY, "datastatus", activity.getString("datastatus"));
    }

    /**
     * The ids of the activities whose primary key has no entry in the refusal map, in input order.
     */
    private static List<Long> idsNotIn(List<DynamicObject> activities, Map<Object, String> refused) {
        return activities.stream().filter(activity -> !refused.containsKey(activity.getPkValue()))
                .map(activity -> activity.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObject queryCalibActivityByPkValue(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    /**
     * 激活校准活动：同启动，活动进行中，其评估对象处于校准中
     */
    public void activateCalibActivity(long activityId) {
        startCalibActivity(Collections.singletonList(activityId));
    }
}
