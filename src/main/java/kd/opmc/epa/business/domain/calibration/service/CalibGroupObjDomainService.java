/*
 * Domain service of the members of calibration groups (epa_calibgroupobj: calibgroup,
 * calibactivity, actevalobj, calibactobj, and the calibrated result: csop, csopisnull, clop,
 * csopscoresystem, csoplevel).
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description: 校准组对象领域服务
 */
public class CalibGroupObjDomainService {
    /**
     * One helper on epa_calibgroupobj is shared by every query and save in this class.
     */
    private static final HRBaseServiceHelper GROUP_OBJ_HELPER = new HRBaseServiceHelper("epa_calibgroupobj");

    /**
     * 校准组的全部校准对象
     */
    public DynamicObject[] queryCalibGroupObjById(List<Long> calibGroupIds) {
        // Selects the group, the evaluation object and the calibrated result fields that
        // finishCalibGroup copies onto the evaluation objects.
        return GROUP_OBJ_HELPER.query("id,calibgroup,actevalobj,csop,csopisnull,clop,csopscoresystem,csoplevel",
                new QFilter[]{new QFilter("calibgroup", QCP.in, calibGroupIds)});
    }

    public void saveCalibGroupObjs(DynamicObject[] calibGroupObjs) {
        GROUP_OBJ_HELPER.save(calibGroupObjs);
    }

    /**
     * 校准组id -> 校准组的校准对象
     */
    public Map<Long, List<DynamicObject>> queryPersonCountByGroupid(List<Long> calibGroupIds) {
        // Groups members by calibgroup.id, and the size of each list is the group's member count.
        // A group with no members gets no key. For example, ids [1, 2] with three members in group
        // 1 give {1: 3 rows}.
        return Arrays.stream(queryCalibGroupObjById(calibGroupIds)).collect(Collectors.groupingBy(obj -> obj.getLong("calibgroup.id")));
    }

    /**
     * 校准组的全部校准对象
     */
    public DynamicObject[] queryCalibGroupObjById(Long calibGroupId) {
        // Runs the list query for a single group id.
        return queryCalibGroupObjById(Collections.singletonList(calibGroupId));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        // Passes the selection and filters through unchanged, for callers that need other fields.
        return GROUP_OBJ_HELPER.query(selectProperties, filters);
    }
}
