/*
 * Runs the audit of an activity performance workflow. Before the transaction it marks the shared
 * operate option as an audit. When a new version is confirmed, it publishes the changed sub-flows,
 * saves temporary versions and re-prebuilds process instances and evaluated objects. After the
 * transaction, for every flow tied to an activity, it resets evaluation data, rebuilds the time
 * plan and reapplies the dynamic permission configuration held in a distributed cache. It then
 * deletes the flow entry rows flagged as deleted. The permission step adds or removes a summary
 * info area in per-node content area lists, depending on which nodes are shown, and keeps the
 * other areas' sequence numbers consistent.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Audit operation plugin; the version-change and flow-entry hooks are overrides called from
 * PerfWorkFlowBaseOp, and the post-transaction work runs per data entity.
 */
public class ActivityPerfWorkFlowAuditOp extends PerfWorkFlowBaseOp {
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowAuditOp.class);
    /**
     * Name of the operate option variable whose value is the cache key of the serialized
     * DynamicPermissionConfigVO read and rewritten after audit.
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Writes into the option map shared by all stages of this operation, so later stages of
        // the same run see operateType=audit.
        this.operateOption.setVariableValue("operateType", "audit");
    }

    /**
     * 审核通过，在活动管理-工作流新版本生成时，重新预建任务轮次Id和评价过程实例
     *
     * @param flow                 活动管理-工作流
     * @param activityId           活动Id
     * @param passnodeSettingColl  绩效考核-通过节点配置表集合
     */
    @Override
    public void confirmChangeNewVersion(DynamicObject flow, long activityId, DynamicObjectCollection passnodeSettingColl) {
        String entityName = flow.getDataEntityType().getName();
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
        // Default flows are entries flagged isdefaultflow that are not flagged isdelete; they feed
        // only the default-flow re-prebuild calls.
        DynamicObjectCollection defaultFlows = dynamicObjects.stream().filter(flowEntry -> flowEntry.getBoolean("isdefaultflow") && !flowEntry.getBoolean("isdelete"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // Entries flagged isdelete; only their flowid values are kept and passed on so the
        // re-prebuild calls can account for removed flows.
        DynamicObjectCollection deleteFlowEntrys = dynamicObjects.stream().filter(flowEntry -> true == flowEntry.getBoolean("isdelete"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // 删除的流程ID
        List<Long> deleteFlowIds = deleteFlowEntrys.stream().map(data -> data.getLong("flowid")).collect(Collectors.toList());
        // Stays empty when nothing is published, so decoupleAssessmentProcessing then receives an
        // empty boid list.
        List<Long> boids = new ArrayList<>(10);
        // With no flow entries at all, nothing below runs, not even the decouple step.
        if (!dynamicObjects.isEmpty()) {
            // 修改流程
            DynamicObjectCollection modifyFlowEntrys = dynamicObjects.stream().filter(flowEntry -> true == flowEntry.getBoolean("ischange"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));

            // 获取待发布流程
            DynamicObject[] publishFlows = Arrays.stream(getPublishFlows(modifyFlowEntrys)).collect(Collectors.toList()).toArray(new DynamicObject[]{});
            if (publishFlows.length > 0) {
                WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                // 调用新版本服务
                HisResponse<VersionChangeRespData> response = workFlowApplicationService.hisVersionChange(publishFlows, "pbs_workflow", true);
                // Any non-success code aborts with a runtime exception before temporary versions
                // are saved, so no re-prebuild happens for a failed publish.
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程保存失败，请检查输入的信息是否正确。",
                            "ActivityPerfWorkFlowAuditOp_0", "opmc-epa-opplugin");
                    throw new RuntimeException(msg);
                }
                // 保存临时版本
                saveTempVersion(publishFlows);
                // 重新预建评价过程实例和任务轮次
                boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid")).collect(Collectors.toList());
                // Per-flow re-prebuilding is done only for the epa_activity_perfworkflow entity;
                // other entity types go straight to the decouple step.
                if("epa_activity_perfworkflow".equals(entityName)) {
                    // 活动是否添加了拟定目标节点
                    boolean isAddFormulateNode = isAddFormulateNode(activityId);
                    if(isAddFormulateNode){
                        rePreCreateProInstAndEvalObj4Formulate(defaultFlows, activityId);
                    }else{
                        rePreCreateProcessInstanceAndEvaObjFlowID(boids, deleteFlowIds, response, activityId);
                    }
                    // Runs after either branch, so default flows are always re-prebuilt from the
                    // version response.
                    rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(deleteFlowIds, defaultFlows, response);
                }
            } else {
                // No changed flow was published, so the overload driven by the pass node settings
                // and the activity id is used instead of a version response.
                rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(deleteFlowIds, defaultFlows,passnodeSettingColl, activityId);
            }
            // 解耦后续处理

            try {
                // Failures are only logged and swallowed, so an error in this step cannot undo the
                // version change done above.
                decoupleAssessmentProcessing(dynamicObjects, passnodeSettingColl, activityId, boids);
            } catch (Exception e) {
                LOG.error("【OPMC】- decoupleAssessmentProcessing error.", e);
            }
        }
    }

    /**
     * 仅对视图中标记为已变更的子流程更新流程版本
     * @param updateFlows
     * @param flow
     * @param workflowDyns
     * @param viewFlow
     */
    @Override
    protected void updateFlowEntry(DynamicObjectCollection updateFlows, DynamicObject flow, DynamicObject[] workflowDyns,
                                   DynamicObject viewFlow) {
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection viewFlowEntry = viewFlow.getDynamicObjectCollection("flowentry");

        // 流程ID -> 是否变更
        Map<Long, Boolean> isChangeMap = new HashMap<>(viewFlowEntry.size());
        for (DynamicObject viewEntry : viewFlowEntry) {
            isChangeMap.put(viewEntry.getLong("flowid"), viewEntry.getBoolean("ischange"));
        }

        for (DynamicObject entry : flowEntry) {
            for (DynamicObject workflow : workflowDyns) {
                // Nested scan of entries against workflows; an entry is updated only when its
                // flowid equals the workflow boid and the view marks it changed.
                if (entry.getLong("flowid") == workflow.getLong("boid") && isChangeMap.containsKey(entry.getLong("flowid"))
                        && isChangeMap.get(entry.getLong("flowid"))) {
                    long flowVid = workflow.getLong("sourcevid");
                    // A sourcevid of 0 falls back to the flowid; for example boid 5001 with
                    // sourcevid 0 gives flowvid 5001.
                    if(flowVid == 0){
                        // 没有版本号时直接取id
                        flowVid = entry.getLong("flowid");
                    }
                    entry.set("flowvid", flowVid);
                }
            }
        }
        // The flow is added to updateFlows even when no entry was changed.
        flow.set("flowentry", flowEntry);
        updateFlows.add(flow);
    }


    /**
     * 审核后动作
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Base class processing runs first, before any activity-level follow-up.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        for (DynamicObject flow : dataEntities) {
            long activityId = flow.getLong("activityid");
            // Flows with activityid 0 are skipped entirely, including the physical entry deletion
            // at the end.
            if (activityId != 0) {
                // 回退已完成评价的被评价对象状态
                activityEvaluationObjectDomainService.backCompletedEvalObjStatus(activityId);
                // 考核表单不为空时预生成评价过程和表单
                String assessFormId = operateOption.getVariableValue("assessFormId", "");
                if (HRStringUtils.isNotEmpty(assessFormId)) {
                    activityEvaluationObjectDomainService.preCreateProcessAndForm(activityId, assessFormId);
                }
                // 清除评价中绩效总数据
                String haveChange = getOption().getVariableValue("haveChange");
                activityEvaluationObjectDomainService.clearPerfSumData(activityId, Boolean.valueOf(haveChange));

                // 绩效活动编辑内容发生变化提示
                activityNodeHaveChange(activityId);

                // 重构绩效活动时间计划子单据
                AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
                assessActivityDomainService.rebuildActivityTimeplanEntry(activityId);

                // 处理动态权限配置
                dynamicPermissionConfigSaveHandle(e, flow);

                //删除流程分录
                flowEntryDeleteHandle(flow);
            }
        }
    }

    // 绩效活动编辑内容发生变化提示
    private void activityNodeHaveChange(long activityId) {
        // Reloads the activity, so the comparison sees the state after this transaction's changes.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityObj = assessActivityApplicationService.queryOne(activityId);
        // 工作流(isShow勾选的值)
        DynamicObjectCollection perfWorkflowEntryEntity =
                activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
        List<DynamicObject> perfWorkflowEntry = perfWorkflowEntryEntity.stream()
            .filter(flow -> flow.getBoolean("isshow")).collect(Collectors.toList());
        // 时间计划
        DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
        // If either the shown workflow nodes or the time plan rows are empty, no change flag is
        // set.
        if (!CollectionUtils.isNotEmpty(perfWorkflowEntry) || !CollectionUtils.isNotEmpty(timeplanentry)) {
            return;
        }
        // Only the counts are compared; for example 4 shown nodes against 3 time plan rows sets
        // activityNodeHaveChange to "true".
        if (perfWorkflowEntry.size() != timeplanentry.size()) {
            this.operateOption.setVariableValue("activityNodeHaveChange", "true");
        }
    }

    /**
     * 后台处理绩效活动审核后的动态权限配置，更新相应节点的内容区域信息
     *
     * @param e
     * @param flowObj
     */
    private void dynamicPermissionConfigSaveHandle(EndOperationTransactionArgs e, DynamicObject flowObj) {
        // The key comes from the operate option, and the JSON under it must be placed in the
        // commonRegion cache before this runs.
        String dynamicPermissionCacheKey = this.operateOption.getVariableValue(DYNAMIC_PERMISSION_CACHE_KEY);
        DistributeSessionlessCache commonRegionCache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
        String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
        // A missing key or a missing cached value falls through to the else branch and aborts with
        // the busy message.
        if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey) && HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)) {
            DynamicPermissionConfigVO dynamicPermissionConfigVO =
                    JSON.parseObject(dynamicPermissionConfigVOJsonString, DynamicPermissionConfigVO.class);
            // A parse yielding null also aborts; only the JSON length is logged, not its content.
            if (dynamicPermissionConfigVO == null) {
                LOG.error("dynamicPermissionConfigVO Serializable error," + dynamicPermissionConfigVOJsonString.length());
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后重试。","ActivityPerfWorkFlowAuditOp_1","opmc-epa-opplugin"));
            }
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // The cached VO carries no scheme, workflow or form (they are nulled before caching
            // below), so fresh ones are loaded by permission id and copied in.
            DynamicPermissionConfigVO dy =
                dynPermissionConfigService.getDynamicPermissions(dynamicPermissionConfigVO.getPermissionId(), null);
            dynamicPermissionConfigVO.setExcuteScheme(dy.getExcuteScheme());
            dynamicPermissionConfigVO.setPerfWorkflow(dy.getPerfWorkflow());
            dynamicPermissionConfigVO.setAssessForm(dy.getAssessForm());
            // 处理汇总信息区
            processSummaryInfo(dynamicPermissionConfigVO, flowObj, commonRegionCache, dynamicPermissionCacheKey);
            // The full configuration, with scheme, workflow and form, is persisted before those
            // parts are stripped for caching.
            dynPermissionConfigService.updateDynamicPermission(dynamicPermissionConfigVO);
            // The heavy parts are cleared so the cached JSON holds only the rest; the cache entry
            // is then rewritten with a one-day expiry.
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        } else {
            LOG.error("dynamicPermissionConfigVO redisValue is  null");
            throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后重试。","ActivityPerfWorkFlowAuditOp_1","opmc-epa-opplugin"));
        }
    }

    /**
     * 删除工作流流程分录
     * @param flow 工作流
     */
    private void flowEntryDeleteHandle(DynamicObject flow) {
        if (flow != null) {
            DynamicObjectCollection flowEntrys = flow.getDynamicObjectCollection("flowentry");
            if (CollectionUtils.isNotEmpty(flowEntrys)) {
                // Only entries flagged isdelete are deleted from the table; the in-memory
                // collection is not changed.
                flowEntrys = flowEntrys.stream().filter(flowEntry -> true == flowEntry.getBoolean("isdelete"))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (CollectionUtils.isNotEmpty(flowEntrys)) {
                    // One single-parameter row per flagged flowid, executed as one batch on the
                    // opmc route; each row removes every table row with that fflowid.
                    List<Object[]> paramsList = new ArrayList<>(10);
                    for (DynamicObject flowEntry : flowEntrys) {
                        SqlParameter[] params = new SqlParameter[1];
                        params[0] = new SqlParameter("fflowid", java.sql.Types.BIGINT,
                                flowEntry.getLong("flowid"));
                        paramsList.add(params);
                    }
                    String DELETEENTRY_SQL = "delete from  t_epa_perfworklowentry  where fflowid = ?";
                    DB.executeBatch(new DBRoute("opmc"), DELETEENTRY_SQL, paramsList);
                }
            }
        }
    }

    // 根据绩效考核工作流配置处理内容分区区域信息
    public void processSummaryInfo(DynamicPermissionConfigVO dynamicPermissionConfigVO, DynamicObject flowObj,
        DistributeSessionlessCache commonRegionCache, String dynamicPermissionCacheKey) {
        DynamicObjectCollection nodeDyns = flowObj.getDynamicObjectCollection("entryentity");
        // 节点的选择标识
        Map<Long, Boolean> nodeSelectedFlag = new HashMap<>(nodeDyns.size());
        for (DynamicObject nodeDyn : nodeDyns) {
            Long assessNodeId = nodeDyn.getDynamicObject("node").getLong("id");
            boolean isShow = nodeDyn.getBoolean("isshow");
            nodeSelectedFlag.put(assessNodeId, isShow);
        }
        // 节点1是否存在且已选中
        boolean isExistNode = true;
        if (!nodeSelectedFlag.containsKey(PassNodeConstants.SET_INDICATOR) || !nodeSelectedFlag.get(PassNodeConstants.SET_INDICATOR)) {
            isExistNode = false;
        }
        // When the summary performance node is not in the entries at all, the permission areas are
        // left untouched.
        if (nodeSelectedFlag.containsKey(PassNodeConstants.SUMMARY_PERFORMANCE)) {
            // Summary node shown: the summary area is ensured in the evaluation-completed list
            // and, if that node is shown, in the confirm-result list.
            if (nodeSelectedFlag.get(PassNodeConstants.SUMMARY_PERFORMANCE)) {
                if (nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT) && nodeSelectedFlag.get(
                    PassNodeConstants.CONFIRM_PERFRESULT)) {
                    processAreaEntries(dynamicPermissionConfigVO, isExistNode, PassNodeConstants.CONFIRM_PERFRESULT);
                }
                processAreaEntries(dynamicPermissionConfigVO, isExistNode, PassNodeConstants.EVALUATION_COMPLETED);
            } else {
                if (nodeSelectedFlag.containsKey(PassNodeConstants.CONFIRM_PERFRESULT) && nodeSelectedFlag.get(
                    PassNodeConstants.CONFIRM_PERFRESULT)) {
                    deleteSummaryArea(dynamicPermissionConfigVO, PassNodeConstants.CONFIRM_PERFRESULT);
                }
                deleteSummaryArea(dynamicPermissionConfigVO, PassNodeConstants.EVALUATION_COMPLETED);
            }
        }
    }

    /**
     * 没有汇总信息区时新增汇总信息区
     *
     * @param dynamicPermissionConfigVO 动态权限配置VO
     * @param isExistNode               节点1是否存在且已选中
     * @param activityNodeId            活动节点ID
     */
    private void processAreaEntries(DynamicPermissionConfigVO dynamicPermissionConfigVO, boolean isExistNode,
        Long activityNodeId) {
        boolean isExistSummary = false;
        // 结果区配置
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // Walks backwards so remove(i) only shifts entries already visited.
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            // 1960097310314606592L 为汇总信息区ID
            if(PresetPermissionUtils.SUMMARY_AREA_ID == resultConfirmAreaEntries.get(i).getAreapageId()){
                // 存在则不管
                isExistSummary = true;
            } else {
                // Without node 1 shown, every non-summary area is dropped, leaving only summary
                // areas.
                if(!isExistNode){
                    // 移除非汇总信息区
                    resultConfirmAreaEntries.remove(i);
                }
            }
        }
        // 不存在汇总信息区时需新增汇总信息区、已存在汇总信息区时不处理
        if (!isExistSummary) {
            // With node 1 shown, areas with seq 2..99 move up one to free seq 2; for example seqs
            // 1,2,3 become 1,3,4 and the summary area takes 2, while seq 1 and seq 100 or higher
            // stay put.
            if(isExistNode){
                for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
                    if(resultConfirmAreaEntries.get(i).getSeq() > 1 && resultConfirmAreaEntries.get(i).getSeq() < 100){
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq() + 1);
                    }
                }
                addSummaryInfoArea(resultConfirmAreaEntries, 2, activityNodeId);
            } else {
                // Without node 1 the list holds no other areas, so the summary area becomes seq 1.
                addSummaryInfoArea(resultConfirmAreaEntries, 1, activityNodeId);
            }
        }
        // 只有一个区域时补充其余结果区配置
        if(isExistNode && resultConfirmAreaEntries.size() == 1){
            resultConfirmAreaEntries.get(0).setSeq(2);
            // Relies on getAssessForm being non-null, which the caller ensures by copying it in
            // before this runs.
            long assessFormId = dynamicPermissionConfigVO.getAssessForm().getLong("id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO,
                    assessFormId, activityNodeId));
        }
    }

    /**
     * 新增汇总信息区
     *
     * @param areaEntries
     * @param seq
     * @param activityNodeId
     */
    private void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        // 固定区域名称
        String areaName = ResManager.loadKDString("汇总信息区","ActivityPerfWorkFlowAuditOp_2","opmc-epa-formplugin");
        // The same summary area id is used as both the instance id and the page id of the new
        // entry.
        long areaRegId = PresetPermissionUtils.SUMMARY_AREA_ID;
        // 节点Id + areapageId
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
        // Seq 1 is used when it is the only area, and seq 2 when it follows the node-1 area at seq
        // 1.
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        // 内容权限区域--是否可编辑
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        // 内容权限区域--是否可见
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        // 内容区域权限--默认显示
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        // 内容区域权限--默认可编辑
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        // 内容权限区域--历史区域字段
        areaEntry.setFieldEntries(new ArrayList<>(10));
        // 数据加入list
        areaEntries.add(areaEntry);
    }

    /**
     * 删除汇总信息区
     *
     * @param dynamicPermissionConfigVO
     * @param activityNodeId
     */
    private void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long activityNodeId) {
        // 结果区配置
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // On the first summary area found, every other area with seq 2..99 moves down one, undoing
        // the shift made on insert; for example 1,2(summary),3,4 becomes 1,2,3.
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if(PresetPermissionUtils.SUMMARY_AREA_ID == resultConfirmAreaEntries.get(i).getAreapageId()){
                for (int j = resultConfirmAreaEntries.size() - 1; j > -1; j--) {
                    if(PresetPermissionUtils.SUMMARY_AREA_ID == resultConfirmAreaEntries.get(j).getAreapageId()){
                        // 不处理
                    } else {
                        if(resultConfirmAreaEntries.get(j).getSeq() > 1 && resultConfirmAreaEntries.get(j).getSeq() < 100){
                            resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq() - 1);
                        }
                    }
                }
                // 移除汇总信息区
                resultConfirmAreaEntries.remove(i);
                // Stops after the first removal, so only one summary area is removed per call.
                break;
            }
        }
        // 结果区为空时重新生成结果区配置
        if(dynamicPermissionConfigVO.getAssessForm() == null){
            //不处理
        } else {
            // When removing the summary area leaves the list empty, the result areas other than
            // the summary are regenerated from the assess form.
            if(resultConfirmAreaEntries.size() == 0){
                long assessFormId = dynamicPermissionConfigVO.getAssessForm().getLong("id");
                resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary(dynamicPermissionConfigVO,
                        assessFormId, activityNodeId));
            }
        }
    }
    /**
     * 判断是否添加拟定目标节点
     * @param activityId
     * @return
     */
    public boolean isAddFormulateNode(long activityId){
        // Reads the stored activity to compare its shown workflow nodes with its time plan rows.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityObj = assessActivityApplicationService.queryOne(activityId);
        // 工作流(isShow勾选的值)
        DynamicObjectCollection perfWorkflowEntryEntity =
                activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
        // 时间计划
        DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
        // If either collection is empty the answer is false, so a brand-new activity without a
        // time plan never takes the formulate path.
        if(!(CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && CollectionUtils.isNotEmpty(timeplanentry))){
            return false;
        }
        // Looks for a shown workflow node whose node id equals the to-be-formulated node id.
        DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream().filter(obj -> (obj.getDynamicObject("node")
                        .getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId()) && obj.getBoolean("isshow"))
                .findAny().orElse(null);
        // 是否存在拟定目标时间计划子单据
        DynamicObject tobeFormulateOfObj = timeplanentry.stream()
                .filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.
                        TO_BE_FORMULATED.getNodeId()).findAny().orElse(null);
        // True only when the formulate node is shown but has no time plan row yet; a shown node
        // that already has a row, or a hidden node, gives false.
        if(ObjectUtils.isEmpty(tobeFormulate) || !ObjectUtils.isEmpty(tobeFormulateOfObj)){
            return false;
        }else {
            return true;
        }
    }

}
