/*
 * Saves assessment activities in two passes. Before the save, it defaults the status, builds an
 * empty time plan from the visible workflow nodes and fills empty assessment group entries from
 * the execute scheme's scope. After the save, ActivityPermissionUtils sets up permission and
 * workflow copies. The activities are then reloaded, missing references are filled in, org fields
 * are copied from the scheme and the rows are saved again. The page variable activity switches
 * both passes between a fresh activity and a copy of a source activity.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.opplugin.web.activity.validator.EvaluationActivitySaveValidator;

public class EvaluationActivitySaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new EvaluationActivitySaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty activity variable means a fresh activity, whose workflow comes from its execute
        // scheme. A value is a source activity id, and the workflow is then read from the entity's
        // own perfworkflow field.
        String sourceActivity = this.getOption().getVariableValue("activity");
        for (DynamicObject dataEntity : dataEntities) {
            long workFlowId = 0L;
            if (HRStringUtils.isEmpty(sourceActivity)) {
                workFlowId = dataEntity.getLong("executescheme.perfworkflow.id");
            } else {
                workFlowId = dataEntity.getLong("perfworkflow.id");
            }
            // Only a missing status is defaulted, so saving an existing activity keeps its current
            // status.
            if (dataEntity.get("activitystatus") == null) {
                dataEntity.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
            }
            //查询流程
            DynamicObject workFlowDynObj = assessActivityApplicationService.loadSingleWorkFlow(workFlowId);
            DynamicObjectCollection nodeSettingColl = workFlowDynObj.getDynamicObjectCollection("entryentity");
            //获取时间计划分录集合
            DynamicObjectCollection timePlanEntry = dataEntity.getDynamicObjectCollection("timeplanentry");
            // Time plan rows are built only when the entry is empty, so rows already on the entity
            // are never rebuilt from the workflow.
            if (timePlanEntry == null || timePlanEntry.size() == 0) {
                //保存时间计划明细
                for (int i = 0; i < nodeSettingColl.size(); i++) {
                    DynamicObject nodeSetting = nodeSettingColl.get(i);
                    if (nodeSetting.getBoolean("isshow") && timePlanEntry != null) {
                        DynamicObject timePlan = timePlanEntry.addNew();
                        timePlan.set("activity", nodeSetting.getLong("node.id"));
                        // seq is the node's index in the workflow, not a running count. With nodes
                        // 0, 1 and 2 and node 1 hidden, the rows get seq 0 and 2.
                        timePlan.set("seq", i);
                    }
                }
            }
            //保存考核组信息
            DynamicObjectCollection assessGroupEntry = dataEntity.getDynamicObjectCollection("assgroupentry");
            // Assessment groups are likewise filled only when the entry is empty, in the order
            // returned for the execute scheme's assessment scope.
            if (assessGroupEntry == null || assessGroupEntry.size() == 0) {
                long assessScopeId = dataEntity.getLong("executescheme.assessscope.id");
                List<Long> assessGroupIdList = assessActivityApplicationService.queryAssessGroupId(assessScopeId);
                for (int i = 0; i < assessGroupIdList.size(); i++) {
                    Long assessGroupId = assessGroupIdList.get(i);
                    if (assessGroupEntry != null) {
                        DynamicObject assessGroup = assessGroupEntry.addNew();
                        assessGroup.set("assgroup", assessGroupId);
                        assessGroup.set("seq", i);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject[] dataEntities = e.getDataEntities();
        String sourceActivity = this.getOption().getVariableValue("activity");
        // This runs after the entities are written, so each one carries its id. For a copy, the
        // source activity's dynamic permission id is passed to the copy utility.
        if(HRStringUtils.isEmpty(sourceActivity)) {
            ActivityPermissionUtils.setActivityAndCopyFlow(dataEntities);
        } else {
            DynamicObject sourceActivityDyn = new AssessActivityEntityService().queryOne(Long.parseLong(sourceActivity));
            ActivityPermissionUtils.copyActivityAndCopyFlowForUpdate(dataEntities,sourceActivityDyn.getDynamicObject("dynamicpermission").getLong("id"));
        }

        // Collectors.toMap throws IllegalStateException on a repeated key, so every entity in the
        // batch must have a distinct id.
        Map<Long, DynamicObject> activityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());

        String selectFields = "adminorg,org,perfworkflow,assessform,dynamicpermission,scheme.org,scheme.adminorg";
        // Only the listed fields are reloaded from the database, so the save below works on the
        // stored rows rather than on the operation's entities.
        DynamicObject[] dynamicObjects = assessActivityEntityService.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject data : dynamicObjects) {
            // When the stored row has no dynamic permission, its workflow, form and permission
            // references are taken from the in-memory entity with the same id.
            if (data.getDynamicObject("dynamicpermission") == null  || data.getDynamicObject("dynamicpermission").getLong("id") == 0) {
                Long activityId = data.getLong("id");
                data.set("perfworkflow", activityMap.get(activityId).getLong("perfworkflow"));
                data.set("assessform", activityMap.get(activityId).getLong("assessform"));
                data.set("dynamicpermission", activityMap.get(activityId).getLong("dynamicpermission"));
            }
            // Org and adminorg are always overwritten with the scheme's values, whatever the
            // activity held before.
            data.set("org", data.getDynamicObject("scheme").getLong("org.id"));
            data.set("adminorg", data.getDynamicObject("scheme").getLong("adminorg.id"));
        }

        assessActivityEntityService.save(dynamicObjects);
    }
}
