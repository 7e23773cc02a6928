/*
 * Application service of calibration groups (epa_calibgroup) and their members
 * (epa_calibgroupobj). A member of a calibration activity (epa_calibactobj) joins a group as a
 * group member row; the activity member then has incalibgroup set and status to be calibrated.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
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
    private static final HRBaseServiceHelper GROUP_OBJ_HELPER = new HRBaseServiceHelper("epa_calibgroupobj");

    public DynamicObject[] queryGroupById(List<Long> groupIds) {
        return new HRBaseServiceHelper("epa_calibgroup").query("id,name,number,calibactivity,perflevel,datastatus",
                new QFilter[]{new QFilter("id", QCP.in, groupIds)});
    }

    /**
     * 校准组中这些评估对象的校准组对象
     */
    public DynamicObject[] queryByGroupAndactObJ(String calibGroupId, List<Object> actEvalObjIds) {
        return GROUP_OBJ_HELPER.query("id,actevalobj,calibactobj", new QFilter[]{
                new QFilter("calibgroup", QCP.equals, Long.parseLong(calibGroupId)), new QFilter("actevalobj", QCP.in, actEvalObjIds)});
    }

    /**
     * 校准活动对象加入校准组：已在组中（退回）的沿用其校准组对象，其余新建；校准活动对象记为已在校准组中、待校准
     */
    public void joinedGroup(String calibGroupId, List<DynamicObject> calibActObjs) {
        List<Object> evalObjIds = calibActObjs.stream().map(obj -> obj.get("actevalobj.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> inGroup = Arrays.stream(queryByGroupAndactObJ(calibGroupId, evalObjIds))
                .collect(Collectors.toMap(obj -> obj.getLong("actevalobj.id"), Function.identity(), (first, second) -> first));
        List<DynamicObject> newGroupObjs = new ArrayList<>(calibActObjs.size());
        for (DynamicObject calibActObj : calibActObjs) {
            if (!inGroup.containsKey(calibActObj.getLong("actevalobj.id"))) {
                DynamicObject groupObj = GROUP_OBJ_HELPER.generateEmptyDynamicObject();
                groupObj.set("calibgroup", Long.parseLong(calibGroupId));
                groupObj.set("calibactivity", calibActObj.getLong("calibactivity.id"));
                groupObj.set("actevalobj", calibActObj.getLong("actevalobj.id"));
                groupObj.set("calibactobj", calibActObj.getLong("id"));
                newGroupObjs.add(groupObj);
            }
            calibActObj.set("incalibgroup", true);
            calibActObj.set("status", CalibActObjStatusEnum.TO_BE_CALIB.getValue());
        }
        GROUP_OBJ_HELPER.save(newGroupObjs.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper("epa_calibactobj").save(calibActObjs.toArray(new DynamicObject[0]));
    }

    public void validateRatioConfigOnSave(DynamicObject calibGroup, boolean checkPersonCount) {
        new CalibGroupDomainService().validateRatioConfigOnSave(calibGroup, checkPersonCount);
    }
}
