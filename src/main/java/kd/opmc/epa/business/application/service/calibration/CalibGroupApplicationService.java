/*
 * Application service of calibration groups (epa_calibgroup) and their members
 * (epa_calibgroupobj). A member of a calibration activity (epa_calibactobj) joins a group as a
 * group member row; the activity member then has incalibgroup set and status to be calibrated.
 * Each calibration task (rutask) of a group's process leaves calibration records (epa_calibrecord),
 * one per member, from which the members' calibrated results are synchronised.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;

/**
 * @description: 校准组应用服务
 */
public class CalibGroupApplicationService {
    /**
     * Helper for calibration group member rows, shared by the queries, the join and the result
     * synchronisation.
     */
    private static final HRBaseServiceHelper GROUP_OBJ_HELPER = new HRBaseServiceHelper("epa_calibgroupobj");
    /**
     * Helper for calibration records, which are written per task and read back per group process.
     */
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("epa_calibrecord");
    /** 校准结果字段，校准记录与校准组对象同名 */
    private static final String[] RESULT_FIELDS = {"csop", "csopisnull", "clop", "csopscoresystem", "csoplevel"};

    public DynamicObject[] queryGroupById(List<Long> groupIds) {
        return new HRBaseServiceHelper("epa_calibgroup").query("id,name,number,calibactivity,perflevel,datastatus",
                new QFilter[]{new QFilter("id", QCP.in, groupIds)});
    }

    /**
     * 校准组中这些评估对象的校准组对象
     */
    public DynamicObject[] queryByGroupAndactObJ(String calibGroupId, List<Object> actEvalObjIds) {
        // The group id arrives as a string and is parsed, so a non-numeric value throws
        // NumberFormatException before any query runs.
        return GROUP_OBJ_HELPER.query("id,actevalobj,calibactobj", new QFilter[]{
                new QFilter("calibgroup", QCP.equals, Long.parseLong(calibGroupId)), new QFilter("actevalobj", QCP.in, actEvalObjIds)});
    }

    /**
     * 校准活动对象加入校准组：已在组中（退回）的沿用其校准组对象，其余新建；校准活动对象记为已在校准组中、待校准
     */
    public void joinedGroup(String calibGroupId, List<DynamicObject> calibActObjs) {
        List<Object> evalObjIds = calibActObjs.stream().map(obj -> obj.get("actevalobj.id")).collect(Collectors.toList());
        // Existing member rows of this group, keyed by evaluation object; if an object has
        // several, the first one read is kept.
        Map<Long, DynamicObject> inGroup = Arrays.stream(queryByGroupAndactObJ(calibGroupId, evalObjIds))
                .collect(Collectors.toMap(obj -> obj.getLong("actevalobj.id"), Function.identity(), (first, second) -> first));
        List<DynamicObject> newGroupObjs = new ArrayList<>(calibActObjs.size());
        for (DynamicObject calibActObj : calibActObjs) {
            // Only objects without a row in the group get a new member row; an object already in
            // the group, such as one sent back, keeps its existing row unchanged.
            if (!inGroup.containsKey(calibActObj.getLong("actevalobj.id"))) {
                DynamicObject groupObj = GROUP_OBJ_HELPER.generateEmptyDynamicObject();
                groupObj.set("calibgroup", Long.parseLong(calibGroupId));
                groupObj.set("calibactivity", calibActObj.getLong("calibactivity.id"));
                groupObj.set("actevalobj", calibActObj.getLong("actevalobj.id"));
                groupObj.set("calibactobj", calibActObj.getLong("id"));
                newGroupObjs.add(groupObj);
            }
            // Every given activity member, whether newly joined or already in the group, is
            // flagged as in a group and reset to be calibrated.
            calibActObj.set("incalibgroup", true);
            calibActObj.set("status", CalibActObjStatusEnum.TO_BE_CALIB.getValue());
        }
        // Member rows are saved before the activity members; the activity members are saved as
        // passed in, with the fields just set on them.
        GROUP_OBJ_HELPER.save(newGroupObjs.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper("epa_calibactobj").save(calibActObjs.toArray(new DynamicObject[0]));
    }

    public void validateRatioConfigOnSave(DynamicObject calibGroup, boolean checkPersonCount) {
        new CalibGroupDomainService().validateRatioConfigOnSave(calibGroup, checkPersonCount);
    }

    /**
     * 校准组的全部校准组对象（含评估对象、绩效档案）
     */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        return GROUP_OBJ_HELPER.query("id,calibgroup,actevalobj,perffile", new QFilter[]{new QFilter("calibgroup", QCP.equals, calibGroupId)});
    }

