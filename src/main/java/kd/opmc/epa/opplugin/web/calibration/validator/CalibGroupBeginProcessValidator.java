/*
 * Checks calibration groups before their calibration flow is started, and adds a fatal message to
 * each entity that fails. validate first stops the whole batch if any group still has an
 * unfinished start task. It then loads two lookups once for all groups: group objects keyed by
 * group id, and flows keyed by group number. Each group then runs through a chain of checks in
 * fixed order: status, objects present, ratio config, overlap with other groups, handlers,
 * performance level rule, object status, disabled handlers and the quota rule. The first failing
 * check skips the later ones for that group, and each private helper adds its own message and
 * returns a flag.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.common.enums.calibration.CalibDivideTypeEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * @Title:CalibGroupBeginProcessValidator
 * @Description:校准组发起流程校验器
 */
public class CalibGroupBeginProcessValidator extends AbstractValidator {

    /**
     * Entry point of the validator; results are only reported through addFatalErrorMessage, so
     * several entities may each get their own message in one call.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or null batch has nothing to check, which also keeps dataEntities[0] below from
        // being read on an empty array.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // Group ids in the same order as dataEntities; they feed the unfinished-task lookup and
        // the object count query.
        List<Long> groupids = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        //根据任务未完成查找校准组
        List<Long> startingGroupIds = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(groupids, TaskTypeEnum.EVAL_START.getValue());
        List<String> validCalibGroupList = new ArrayList<>(10);
        // The returned ids are matched against group ids, so each hit is mapped back to its group
        // entity only to read its name for the message.
        for (Long startingGroupId : startingGroupIds) {
            DynamicObject calibGroup = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity)
                    .filter(obj -> startingGroupId.equals(obj.getLong("id"))).findFirst().get();
            validCalibGroupList.add(calibGroup.getString("name"));
        }
        if (!validCalibGroupList.isEmpty()) {
            // One combined message, names joined with "，", is attached to the first entity rather
            // than to each blocked group, and the return skips every per-group check for the whole
            // batch.
            addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("{0}绩效校准流程正在启动中，请稍后再试", "CalibGroupBeginProcessValidator_6", "opmc-epa-opplugin", new Object[]{String.join("，", validCalibGroupList.toArray(new String[validCalibGroupList.size()]))}));
            return;
        }
        Map<Long, List<DynamicObject>> idCountMap = new CalibGroupObjDomainService().queryPersonCountByGroupid(groupids);
        List<Long> workflowids = Stream.of(dataEntities).map(ExtendedDataEntity::getDataEntity).map(obj -> obj.getLong("workflow")).collect(Collectors.toList());
        // Flows come back keyed by group number, so every later lookup uses calibGroup "number",
        // not the workflow id gathered here.
        Map<String, CalibrationFlowBo> calibrationFlows = new CalibrationFlowDomainService().getCalibrationFlows(workflowids);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            // Status 20 (calibrating) and 30 (completed) end the checks for this group; any other
            // status goes on to the object checks.
            DynamicObject calibGroup = dataEntity.getDataEntity();
            //如果是已完成 或 校准中 标识禁止发起
            if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(calibGroup.getString("datastatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准中的校准组，不支持此操作。", "CalibGroupBeginProcessValidator_10", "opmc-epa-opplugin", new Object[]{}));
            } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.getString("datastatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("已完成的校准组，不支持此操作。", "CalibGroupBeginProcessValidator_11", "opmc-epa-opplugin", new Object[]{}));
            } else {
                //如果人员数量为空的情况，提示末添加校准对象，添加人员
                if (idCountMap.get(calibGroup.getLong("id")) == null || idCountMap.get(calibGroup.getLong("id")).size() == 0) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组还未添加校准对象，请添加后再发起流程。", "CalibGroupBeginProcessValidator_1", "opmc-epa-opplugin", new Object[]{}));
                } else {
                    CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
                    DynamicObject groupObj = calibGroupDomainService.queryRatioConfigInfoByCalibGroupId(calibGroup.getLong("id"));
                    // The ratio configuration of the group is loaded by id and passed to the
                    // domain service before any overlap or flow check runs.
                    calibGroupDomainService.validateRatioConfigOnSave(groupObj, true);

                    // Each nested step below runs only when the step before it passed, so a group
                    // gets at most one of these failure messages per chain.
                    Boolean pass = validateOtherGroup(idCountMap, dataEntity, calibGroup);
                    if (pass) {
                        boolean ispass = validateHandler(calibrationFlows, dataEntity, calibGroup);
                        if (ispass) {
                            boolean isSame = validatePerflevel(idCountMap, dataEntity, calibGroup);
                            if (isSame) {
                                // The flag here is true when some object is not calibrating, so
                                // the disabled-handler check runs only when it is false.
                                Boolean existNotCalibrating = validateCalibStatus(idCountMap, dataEntity);
                                if (!existNotCalibrating) {
                                    // Cannot be null here, because validateHandler already
                                    // returned false for a group number with no flow.
                                    CalibrationFlowBo calibrationFlow = calibrationFlows.get(calibGroup.getString("number"));
                                    List<CalibrationFlowNodeBo> nodeList = calibrationFlow.getNodeList();
                                    // Collects every handler whose status flag is FALSE across all
                                    // nodes; the set keeps a user who appears in several nodes
                                    // only once.
                                    HashSet<Long> forbidUserId = new HashSet<>();
                                    for (CalibrationFlowNodeBo calibrationFlowNodeBo : nodeList) {
                                        Map<Long, Boolean> userStatusMap = calibrationFlowNodeBo.getUserStatusMap();
                                        for (Map.Entry<Long, Boolean> entry : userStatusMap.entrySet()) {
                                            if (entry.getValue().equals(Boolean.FALSE)) {
                                                forbidUserId.add(entry.getKey());
                                            }
                                        }
                                    }
                                    if (!forbidUserId.isEmpty()) {
                                        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("bos_user");
                                        // Only the names of the flagged users are read, for the
                                        // message text.
                                        DynamicObject[] dynamicObjects = baseServiceHelper.queryOriginalArray("name", new QFilter[]{new QFilter("id", "in", forbidUserId)});
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (DynamicObject dynamicObject : dynamicObjects) {
                                            // Joins names with "," without a leading separator;
                                            // e.g. users A and B give "A,B".
                                            if (stringBuilder.length() == 0) {
                                                stringBuilder.append(dynamicObject.getString("name"));
                                            } else {
                                                stringBuilder.append(",").append(dynamicObject.getString("name"));
                                            }
                                        }
                                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准流程处理人“{0}”的系统账号异常，无法收到校准任务，请调整后再发起流程。", "CalibGroupBeginProcessValidator_3", "opmc-epa-opplugin", new Object[]{stringBuilder.toString()}));
                                    } else {
                                        List<DynamicObject> dys = idCountMap.get(calibGroup.getLong("id"));
                                        //配置了分布规则、拆分方式为"10"且校准组人数少于10时，提示先按名额设置各等级的限制人数
                                        if (calibGroup.getDynamicObject("nordisrule") != null && (dys == null || dys.size() < 10) && CalibDivideTypeEnum.PERCENT.getValue().equals(calibGroup.getString("dividetype"))) {
                                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组人数少于10，请先按名额设置各等级的限制人数后再发起流程。", "CalibGroupBeginProcessValidator_4", "opmc-epa-opplugin", new Object[]{}));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Takes the objects of this entity's group only and adds one message per object whose
     * actevalobj.calibstatus is not 20. Returns true when at least one such object was found, the
     * opposite sense of the other helpers.
     */
    private Boolean validateCalibStatus(Map<Long, List<DynamicObject>> idCountMap, ExtendedDataEntity dataEntity) {
        Boolean existNotCalibrating = false;
        List<DynamicObject> allCalibObj = idCountMap.get(dataEntity.getDataEntity().getLong("id"));
        for (int i = 0; i < allCalibObj.size(); i++) {
            DynamicObject dynamicObject = allCalibObj.get(i);
            if (!CalibStatusEnum.ALIBRATING.getCode().equals(dynamicObject.getString("actevalobj.calibstatus"))) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：已不在校准中，不支持发起流程。", "CalibGroupBeginProcessValidator_9", "opmc-epa-opplugin", new Object[]{dynamicObject.get("actevalobj.person.name"), dynamicObject.get("actevalobj.person.number")}));
                existNotCalibrating = true;
            }
        }
        return existNotCalibrating;
    }

    /**
     * 验证绩效等级一致性
     *
     * @param idCountMap
     * @param dataEntity
     * @param calibGroup
     * @return
     */
    private boolean validatePerflevel(Map<Long, List<DynamicObject>> idCountMap, ExtendedDataEntity dataEntity, DynamicObject calibGroup) {
        Boolean result = true;
        Map<Long, Object> idObjMap = idCountMap.get(calibGroup.getLong("id")).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("actevalobj.id"), dynamicObject -> dynamicObject));
        Map<Long, DynamicObject> longDynamicObjectMap = new CalibGroupDomainService().queryLastTaskProcessedCalibRecord(new ArrayList<>(idObjMap.keySet()), "actevalobj.id", "actevalobj.id");
        for (Map.Entry<Long, DynamicObject> recordEntry : longDynamicObjectMap.entrySet()) {
            DynamicObject record = recordEntry.getValue();
            // Objects with no returned record are not in the map, so they are never compared and
            // cannot fail this check.
            long recordLevelId = record.getLong("csoplevel.id");
            long groupLevelId = calibGroup.getLong("perflevel.id");
            if (recordLevelId != groupLevelId) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：最新校准等级的“绩效等级规则”与校准组的“统一绩效等级规则”不一致，无法在本校准组校准。", "CalibGroupBeginProcessValidator_12", "opmc-epa-opplugin", new Object[]{record.get("actevalobj.person.name"), record.get("actevalobj.person.number")}));
                result = false;
            }
        }
        return result;
    }

    /**
     * Fails when no flow exists for the group number, or when any node has a null or empty handler
     * list or one that contains id 0. The first bad node adds the message and stops the scan.
     */
    private boolean validateHandler(Map<String, CalibrationFlowBo> calibrationFlows, ExtendedDataEntity dataEntity, DynamicObject calibGroup) {
        if (calibrationFlows.get(calibGroup.getString("number")) == null) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准流程还未设置处理人，请设置后再发起流程。", "CalibGroupBeginProcessValidator_5", "opmc-epa-opplugin", new Object[]{}));
            return false;
        }
        List<CalibrationFlowNodeBo> workflow = calibrationFlows.get(calibGroup.getString("number")).getNodeList();
        for (CalibrationFlowNodeBo calibrationFlowNodeBo : workflow) {
            List<Long> userIdList = calibrationFlowNodeBo.getUserIdList();
            if (userIdList == null || userIdList.size() == 0 || userIdList.contains(0L)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准流程还未设置处理人，请设置后再发起流程。", "CalibGroupBeginProcessValidator_5", "opmc-epa-opplugin", new Object[]{}));
                return false;
            }
        }
        return true;
    }

    /**
     * 校准方案内禁止多人同时在多组内校准
     *
     * @param idCountMap
     * @param dataEntity
     * @param calibGroup
     * @return
     */
    private Boolean validateOtherGroup(Map<Long, List<DynamicObject>> idCountMap, ExtendedDataEntity dataEntity, DynamicObject calibGroup) {
        // Only the objects of this group are checked, not those of sibling groups in the same call.
        List<DynamicObject> allCalibObj = idCountMap.get(calibGroup.getLong("id"));
        List<Long> allEvalObj = allCalibObj.stream().map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());
        long calibactivityId = calibGroup.getLong("calibactivity.id");
        // Finds other group assignments of these objects outside this group. Only groups at status
        // 20 count, and they are split into those in the same calibration activity and those in
        // another one.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("epa_calibgroupobj");
        //查询除本校准组外的其它校准组内是否已经存过在此批考评对象
        DynamicObject[] otherGroupObjs = baseServiceHelper.query("id,calibgroup,actevalobj,calibactivity", new QFilter[]{
                new QFilter("actevalobj", "in", allEvalObj),
                new QFilter("calibgroup", "!=", calibGroup.get("id"))});
        //筛选校准中的校准组
        List<DynamicObject> calibratingGroupObjs = Stream.of(otherGroupObjs).filter(calibObj -> CalibGroupDataStatusEnum.CALIBING.getValue().equals(calibObj.getString("calibgroup.datastatus"))).collect(Collectors.toList());
        //本方案中分配到校准组对象
        Map<DynamicObject, List<DynamicObject>> sameActivityGroups = calibratingGroupObjs.stream().filter(obj -> calibactivityId == obj.getLong("calibactivity.id")).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("calibgroup")));
        //其它校准方案中分配到校准组对象
        Map<DynamicObject, List<DynamicObject>> otherActivityGroups = calibratingGroupObjs.stream().filter(obj -> calibactivityId != obj.getLong("calibactivity.id")).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("calibgroup")));
        //本方案中涉及的校准组达到3个时直接提示失败
        if (sameActivityGroups.size() >= 3) {
            ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(sameActivityGroups.keySet());
            DynamicObject group0 = dynamicObjects.get(0);
            DynamicObject group1 = dynamicObjects.get(1);
            DynamicObject group2 = dynamicObjects.get(2);
            StringBuilder existGroups = new StringBuilder().append(group0.getString("name")).append("、").append(group1.getString("name")).append("、").append(group2.getString("name"));
            if (sameActivityGroups.size() + otherActivityGroups.size() <= 3) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及“{0}”个校准组：{1}），请等待所涉及的校准组完成后再发起流程。", "CalibGroupBeginProcessValidator_14", "opmc-epa-opplugin", new Object[]{sameActivityGroups.size() + otherActivityGroups.size(), existGroups}));
            } else {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及“{0}”个校准组：{1}等），请等待所涉及的校准组完成后再发起流程。", "CalibGroupBeginProcessValidator_2", "opmc-epa-opplugin", new Object[]{sameActivityGroups.size() + otherActivityGroups.size(), existGroups}));
            }
            return false;
        } else if (sameActivityGroups.size() <= 0 && otherActivityGroups.size() <= 0) {
            return true;
        } else {
            // Here this activity has at most two overlapping groups. All of them are named, then
            // other-activity groups with their activity name fill the list up to four names in
            // total: e.g. size 1 with 5 others lists 1 + 3 names, total 6, with "等".
            int size = sameActivityGroups.size();
            ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(sameActivityGroups.keySet());
            StringBuilder existGroups = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                existGroups.append(dynamicObject.getString("name")).append("、");
            }
            ArrayList<DynamicObject> otherActivityGroupList = new ArrayList<>(otherActivityGroups.keySet());
            for (int i = 0; i < otherActivityGroupList.size() && i < 4 - size; i++) {
                existGroups.append(otherActivityGroupList.get(i).getString("name")).append("(").append(otherActivityGroupList.get(i).getString("calibactivity.name")).append(")").append("、");
            }
            // Removes the trailing "、". The builder is never empty here, since this branch runs
            // only when at least one overlapping group exists.
            existGroups.deleteCharAt(existGroups.length() - 1);
            // The count passed to the message is always the full total of overlapping groups, even
            // when fewer names were listed.
            if (sameActivityGroups.size() + otherActivityGroups.size() <= 3) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及{0}个校准组：{1}），请等待所涉及的校准组完成后再发起流程。", "CalibGroupBeginProcessValidator_15", "opmc-epa-opplugin", new Object[]{sameActivityGroups.size() + otherActivityGroups.size(), existGroups}));
            } else {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及{0}个校准组：{1}等），请等待所涉及的校准组完成后再发起流程。", "CalibGroupBeginProcessValidator_16", "opmc-epa-opplugin", new Object[]{sameActivityGroups.size() + otherActivityGroups.size(), existGroups}));
            }
            return false;
        }
    }

}
