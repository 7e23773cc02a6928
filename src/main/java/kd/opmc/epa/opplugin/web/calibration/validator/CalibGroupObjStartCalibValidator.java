/*
 * Checks whether the calibration group of the first submitted entity may start its calibration
 * workflow, adding fatal errors to that entity when it may not. validate loads the group, its
 * calibration objects (keyed by group id) and its workflow definition, then runs the private
 * checks in a fixed order: start-task and data status, ratio configuration, overlap with other
 * groups in progress, flow handlers, each object's calibration status, performance levels, and
 * finally group size and early-finished objects. Each check returns as soon as it has reported, so
 * at most one failing step contributes errors. Later checks rely on earlier ones, such as the
 * group having at least one object.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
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
 * 校准对象发起校准流程  验证器
 */
public class CalibGroupObjStartCalibValidator extends AbstractValidator{

    /**
     * Runs the checks as a chain: every step except the ratio-configuration call stops the chain
     * once it has reported an error.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(dataEntities == null ||dataEntities.length <= 0){
            return;
        }

        // Only the first entity is examined; any further selected entities get no messages.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject calibGroupEntity = dataEntity.getDynamicObject("calibgroup");
        Long calibGroupId = calibGroupEntity.getLong("id");

        CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
        // 获取校准组
        DynamicObject calibGroup = calibGroupDomainService.loadCalibGroup(calibGroupId);
        // A group that can no longer be loaded gets no error and passes silently.
        if(HRObjectUtils.isEmpty(calibGroup)){
            return;
        }

        // 获取所有校准对象，用于计算校准活动中组员存在重复的组
        List<Long> groupIds = Collections.singletonList(calibGroupId);
        CalibGroupObjDomainService calibGroupObjDomainService = new CalibGroupObjDomainService();
        // One map serves several checks: the overlap check, the status check, the level check and
        // the final size check all read it.
        Map<Long, List<DynamicObject>> idCountMap = calibGroupObjDomainService.queryPersonCountByGroupid(groupIds);

        // 获取流程
        Long workFlowId = calibGroup.getLong("workflow");
        List<Long> workflowIds = Collections.singletonList(workFlowId);
        CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
        Map<String, CalibrationFlowBo> calibrationFlows = calibrationFlowDomainService.getCalibrationFlows(workflowIds);

        // 是否校准中、已完成
        if(!validateDataStatus(extendedDataEntity,calibGroup)){
            return;
        }

        //校准组是否设置了校准分布规则
        DynamicObject groupObj = calibGroupDomainService.queryRatioConfigInfoByCalibGroupId(calibGroup.getLong("id"));
        calibGroupDomainService.validateRatioConfigOnSave(groupObj,true);

        //校准对象是否正在其他校准中的校准组中校准
       if(!validateOtherGroup(extendedDataEntity,idCountMap,calibGroup)){
            return;
        }

        // 校准流程是否已设置处理人
        if(!validateHandler(extendedDataEntity,calibrationFlows,calibGroup)){
            return;
        }

        //校验校准状态
        if(validateCalibStatus(extendedDataEntity,idCountMap)){
            return;
        }

        //校验校准记录的等级是否与校准组的绩效等级一致
        if(!validatePerflevel(idCountMap,extendedDataEntity,calibGroup)){
            return;
        }
        // Reaching this point means the overlap check already confirmed that this group has a
        // non-empty list of objects.
        List<DynamicObject> dys=idCountMap.get(calibGroup.getLong("id"));
        isExistFinish(extendedDataEntity,dys,calibGroup);
    }

    /**
     * Flattens every list in the map and reports each object whose status code differs from
     * ALIBRATING. The loop does not stop at the first hit, so every such person gets a message
     * with their name and number. It returns true if at least one was reported.
     */
    private boolean validateCalibStatus(ExtendedDataEntity extendedDataEntity, Map<Long, List<DynamicObject>> idCountMap) {
        List<DynamicObject> allCalibObj = idCountMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        //存在未处于校准中的状态的校准对象
        Boolean existNotCalibrating = false;
        for (int i = 0,len = allCalibObj.size();i < len;i++){
            DynamicObject dynamicObject = allCalibObj.get(i);
            if(!CalibStatusEnum.ALIBRATING.getCode().equals(dynamicObject.getString("actevalobj.calibstatus"))){
                String errorMsg = ResManager.loadKDString("{0}（{1}）：已不在校准中，不支持发起流程。",
                        "CalibGroupBeginProcessValidator_9",
                        "opmc-epa-opplugin",
                        dynamicObject.get("actevalobj.person.name"),dynamicObject.get("actevalobj.person.number")
                );
                this.addFatalErrorMessage(extendedDataEntity,errorMsg);
                existNotCalibrating = true;
            }
        }
        return existNotCalibrating;
    }