    /**
     * 保存校准任务的校准记录：先删去该任务原有的校准记录，再按校准组当前流程的校准记录同步校准组对象的校准结果
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibRecords, Long taskId, Long calibGroupId) {
        // The task's earlier records are deleted before the new ones are saved, so resubmitting a
        // task replaces its records instead of adding to them; the group's results are then
        // rebuilt from the saved records.
        removeCalibRecordByTaskId(taskId);
        RECORD_HELPER.save(calibRecords.toArray(new DynamicObject[0]));
        synCalibTaskScoreAndLevel(Collections.singletonList(calibGroupId));
    }

    /**
     * 删除校准任务（rutask）留下的校准记录
     */
    public void removeCalibRecordByTaskId(long taskId) {
        RECORD_HELPER.deleteByFilter(new QFilter[]{new QFilter("rutask", QCP.equals, taskId)});
    }

    /**
     * 同步校准组对象的校准结果（csop、csopisnull、clop、csopscoresystem、csoplevel）：取校准组当前流程实例中
     * 当前节点及其之前节点的任务对该对象最近一次（id 最大）的校准记录；没有校准记录的对象清空其结果
     */
    public void synCalibTaskScoreAndLevel(List<Long> calibGroupIds) {
        for (DynamicObject calibGroup : new HRBaseServiceHelper("epa_calibgroup").query("id,ruproc",
                new QFilter[]{new QFilter("id", QCP.in, calibGroupIds)})) {
            // Sequence number of the node at which the group's process currently stands; it bounds
            // which tasks' records count.
            int currentSeq = calibGroup.getInt("ruproc.currentnode.nodeseq");
            // All records of tasks of the group's process, keeping those whose task node is not
            // after the current node, and per evaluation object the one with the largest id: with
            // record 10 at node 1 and record 15 at node 2, current node 2 gives 15 and current
            // node 1 gives 10.
            Map<Long, DynamicObject> lastRecords = Arrays.stream(RECORD_HELPER.query("id,actevalobj,rutask," + String.join(",", RESULT_FIELDS),
                            new QFilter[]{new QFilter("rutask.flowruproc", QCP.equals, calibGroup.getLong("ruproc.id"))}))
                    .filter(record -> record.getInt("rutask.flowrunode.nodeseq") <= currentSeq)
                    .collect(Collectors.toMap(record -> record.getLong("actevalobj.id"), Function.identity(),
                            (first, second) -> first.getLong("id") > second.getLong("id") ? first : second));
            // Every member row of the group is rewritten, not only those with a record.
            DynamicObject[] groupObjs = queryCalibGroupObjsByCalibGroupId(calibGroup.getLong("id"));
            for (DynamicObject groupObj : groupObjs) {
                DynamicObject record = lastRecords.get(groupObj.getLong("actevalobj.id"));
                for (String field : RESULT_FIELDS) {
                    // A member without a counted record has all five result fields cleared to
                    // null, so results from tasks after the current node do not remain.
                    groupObj.set(field, record == null ? null : record.get(field));
                }
            }
            GROUP_OBJ_HELPER.save(groupObjs);
        }
    }
}