    /**
     * 是否校准中、已完成
     */
    private boolean validateDataStatus(ExtendedDataEntity extendedDataEntity, DynamicObject calibGroup) {
        Long calibGroupId = calibGroup.getLong("id");
        // Asks for groups that still have an unfinished calibration-start task; if this group is
        // among them, a start is already under way.
        List<Long> startingGroupIds = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(Collections.singletonList(calibGroupId),
                TaskTypeEnum.CALIBRATION_START.getValue()) ;
        if (startingGroupIds.contains(calibGroupId)) {
            String errorMsg = ResManager.loadKDString("绩效校准流程正在启动中，请稍后再试",
                    "CalibGroupSetValidator_3",
                    "opmc-epa-opplugin"
            );

            this.addFatalErrorMessage(extendedDataEntity,errorMsg);
            return false;
        }
        //校准组通过 数据状态校验 ， 状态为校准中或已完成时提示不可操作
        if(CalibGroupDataStatusEnum.CALIBING.getValue().equals(calibGroup.getString("datastatus"))){
            this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("校准中的校准组，不支持此操作。",
                            "CalibGroupObjStartCalibValidator_1",
                            "opmc-epa-opplugin"
                    )
            );
            return false;
        }
        if(CalibGroupDataStatusEnum.COMPLETED.getValue().equals(calibGroup.getString("datastatus"))){
            this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("已完成的校准组，不支持此操作。",
                            "CalibGroupObjStartCalibValidator_2",
                            "opmc-epa-opplugin"
                    )
            );
            return false;
        }
        return true;
    }

    /**
     * 校验校准组中的评估对象是否正在其他校准中的校准组中校准。
     * 同校准活动下已有3个及以上校准中的组时，提示按顺序先后发起校准；
     * 否则列出所涉及的校准组（其他活动的组附带活动名称）。
     * 校准组没有校准对象时也不允许发起。
     */
    private boolean validateOtherGroup(ExtendedDataEntity extendedDataEntity, Map<Long, List<DynamicObject>> idCountMap, DynamicObject calibGroup) {
        // The group's own object list must exist and be non-empty; otherwise the else branch
        // reports that no objects were added.
        if(idCountMap.get(calibGroup.getLong("id"))!=null&&!idCountMap.get(calibGroup.getLong("id")).isEmpty()) {
            List<DynamicObject> allCalibObj = idCountMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            List<Long> allEvalObj = allCalibObj.stream().map(obj -> obj.getLong("actevalobj.id")).collect(Collectors.toList());
            // 查询这些评估对象所在的全部校准组对象
            CalibGroupObjDomainService calibGroupObjDomainService = new CalibGroupObjDomainService();
            // Loads every calibration object row for the same evaluation objects, across all
            // groups and activities, and then keeps only the rows whose group is in progress.
            DynamicObject[] calibGroupObjs = calibGroupObjDomainService.query("id, calibgroup, calibactivity, actevalobj", new QFilter[]{new QFilter("actevalobj", "in", allEvalObj)});
            List<DynamicObject> calibratingGroupObjs = Stream.of(calibGroupObjs)
                    .filter(calibObj -> CalibGroupDataStatusEnum.CALIBING.getValue().equals(calibObj.getString("calibgroup.datastatus")))
                    .collect(Collectors.toList());
            long calibactivityId = calibGroup.getLong("calibactivity.id");
            // The in-progress rows are split by activity: groups in the same activity as this
            // group go to one map and groups in other activities to the other. Each map is keyed
            // by its group object, so the size of a map is the number of distinct groups.
            Map<DynamicObject, List<DynamicObject>> sameActivityGroups = calibratingGroupObjs.stream().filter(obj -> calibactivityId == obj.getLong("calibactivity.id")).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("calibgroup")));
            Map<DynamicObject, List<DynamicObject>> otherActivityGroups = calibratingGroupObjs.stream().filter(obj -> calibactivityId != obj.getLong("calibactivity.id")).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("calibgroup")));

            // Three or more overlapping groups in the same activity get the "start in order"
            // message. It names the first three keys, in whatever order the grouping map returns
            // them.
            if(sameActivityGroups.size()>=3){
                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(sameActivityGroups.keySet());
                StringBuilder existGroups = new StringBuilder().append(dynamicObjects.get(0).getString("name")).append("、").append(dynamicObjects.get(1).getString("name")).append("、").append(dynamicObjects.get(2).getString("name"));
                // The total counts groups from both maps. For example, 3 same-activity groups and
                // none elsewhere give 3, and the message is used without the trailing "etc."
                // marker; 3 and 1 give 4, which selects the variant with "等".
                if (sameActivityGroups.size() + otherActivityGroups.size() <= 3) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}：和{1}{2}个组存在相同评估对象，请按顺序先后发起校准。",
                            "CalibGroupBeginProcessValidator_01",
                            "opmc-epa-opplugin",
                            calibGroup.getString("name"),existGroups ,sameActivityGroups.size() + otherActivityGroups.size()));
                } else {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}：和{1}等{2}个组存在相同评估对象，请按顺序先后发起校准。",
                            "CalibGroupBeginProcessValidator_1",
                            "opmc-epa-opplugin",
                            calibGroup.getString("name"),existGroups ,sameActivityGroups.size() + otherActivityGroups.size()));
                }
                return false;
            }

            // Reached only with fewer than three same-activity groups, so size is at most 2 here.
            if (sameActivityGroups.size() > 0 || otherActivityGroups.size() > 0) {
                int size = sameActivityGroups.size();
                StringBuilder existGroups = new StringBuilder();
                ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(sameActivityGroups.keySet());
                for (DynamicObject dynamicObject:dynamicObjects){
                    existGroups.append(dynamicObject.getString("name")).append("、");
                }
                ArrayList<DynamicObject> otherActivityGroupList = new ArrayList<>(otherActivityGroups.keySet());
                // Lists at most four groups in total: all same-activity groups first, then
                // other-activity groups, each with its activity name in brackets. For example,
                // with size 1 and five other-activity groups, three are appended, giving four
                // names; the total of 6 exceeds 3, so the "等" message follows.
                for(int i = 0; i<otherActivityGroupList.size()&&i<(4-size);i++){
                    existGroups.append(otherActivityGroupList.get(i).getString("name")).append("(").append(otherActivityGroupList.get(i).getString("calibactivity.name")).append(")").append("、");
                }
                // Drops the trailing "、". At least one name was always appended, because the limit
                // 4 - size is at least 2 here.
                existGroups.deleteCharAt(existGroups.length()-1);
                if (sameActivityGroups.size() + otherActivityGroups.size() <= 3) {
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及{0}个校准组：{1}），请等待所涉及的校准组完成后再发起流程。",
                                    "CalibGroupBeginProcessValidator_1",
                                    "opmc-epa-opplugin",
                                    sameActivityGroups.size() + otherActivityGroups.size(), existGroups));
                }
                else{
                    addFatalErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("校准组中存在校准对象正在其他校组中校准（涉及{0}个校准组：{1}等），请等待所涉及的校准组完成后再发起流程。",
                                    "CalibGroupBeginProcessValidator_1",
                                    "opmc-epa-opplugin",
                                    sameActivityGroups.size() + otherActivityGroups.size(), existGroups));
                }
                return false;
            }
        }else{
            addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("校准组还未添加校准对象，请添加后再发起流程。",
                            "CalibGroupObjStartCalibValidator_3",
                            "opmc-epa-opplugin"));
            return false;
        }

        return true;
    }



    /**
     * 校验校准组的处理人
     * 校准流程的每个节点是否已设置处理人，且处理人账号状态是否正常
     */
    private boolean validateHandler(ExtendedDataEntity extendedDataEntity, Map<String, CalibrationFlowBo> calibrationFlows, DynamicObject calibGroup) {
        // The flows map is keyed by the group number, not by the workflow id, so a missing entry
        // means no flow with handlers exists for this group.
        if(calibrationFlows.get(calibGroup.getString("number"))==null){
            this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("校准流程还未设置处理人，请设置后再发起流程。",
                            "CalibGroupObjStartCalibValidator_5",
                            "opmc-epa-opplugin"
                    )
            );
            return false;
        }
        List<CalibrationFlowNodeBo> workflow = calibrationFlows.get(calibGroup.getString("number")).getNodeList();

        for (CalibrationFlowNodeBo calibrationFlowNodeBo : workflow) {
            List<Long> userIdList = calibrationFlowNodeBo.getUserIdList();
            // A node with no handler list, an empty list, or a list containing a 0 id is treated
            // as having no handler. The first such node ends the check.
            if(userIdList==null||userIdList.isEmpty()||userIdList.contains(0L)){
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("校准流程还未设置处理人，请设置后再发起流程。",
                                "CalibGroupObjStartCalibValidator_6",
                                "opmc-epa-opplugin"
                        )
                );
                return false;
            }
        }

        CalibrationFlowBo calibrationFlow = calibrationFlows.get(calibGroup.getString("number"));
        List<CalibrationFlowNodeBo> nodeList = calibrationFlow.getNodeList();
        HashSet<Long> forbidUserId = new HashSet<>();
        for(CalibrationFlowNodeBo calibrationFlowNodeBo : nodeList){
            // Collects handlers whose status flag is FALSE from every node into a set, so a user
            // who appears on several nodes is named once.
            Map<Long, Boolean> userStatusMap = calibrationFlowNodeBo.getUserStatusMap();
            for (Map.Entry<Long, Boolean> entry : userStatusMap.entrySet()) {
                // 账号状态异常的处理人
                if(entry.getValue().equals(Boolean.FALSE)){
                    forbidUserId.add(entry.getKey());
                }
            }
        }
        // 是否存在账号状态异常的处理人
        if(!forbidUserId.isEmpty()) {
            // Resolves the flagged user ids to names in bos_user, and joins them with commas into
            // a single error message.
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("bos_user");
            DynamicObject[] dynamicObjects = baseServiceHelper.queryOriginalArray("name", new QFilter[]{
                    new QFilter("id", "in", forbidUserId)
            });
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject dynamicObject : dynamicObjects) {
                if(stringBuilder.length()==0){
                    stringBuilder.append(dynamicObject.getString("name"));
                }else{
                    stringBuilder.append(",").append(dynamicObject.getString("name"));
                }
            }
            this.addFatalErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("校准流程处理人-{0}账号异常，无法收到校准任务，请调整后再发起流程。",
                            "CalibGroupObjStartCalibValidator_7",
                            "opmc-epa-opplugin",
                            stringBuilder.toString())
            );
            return false;
        }
        return true;
    }


    /**
     * 校验各评估对象最近一次已处理的校准记录等级是否与校准组的绩效等级一致
     */
    private boolean validatePerflevel(Map<Long, List<DynamicObject>> idCountMap,
                                      ExtendedDataEntity extendedDataEntity, DynamicObject calibGroup) {
        List<DynamicObject> allCalibObj;
        Boolean result = true;
        // Non-null and non-empty here, because validateOtherGroup already rejected a group without
        // objects.
        allCalibObj = idCountMap.get(calibGroup.getLong("id"));
        // Keys the group's objects by evaluation-object id. toMap throws an IllegalStateException
        // if two objects share an id.
        Map<Long, Object> idObjMap = allCalibObj.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("actevalobj.id"), dynamicObject -> dynamicObject));
        // 查询各评估对象最近一次已处理的校准记录
        CalibGroupDomainService calibGroupDomainService = new CalibGroupDomainService();
        // Returns at most one last processed record per evaluation object. Objects without such a
        // record are absent from the map and are not compared.
        Map<Long, DynamicObject> longDynamicObjectMap = calibGroupDomainService.queryLastTaskProcessedCalibRecord(new ArrayList<>(idObjMap.keySet()), "actevalobj.id", "actevalobj.id");
        for (Map.Entry<Long, DynamicObject> recordEntry :
                longDynamicObjectMap.entrySet()) {
            DynamicObject record = recordEntry.getValue();
            long recordLevelId = record.getLong("csoplevel.id");
            long groupLevelId = calibGroup.getLong("perflevel.id");
            // Compares the record's level id with the group's performance level id. Each mismatch
            // adds its own error and the loop continues, so all mismatches are reported before
            // false is returned.
            if (recordLevelId != groupLevelId){
                String errorMsg = ResManager.loadKDString("校验所有等级按比例计算出人数是否符合｛人数上限≥组内总人数&&人数下限≤组内总人数｝。",
                        "CalibGroupObjStartCalibValidator_9",
                        "opmc-epa-opplugin",
                        record.get("actevalobj.person.name"),record.get("actevalobj.person.number")
                );
                result = false;
                this.addFatalErrorMessage(extendedDataEntity,errorMsg);
            }
        }
        return result;
    }

    /**
     * 校验按比例划分时的组内人数，以及是否存在已提前结束校准的人员
     */
    private boolean isExistFinish(ExtendedDataEntity extendedDataEntity,List<DynamicObject> dys,DynamicObject calibGroup) {
        if(dys==null) {
            return false;
        }
        // The size rule applies only when a distribution rule is set and the divide type is
        // percent. For example, 8 objects under a percent rule fail, while 12 pass on to the next
        // check.
        if (calibGroup.getDynamicObject("nordisrule") != null){
            if ((dys==null || dys.size()<10) && CalibDivideTypeEnum.PERCENT.getValue().equals(calibGroup.getString("dividetype"))){
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("校准组人数少于10，请先按名额设置各等级的限制人数后再发起流程。",
                        "CalibGroupBeginProcessValidator_4",
                        "opmc-epa-opplugin"));
                return false;
            }
        }
        // Objects whose calibstatus equals the code in the filter are counted as having ended
        // calibration early. The message reports the group total and that count, for example 15
        // and 2.
        List<DynamicObject> filterDys=dys.stream().filter(dy->CalibStatusEnum.FINISHED.getCode().equals(dy.getString("actevalobj.calibstatus"))).collect(Collectors.toList());
        if(!filterDys.isEmpty()){
            addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("校准组含 {0} 人，其中：{1} 人已提前结束校准，请在校准对象管理删除人员并调整校准分布规则的等级名额。",
                    "CalibGroupObjStartCalibValidator_8",
                    "opmc-epa-opplugin",
                    dys.size(), filterDys.size()));
            return false;
        }
           return true;
    }

}
