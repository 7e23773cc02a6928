package kd.opmc.epa.opplugin.web.perfworkflow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.utils.OpmcLogUtils;

public class PerfWorkFlowBaseOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerfWorkFlowBaseOp.class);

    /**
     * Adds the entry's flowid and flowvid to the loaded fields, since getPublishFlows and
     * getWorkflows read flowid and updateFlowEntry rewrites flowvid on these entry rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("flowentry.flowid");
        args.getFieldKeys().add("flowentry.flowvid");
    }

    /**
     * Inside the operation transaction, versions the child workflows of every entity when
     * operateType is "confirmchange" or "audit"; any other value, or a missing variable, leaves
     * the data to the superclass alone.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        OperateOption operateOption = this.operateOption;
        // Starts empty so a null or empty entity array still yields a non-null collection;
        // otherwise it holds the entryentity rows of the first entity only, and that one
        // collection is handed to every entity in the loop below.
        DynamicObjectCollection passnodeSettingColl = new DynamicObjectCollection();
        DynamicObject[] flowDyns = e.getDataEntities();
        if(null != flowDyns && flowDyns.length > 0){
            passnodeSettingColl = flowDyns[0].getDynamicObjectCollection("entryentity");
        }
        // containsVariable is checked first, so a missing option never reaches getVariableValue in
        // this method.
        if (operateOption.containsVariable("operateType")) {
            String operateType = operateOption.getVariableValue("operateType");
            if(HRStringUtils.equals("confirmchange", operateType) || HRStringUtils.equals("audit", operateType)){
                DynamicObject[] dataEntities = e.getDataEntities();
                // Each entity is versioned in turn; a failed version change throws and stops the
                // operation for the whole batch.
                for (DynamicObject flow : dataEntities) {
                    long activityId = flow.getLong("activityid");
                    //生成子流程新版本
                    confirmChangeNewVersion(flow, activityId, passnodeSettingColl);
                }
            }
        }
    }


    /**
     * Single-argument form with the same steps as the three-argument one: published flows from
     * flowentry are marked temporary, versioned through hisVersionChange on the pbs_workflow
     * entity, then passed to saveTempVersion. An empty flowentry, or no published flow coming
     * back, does nothing.
     */
    public void confirmChangeNewVersion(DynamicObject flow) {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)flow.get("flowentry");
        if (!dynamicObjects.isEmpty()) {
            // getPublishFlows only changes the returned objects in memory; the version change
            // below is what persists them.
            DynamicObject[] publishFlows = getPublishFlows(dynamicObjects);
            List<Long> boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid")).collect(Collectors.toList());
            // hisVersionChange is called only when at least one published flow came back, so
            // entries whose flows are all unpublished produce no version.
            if(publishFlows.length > 0){
                WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                HisResponse<VersionChangeRespData> response = workFlowApplicationService.hisVersionChange(publishFlows, "pbs_workflow", true);
                // Any non-success response code throws a RuntimeException with a localized
                // message, which ends the operation before saveTempVersion runs.
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程生成新历史版本失败。", "PerfWorkFlowBaseOp_0", "opmc-epa-opplugin", new Object[0]);
                    throw new RuntimeException(msg);
                }
                // Runs only after a successful version change, so the status rewrite never touches
                // flows whose versioning failed.
                saveTempVersion(publishFlows);
            }
        }
    }

    /**
     * Recreates process instances for evaluation objects of one activity after their workflows got
     * new versions. versionBoidMap maps each versioned boid to the id of its new row from the
     * hisVersionChange response. Objects are then picked by status, grouped by the boid of their
     * formulate or eval flow, and each group is preCreated on the version mapped for that boid.
     */
    protected void rePreCreateProcessInstanceAndEvaObjFlowID(List<Long> boids, List<Long> deleteFlowIds, HisResponse<VersionChangeRespData> response,long activityId) {
        // The trace id ties these log lines to the request that triggered the re-creation.
        LOG.error("begin rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx,traceId is [{}]",RequestContext.get().getTraceId());
        Map<Long, Long> versionBoidMap = new HashMap<>(16);

        DynamicObject[] newDynamicObjects = response.getData().getNewDynamicObjects();
        for (DynamicObject dyn : newDynamicObjects) {
            // Keeps only response rows whose id differs from their boid and whose boid is not in
            // deleteFlowIds. Example: a row with boid 100 and id 250 gives 100 -> 250, while a row
            // with boid 100 and id 100 is ignored.
            if(dyn.getLong("boid")!=dyn.getLong("id") && !deleteFlowIds.contains(dyn.getLong("boid"))){
                LOG.error("begin rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx,key is [{}]  value is [{}]",dyn.getLong("boid"),dyn.getLong("id"));
                versionBoidMap.put(dyn.getLong("boid"), dyn.getLong("id"));
            }
        }


        //重新生成对应未启动的目标制定和绩效评估的流程实例，并与评估对象关联。
        QFilter qFilter = new QFilter("evalflow.boid", "in", boids).or("formulateflow.boid", "in", boids);
        // Selects objects whose eval or formulate flow boid is in boids, with assessstaus "20" or
        // "10", assessnode 0 or 1, and belonging to activityId; the and calls extend qFilter
        // itself and their results are not reassigned.
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[] { AssessStausEnum.ASSESSING.getStatus(), AssessStausEnum.JOINED.getStatus() });
        QFilter assessnodeFilter = new QFilter("assessnode", "in",new Long[]{0L, 1L});
        QFilter activityFilter = new QFilter("activity.id", "=", activityId);
        qFilter.and(assessstausFilter).and(assessnodeFilter).and(activityFilter);
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService=new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(qFilter);


        // Formulate candidates are objects whose node status is TO_BE_FORMULATED or whose
        // assessstaus is JOINED; either condition alone is enough.
        List<DynamicObject> formulateDyns = Arrays.stream(evaluationObjects).filter(
                data->
                        AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus().equals(data.getString("nodestatus"))
                                ||AssessStausEnum.JOINED.getStatus().equals(data.getString("assessstaus"))
        ).collect(Collectors.toList());

        // Grouping by formulate flow boid lets each group be looked up in versionBoidMap by that
        // boid; groups whose boid got no new version are neither changed nor saved.
        Map<Long, List<DynamicObject>> formulateDynsByBoid = formulateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));

        // 如果缺少目标制定节点，但是存在绩效评估节点，则直接更新绩效评估协同实例，否则更新绩效评估节点协同实例。
        AssessActivityEntityService activityEntityService=new AssessActivityEntityService();
        // Node presence is asked of the activity with node ids 1L and 4L; only the pair no 1L node
        // but a 4L node switches to the first eval filter below.
        boolean hasFormulateNode =  activityEntityService.judgeIsExistSpecifiedActivity(activityId,PassNodeConstants.SET_INDICATOR);
        boolean hasEvalNode =  activityEntityService.judgeIsExistSpecifiedActivity(activityId,PassNodeConstants.EVALUATE_PERF);

        List<DynamicObject> evalDyns = new ArrayList<>(10);
        // Without a formulate node, eval candidates are objects at assessnode 0 whose node status
        // is TO_BE_MP or empty; otherwise they are objects at assessnode 1 with node status "30".
        if(!hasFormulateNode && hasEvalNode) {
            evalDyns = Arrays.stream(evaluationObjects).filter(
                    data ->
                            data.getLong("assessnode.id") == 0
                                    && (AssessNodeStatusEnum.TO_BE_MP.getStatus().equals(data.getString("nodestatus")) || data.getString("nodestatus").isEmpty())).collect(Collectors.toList());
        }else{
            evalDyns = Arrays.stream(evaluationObjects).filter(
                    data ->
                            data.getLong("assessnode.id") == PassNodeConstants.SET_INDICATOR && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(data.getString("nodestatus"))).collect(Collectors.toList());
        }

        // Eval candidates are grouped by eval flow boid, the same way as the formulate candidates.
        Map<Long, List<DynamicObject>> evalDynsByBoid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));
        // Collects every object of a group that had a mapped version, so all of them are saved in
        // one call at the end.
        List<DynamicObject> successObj = new ArrayList<>(16);
        if(formulateDynsByBoid.size() > 0){

            formulateDynsByBoid.forEach((key, value) -> {
                // A null or zero mapping means the group's boid was not versioned, and the whole
                // group is skipped.
                Long flowvid = versionBoidMap.get(key);

                if(flowvid!=null && flowvid!=0){
                    // Type "1" creates formulate flow instances; the returned map is keyed by
                    // evaluation object id, with the new instance id as value.
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType(), new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjFlowID formulateFlowId ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                formulateFlowInsId, evaluationObj.getLong("id"), flowvid);
                        // Version and instance fields are overwritten only when an instance id
                        // came back; otherwise the object keeps its old references but is still
                        // added to successObj and saved.
                        if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowInsId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        if(evalDynsByBoid.size() > 0){
            // Same pattern for eval groups, keyed by eval flow boid.
            evalDynsByBoid.forEach((key,value)->{
                Long flowvid = versionBoidMap.get(key);
                if(flowvid!=null && flowvid!=0){
                    // Type "2" creates eval flow instances; the returned map is keyed by evaluation
                    // object id, with the new instance id as value.
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType(), new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                evalFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(evalFlowInsId)) {
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", evalFlowInsId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        // One save for all touched objects; nothing is saved when no group had a mapped version.
        if(successObj.size() > 0){
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService=new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
        }
        LOG.info("【OPMC】- end rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx");
    }

    /**
     * Default-flow form: versionBoidMap starts as passnode -> flowid from defaultFlows, and an
     * entry is replaced by the new version id where its default flow was versioned. Objects are
     * then queried without an activity condition, and every formulate group uses the version
     * stored under passnode 1L and every eval group the one under 4L, whatever the group's boid.
     */
    protected void rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(List<Long> boids,DynamicObjectCollection defaultFlows, HisResponse<VersionChangeRespData> response) {
        LOG.error("begin rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,traceId is [{}]",RequestContext.get().getTraceId());
        // defaultBoidMap maps flowid -> passnode and versionBoidMap maps passnode -> flowid; on
        // duplicate keys the first entry wins, so two default flows on one passnode keep the
        // earlier one.
        Map<Long,Long> defaultBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("flowid") , v -> v.getLong("passnode"), (first, second) -> first));
        Map<Long, Long> versionBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("passnode") , v -> v.getLong("flowid"), (first, second) -> first));

        DynamicObject[] newDynamicObjects = response.getData().getNewDynamicObjects();
        for (DynamicObject dyn : newDynamicObjects) {
            // Example: defaultFlows holds passnode 1 with flowid 500; a response row with boid 500
            // and id 900 turns versionBoidMap[1] from 500 into 900. Rows whose boid is in boids,
            // is no default flow, or maps to passnode 0 leave the map unchanged.
            if(dyn.getLong("boid")!=dyn.getLong("id") && !boids.contains(dyn.getLong("boid"))
                    && defaultBoidMap.get(dyn.getLong("boid"))!=null
                    && defaultBoidMap.get(dyn.getLong("boid"))!=0){
                LOG.error("begin rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,key is [{}]  value is [{}]",defaultBoidMap.get(dyn.getLong("boid")),dyn.getLong("id"));
                versionBoidMap.put(defaultBoidMap.get(dyn.getLong("boid")), dyn.getLong("id"));
            }
        }

        //重新生成对应未启动的目标制定和绩效评估的流程实例，并与评估对象关联。
        QFilter qFilter = new QFilter("evalflow.boid", "in", boids).or("formulateflow.boid", "in", boids);
        // Same status and node conditions as the activity-bound form, but with no activity
        // condition, so matching objects of any activity are returned.
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[] { AssessStausEnum.ASSESSING.getStatus(), AssessStausEnum.JOINED.getStatus() });
        QFilter assessnodeFilter = new QFilter("assessnode", "in",new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService=new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(qFilter);

        List<DynamicObject> formulateDyns = Arrays.stream(evaluationObjects).filter(
                data->
                        AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus().equals(data.getString("nodestatus"))
                                ||AssessStausEnum.JOINED.getStatus().equals(data.getString("assessstaus"))
        ).collect(Collectors.toList());

        // Eval candidates here are always objects at assessnode 1 with node status "30", whichever
        // nodes the activity has.
        List<DynamicObject> evalDyns = Arrays.stream(evaluationObjects).filter(
                data->
                        data.getLong("assessnode.id")==PassNodeConstants.SET_INDICATOR
                        && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(data.getString("nodestatus"))).collect(Collectors.toList());

        Map<Long, List<DynamicObject>> formulateDynsByBoid = formulateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));
        Map<Long, List<DynamicObject>> evalDynsByBoid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));
        List<DynamicObject> successObj = new ArrayList<>(16);
        if(formulateDynsByBoid.size() > 0){

            formulateDynsByBoid.forEach((key, value) -> {
                // The group key is not used: each group is preCreated on the same version from
                // passnode 1L, so grouping only splits the work into one call per formulate boid.
                Long flowvid = versionBoidMap.get(PassNodeConstants.SET_INDICATOR);

                if(flowvid!=null && flowvid!=0){
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType(), new HashMap<Long, Long>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjByDefaultFlowID formulateFlowId ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                formulateFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowInsId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        if(evalDynsByBoid.size() > 0){
            evalDynsByBoid.forEach((key,value)->{
                // Likewise every eval group uses the version stored under passnode 4L.
                Long flowvid = versionBoidMap.get(PassNodeConstants.EVALUATE_PERF);
                if(flowvid!=null && flowvid!=0){
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType(), new HashMap<Long, Long>());
                    for (DynamicObject evaluationObj : value) {
                        Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                evalFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(evalFlowInsId)) {
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", evalFlowInsId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        if(successObj.size() > 0){
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService=new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
        }
        LOG.info("【OPMC】- end rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx");
    }

    /**
     * Overload that works from the default flow ids without a version response. versionBoidMap is
     * passnode -> flowid from defaultFlows, and the search is widened to objects with no preset
     * instance. After instances are created, the flow version each one was really created on is
     * read back, and only instances on the requested version are written to the object.
     */
    protected void rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(List<Long> boids, DynamicObjectCollection defaultFlows,
                                                                      DynamicObjectCollection passnodeSettingColl, long activityId) {
        LOG.error("begin PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,traceId is [{}]",RequestContext.get().getTraceId());
        // Duplicate passnodes keep the first flowid.
        Map<Long, Long> versionBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("passnode") , v -> v.getLong("flowid"), (first, second) -> first));

        //重新生成对应未启动的目标制定和绩效评估的流程实例，并与评估对象关联。
        QFilter evalFlowFilter = new QFilter("evalflow.boid", "in", boids);
        QFilter formulateFlowFilter = new QFilter("formulateflow.boid", "in", boids);
        QFilter qFilter = evalFlowFilter.or(formulateFlowFilter);
        //查询出未配置流程实例的评估对象
        QFilter unPreEvalInsFilter = new QFilter("evalflowins.id", "<=", 0L);
        // Objects whose eval or formulate instance id is 0 or less are also fetched; the boids
        // checks on the result still drop those whose own flow boid is outside boids.
        QFilter unPreFormulateInsFilter = new QFilter("formulateflowins.id", "<=", 0L);
        qFilter.or(unPreEvalInsFilter).or(unPreFormulateInsFilter);
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[] { AssessStausEnum.ASSESSING.getStatus(), AssessStausEnum.JOINED.getStatus() });
        QFilter assessnodeFilter = new QFilter("assessnode", "in",new Long[]{0L, 1L});
        QFilter activityFilter = new QFilter("activity.id", "=", activityId);
        // The combined filter is then limited to assessstaus "20" or "10", assessnode 0 or 1 and
        // the given activity.
        qFilter.and(assessstausFilter).and(assessnodeFilter).and(activityFilter);
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService=new ActivityEvaluationObjectDomainService();
        // The result is split in two: formulate candidates must have their formulate flow boid in
        // boids and be TO_BE_FORMULATED or JOINED, while eval candidates must have their eval flow
        // boid in boids, sit at assessnode 1 and have node status TARGET_FORMULATED.
        DynamicObject[] evaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(qFilter);

        //处理目标制定节点的流程实例
        List<DynamicObject> formulateDyns = Arrays.stream(evaluationObjects).filter(
                e->boids.contains(e.getLong("formulateflow.boid"))
        ).filter(
                data->
                        AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus().equals(data.getString("nodestatus"))
                                ||AssessStausEnum.JOINED.getStatus().equals(data.getString("assessstaus"))
        ).collect(Collectors.toList());

        //处理绩效评估节点的流程实例
        List<DynamicObject> evalDyns = Arrays.stream(evaluationObjects).filter(
                e->boids.contains(e.getLong("evalflow.boid"))
        ).filter(
                data->
                        data.getLong("assessnode.id")==PassNodeConstants.SET_INDICATOR
                        && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(data.getString("nodestatus"))).collect(Collectors.toList());

        //目标制定节点的评估对象按流程boid分组
        Map<Long, List<DynamicObject>> formulateDynsByBoid = formulateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));
        //绩效评估节点的评估对象按流程boid分组
        Map<Long, List<DynamicObject>> evalDynsByBoid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));
        List<DynamicObject> successObj = new ArrayList<>(16);
        if(formulateDynsByBoid.size() > 0){

            // As in the other default-flow form, the group key is not used and every group gets
            // the version stored under passnode 1L.
            formulateDynsByBoid.forEach((key, value) -> {

                //获取目标制定节点的版本id
                Long flowvid = versionBoidMap.get(PassNodeConstants.SET_INDICATOR);

                if(flowvid!=null && flowvid!=0){
                    //生成目标制定流程实例
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType(), new HashMap<Long, Long>());
                    // Maps each new process instance id to the flow version it was created on,
                    // read back through FlowRuProcEntityService; stays empty when no instance came
                    // back.
                    Map<Long, Long> procFlowDefMap = new HashMap<>(16);
                    if(null != objRefProInstMap && !objRefProInstMap.isEmpty()){
                        List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
                        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
                        DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
                        // Example: instance 7001 created on version 900 gives 7001 -> 900 in
                        // procFlowDefMap.
                        procFlowDefMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id")));
                    }
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                formulateFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
                            OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
                                    MessageFormat.format("Before update actevaObj,formulateflowins.id={0},formulateflow.id={1}",evaluationObj.getLong("formulateflowins.id"),evaluationObj.getLong("formulateflow.id")));
                            // An instance whose recorded version differs from flowvid, or that is
                            // missing from procFlowDefMap (String.valueOf then gives "null"),
                            // makes continue skip the object, so it is neither updated nor saved.
                            // Example: flowvid 900 with the instance recorded on 900 passes;
                            // recorded on 850 it is skipped.
                            if(!String.valueOf(procFlowDefMap.get(formulateFlowInsId)).equals(String.valueOf(flowvid))){
                                continue;
                            }
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowInsId);
                            OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
                                                MessageFormat.format("After update actevaObj,formulateflowins.id={0},formulateflow.id={1}",evaluationObj.getLong("formulateflowins.id"),evaluationObj.getLong("formulateflow.id")));
                        }
                        // Objects with no returned instance id still reach this point and are
                        // saved unchanged.
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        if(evalDynsByBoid.size() > 0){
            evalDynsByBoid.forEach((key,value)->{
                // Eval groups use the version under passnode 4L and type "2", with the same
                // version check as the formulate groups.
                Long flowvid = versionBoidMap.get(PassNodeConstants.EVALUATE_PERF);
                if(flowvid!=null && flowvid!=0){
                    //生成绩效评估节点
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType(), new HashMap<Long, Long>());
                    Map<Long, Long> procFlowDefMap = new HashMap<>(16);
                    if(null != objRefProInstMap && !objRefProInstMap.isEmpty()){
                        List<Long> procIdList = new ArrayList<>(objRefProInstMap.values());
                        FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
                        DynamicObject[] ruProcDyns = flowRuProcEntityService.queryProcByPkIds(procIdList);
                        procFlowDefMap = Arrays.stream(ruProcDyns).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("flowv.id")));
                    }
                    for (DynamicObject evaluationObj : value) {
                        Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                evalFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(evalFlowInsId)) {
                            OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
                                    MessageFormat.format("Before update actevaObj,evalflowins.id={0},evalflow.id={1}",evaluationObj.getLong("evalflowins.id"),evaluationObj.getLong("evalflow.id")));
                            // Same string comparison of recorded version and flowvid as for
                            // formulate instances.
                            if(!String.valueOf(procFlowDefMap.get(evalFlowInsId)).equals(String.valueOf(flowvid))){
                                continue;
                            }
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", evalFlowInsId);
                            OpmcLogUtils.info("PerfWorkFlowBaseOp.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID",
                                           MessageFormat.format("After update actevaObj,evalflowins.id={0},evalflow.id={1}",evaluationObj.getLong("evalflowins.id"),evaluationObj.getLong("evalflow.id")));
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        // A single save covers both node kinds; skipped objects are not in successObj and keep
        // their stored values.
        if(successObj.size() > 0){
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService=new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
        }
        LOG.info("【OPMC】- end PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx");
    }

    /**
     * 为需要的评估对象预生成目标制定和绩效评估节点的流程实例。
     * @param updateflowEntryColl 流程变更信息
     * @param activityId 方案id
     */
    protected void decoupleAssessmentProcessing(DynamicObjectCollection updateflowEntryColl, DynamicObjectCollection passnodeSettingColl, long activityId, List<Long> boids) {
        // The two flags record whether settings with isshow true include SET_INDICATOR or
        // EVALUATE_PERF; they decide which queries run below.
        boolean hasFormulateNode = Boolean.FALSE;
        boolean hasEvalNode = Boolean.FALSE;
        //判断绩效方案中是否包含目标制定和绩效评估节点。
        if(null != passnodeSettingColl && passnodeSettingColl.size() > 0){
            for (DynamicObject passNodeSetting : passnodeSettingColl) {
                if(passNodeSetting.getBoolean("isshow")){
                    if(passNodeSetting.get("node.id").equals(PassNodeConstants.SET_INDICATOR)){
                        hasFormulateNode = Boolean.TRUE;
                    }else if(passNodeSetting.get("node.id").equals(PassNodeConstants.EVALUATE_PERF)){
                        hasEvalNode = Boolean.TRUE;
                    }
                }
            }
        }
        // The versions that new instances will be created on come from updated entries marked
        // isdefaultflow, one per passnode; if several are marked, the last one wins. A zero means
        // no default for that node and disables creation for it at the end.
        Long currentDefaultIndicatorFlowId = 0L;
        Long currentDefaultEvalFlowId = 0L;
        if(null != updateflowEntryColl && updateflowEntryColl.size() > 0){
            for (DynamicObject flowEntry : updateflowEntryColl) {
                Long passnodeId = flowEntry.getLong("passnode");
                if(flowEntry.getBoolean("isdefaultflow")){
                    if(passnodeId.equals(PassNodeConstants.SET_INDICATOR)){
                        currentDefaultIndicatorFlowId  = flowEntry.getLong("flowvid");
                    }else if(passnodeId.equals(PassNodeConstants.EVALUATE_PERF)){
                        currentDefaultEvalFlowId = flowEntry.getLong("flowvid");
                    }
                }
            }
        }
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService=new ActivityEvaluationObjectDomainService();
        DynamicObject[] needPreInsEvaluationObjects = null;
        DynamicObject[] needPreInsFormulateObjects = null;

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // The activity's stored default workflows, keyed by workflow type "1" and "2", are loaded
        // separately; they only serve to find objects sitting on an outdated version.
        DynamicObject activityDynObj = assessActivityEntityService.loadSingle(activityId);
        DynamicObjectCollection flowEntryColl = activityEvaluationObjectDomainService.getPerfWorkFlowEntryColl(activityDynObj);
        Map<String, Long> defaultWorkFlow = activityEvaluationObjectDomainService.getDefaultWorkFlowMap(flowEntryColl);
        Long defaultEvalFlow = 0L;
        Long defaultIndicatorFlow = 0L;
        if(null != defaultWorkFlow && defaultWorkFlow.get(AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType()) != null){
            defaultEvalFlow = defaultWorkFlow.get(AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType());

        }
        if(null != defaultWorkFlow && defaultWorkFlow.get(AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType()) != null){
            defaultIndicatorFlow = defaultWorkFlow.get(AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType());
        }
        WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
        DynamicObject evalWorkflowDyn = null;
        if(null != defaultEvalFlow && defaultEvalFlow > 0){
            evalWorkflowDyn = workFlowEntityService.loadSingle(defaultEvalFlow);
        }
        DynamicObject indicatorWorkflowDyn = null;
        if(null != defaultIndicatorFlow && defaultIndicatorFlow > 0){
            indicatorWorkflowDyn = workFlowEntityService.loadSingle(defaultIndicatorFlow);
        }

        // Each stored default is replaced by the newest versioned row of its boid; when the
        // workflow could not be loaded, or the default was 0, the result is 0.
        defaultEvalFlow = getCurrentWorkflowById(evalWorkflowDyn, defaultEvalFlow);
        defaultIndicatorFlow = getCurrentWorkflowById(indicatorWorkflowDyn, defaultIndicatorFlow);

        // Fallback for a default that resolved to 0: the id of a workflow of the same type among
        // the given boids is used; when several share a type, the last one returned overwrites the
        // others.
        if(!CollectionUtils.isEmpty(boids)){
            DynamicObject[] workflowDyns = workFlowEntityService.getWorkflowsByVids(boids);
            Map<String, Long> workflowIdMap = new HashMap<>(16);
            if(null != workflowDyns){
                for (DynamicObject workflow : workflowDyns) {
                    workflowIdMap.put(workflow.getString("workflowtype"), workflow.getLong("id"));
                }
            }
            if(null != defaultEvalFlow && defaultEvalFlow == 0L && null != workflowIdMap.get(AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType())){
                defaultEvalFlow = workflowIdMap.get(AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType());
            }
            if(null != defaultIndicatorFlow && defaultIndicatorFlow == 0L && null != workflowIdMap.get(AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType())){
                defaultIndicatorFlow = workflowIdMap.get(AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType());
            }
        }

        // With a formulate node, eval objects are fetched only if an eval node is also shown, and
        // must be at the TARGET_FORMULATED node and status; formulate objects must be at
        // assessnode 0. Either way an object qualifies when it has no instance yet, or when its
        // instance is on the default workflow's boid but on a version other than the resolved one.
        if(hasFormulateNode){
            if(hasEvalNode){
                //查询需要生存绩效评估节点流程实例的流程信息
                QFilter needPreObjFilter = new QFilter("activity.id", "=", activityId);
                needPreObjFilter.and(new QFilter("assessnode.id", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()));
                needPreObjFilter.and(new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
                QFilter evalflowZeroFilter = new QFilter("evalflowins.id", "=", 0L);
                // Example: default eval workflow of boid 100 resolved to version 130; an object
                // whose instance runs on flow 120 of boid 100 is selected for re-creation, one on
                // 130 is not.
                if(null != evalWorkflowDyn){
                    QFilter needRePreObjFilter = new QFilter("evalflowins.id", "!=", 0L);
                    needRePreObjFilter.and(new QFilter("evalflow.boid", "=", evalWorkflowDyn.getLong("boid")));
                    needRePreObjFilter.and(new QFilter("evalflow.id", "!=", defaultEvalFlow));
                    evalflowZeroFilter.or(needRePreObjFilter);
                }

                needPreObjFilter.and(evalflowZeroFilter);
                needPreInsEvaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(needPreObjFilter);
            }
            QFilter needIndfPreObjFilter = new QFilter("activity.id", "=", activityId);
            needIndfPreObjFilter.and(new QFilter("assessnode.id", "=", 0L));
            QFilter needIndfPreObjFilter2 = new QFilter("formulateflowins.id", "=", 0L);
            if (null != indicatorWorkflowDyn)  {
                QFilter needIndfPreObjFilter3 = new QFilter("formulateflowins.id", "!=", 0L);
                needIndfPreObjFilter3.and(new QFilter("formulateflow.boid", "=", indicatorWorkflowDyn.getLong("boid")));
                needIndfPreObjFilter3.and(new QFilter("formulateflow.id", "!=", defaultIndicatorFlow));
                needIndfPreObjFilter2.or(needIndfPreObjFilter3);
            }
            needIndfPreObjFilter.and(needIndfPreObjFilter2);
            needPreInsFormulateObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(needIndfPreObjFilter);
        }
        //查询方案需要生成流程版本的绩效评估节点流程实例的评估对象
        if(!hasFormulateNode && hasEvalNode){
            //查询需要生存绩效评估节点流程实例的流程信息
            QFilter needPreObjFilter = new QFilter("activity.id", "=", activityId);
            // Eval-only activities select objects at assessnode 0 by their assessstaus, and
            // compare against currentDefaultEvalFlowId from the updated entries rather than the
            // resolved version.
            needPreObjFilter.and(new QFilter("assessnode.id", "=", 0L));
            needPreObjFilter.and(new QFilter("assessstaus", "=", AssessNodeStatusEnum.TO_BE_MP.getStatus()));
            QFilter evalflowZeroFilter = new QFilter("evalflowins.id", "=", 0L);
            if(null != evalWorkflowDyn){
                QFilter needRePreObjFilter = new QFilter("evalflowins.id", "!=", 0L);
                needRePreObjFilter.and(new QFilter("evalflow.boid", "=", evalWorkflowDyn.getLong("boid")));
                needRePreObjFilter.and(new QFilter("evalflow.id", "!=", currentDefaultEvalFlowId));
                evalflowZeroFilter.or(needRePreObjFilter);
            }
            needPreObjFilter.and(evalflowZeroFilter);
            needPreInsEvaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(needPreObjFilter);
        }
        // Instances are created only when the updated entries named a default version for the
        // node; all queried objects are saved, even those for which no instance id came back.
        if(null != needPreInsFormulateObjects && needPreInsFormulateObjects.length > 0 && currentDefaultIndicatorFlowId != 0L){
            Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(needPreInsFormulateObjects, currentDefaultIndicatorFlowId, AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType(), new HashMap<Long, Long>());
            for (DynamicObject evaluationObj : needPreInsFormulateObjects) {
                Object indicatorFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                if (!ObjectUtils.isEmpty(indicatorFlowInsId)) {
                    evaluationObj.set("formulateflow", currentDefaultIndicatorFlowId);
                    evaluationObj.set("formulateflowins", indicatorFlowInsId);
                }
            }
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService=new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(needPreInsFormulateObjects);

        }
        // Same for eval objects, with type "2" on currentDefaultEvalFlowId.
        if(null != needPreInsEvaluationObjects && needPreInsEvaluationObjects.length > 0 && currentDefaultEvalFlowId != 0L){
            Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(needPreInsEvaluationObjects, currentDefaultEvalFlowId, AssessNodeWorkFlowTypeEnum.EVALUATE.getWorkflowType(), new HashMap<Long, Long>());
            for (DynamicObject evaluationObj : needPreInsEvaluationObjects) {
                Object evalFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                if (!ObjectUtils.isEmpty(evalFlowInsId)) {
                    evaluationObj.set("evalflow", currentDefaultEvalFlowId);
                    evaluationObj.set("evalflowins", evalFlowInsId);
                }
            }
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService=new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(needPreInsEvaluationObjects);
        }
    }

    /**
     * Returns the id of the row with the greatest hisversion among all rows of the workflow's
     * boid, comparing the strings in descending lexicographic order and ignoring rows with an
     * empty hisversion. Example: rows with "002" and "005" return the id of "005". Returns 0 when
     * defaultFlowId is null or 0, workflowDyn is null, or no row has a hisversion; defaultFlowId
     * serves only as that guard.
     */
    protected  Long getCurrentWorkflowById(DynamicObject workflowDyn,Long defaultFlowId){
        Long currentFlowId = 0L;
        WorkFlowEntityService workFlowEntityService=new WorkFlowEntityService();
        if(null != defaultFlowId && defaultFlowId != 0L && null != workflowDyn){
            DynamicObject[] flowDyns = workFlowEntityService.getAllWorkflows(Collections.singletonList(workflowDyn.getLong("boid")));
            DynamicObject[] sortedFlowDyns = Arrays.stream(flowDyns).filter(e -> !e.getString("hisversion").isEmpty()).sorted((w1, w2) -> {
                String hisVersion1 = w1.getString("hisversion");
                String hisVersion2 = w2.getString("hisversion");
                return hisVersion2.compareTo(hisVersion1);
            }).toArray(DynamicObject[]::new);
            if(null != sortedFlowDyns && sortedFlowDyns.length > 0){
                currentFlowId = sortedFlowDyns[0].getLong("id");
            }
        }
        return currentFlowId;
    }

    /**
     * Asks the workflow service for the published flows among every entry's flowid and stamps them
     * in memory with the current modifytime, today's date with time truncated as bsed, and the
     * TEMP data status; nothing is saved here.
     */
    protected DynamicObject[] getPublishFlows(DynamicObjectCollection dynamicObjects) {
        List<Long> flowIds = dynamicObjects.stream()
                .map(flowEntry -> flowEntry.getLong("flowid")).collect(Collectors.toList());
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObject[] flows = workFlowApplicationService.getPublishFlows(flowIds);
        for (DynamicObject dynamicObject : flows) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        }
        return flows;
    }

    /**
     * After a version change, loads every row of the boids whose published flow has publishstatus
     * "10" and saves them in one call: rows without hisversion get status "A" and datastatus "-3",
     * rows with one get datastatus "-2". Flows with any other publishstatus are left alone, and an
     * empty input saves nothing.
     */
    public void saveTempVersion(DynamicObject[] publishFlows) {
        if (publishFlows.length > 0) {
            List<Long> tempFlowIds = Arrays.stream(publishFlows)
                    .filter(dyn -> HRStringUtils.equals("10", dyn.getString("publishstatus")))
                    .map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
            if (!tempFlowIds.isEmpty()) {
                WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
                DynamicObject[] workflows = workFlowApplicationService.getAllWorkflows(tempFlowIds);
                DynamicObjectCollection flowCollection = new DynamicObjectCollection();
                for (DynamicObject flow : workflows) {
                    if (HRStringUtils.isEmpty(flow.getString("hisversion"))) {
                        flow.set("status", "A");
                        flow.set("datastatus", "-3");
                        flowCollection.add(flow);
                    } else {
                        flow.set("datastatus", "-2");
                        flowCollection.add(flow);
                    }
                }
                workFlowApplicationService.save(flowCollection);
            }
        }
    }

    /**
     * After the transaction body, for "confirmchange" or "audit", finds the current performance
     * flows with the same number and admin org as each entity and points their flow entries at
     * versions reported by the workflow service; all changed flows are saved together once.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operateType = this.operateOption.getVariableValue("operateType", "");
        if(HRStringUtils.equals("confirmchange", operateType) || HRStringUtils.equals("audit", operateType)){
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObjectCollection updateFlows = new DynamicObjectCollection();
            PerfWorkFlowEntityService perfWorkFlowEntityService=new PerfWorkFlowEntityService();
            for(DynamicObject flow : dataEntities){
                String number = flow.getString("number");
                // adminorg must be set on the entity; its id together with number picks the
                // current flows.
                long orgId = flow.getDynamicObject("adminorg").getLong("id");
                DynamicObject[] currentPerfFlow = perfWorkFlowEntityService.getCurrentPerfFlow(number, orgId);
                // Workflows are fetched once per entity and reused for all of its current flows.
                DynamicObject[] workflows = getWorkflows(flow);
                for(DynamicObject perfFlow : currentPerfFlow){
                    updateFlowEntry(updateFlows, perfFlow, workflows, flow);
                }
            }
            if(!updateFlows.isEmpty()){
                perfWorkFlowEntityService.save(updateFlows);
            }
        }
    }

    /**
     * For each entry, sets flowvid to the sourcevid of the workflow whose boid equals the entry's
     * flowid; entries without a match keep their flowvid, and if several workflows share a boid
     * the last one wins. The flow is always added to updateFlows, even when nothing changed.
     */
    protected void updateFlowEntry(DynamicObjectCollection updateFlows, DynamicObject flow, DynamicObject[] workflowDyns, DynamicObject viewFlow) {
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        for (DynamicObject entry : flowEntry) {
            for(DynamicObject workflow : workflowDyns){
                if(entry.getLong("flowid") == workflow.getLong("boid")){
                    entry.set("flowvid", workflow.getLong("sourcevid"));
                }
            }
        }
        flow.set("flowentry", flowEntry);
        updateFlows.add(flow);
    }

    /**
     * Collects the flowid of every entry and returns what the workflow service gives for those
     * ids; an empty entry list sends an empty id list.
     */
    protected DynamicObject[] getWorkflows(DynamicObject flow) {
        WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        List<Long> flowIds = flowEntry.stream()
                .map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
        return workFlowApplicationService.getWorkflows(flowIds);
    }

    /**
     * Three-argument form called from beginOperationTransaction; it performs the same publish,
     * version and save steps as the single-argument form.
     */
    public void confirmChangeNewVersion(DynamicObject flow, long activityId, DynamicObjectCollection passnodeSettingColl) {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)flow.get("flowentry");
        if (!dynamicObjects.isEmpty()) {
            WorkFlowApplicationService workFlowApplicationService = new WorkFlowApplicationService();
            DynamicObject[] publishFlows = getPublishFlows(dynamicObjects);
            List<Long> boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid")).collect(Collectors.toList());
            if(publishFlows.length > 0){
                HisResponse<VersionChangeRespData> response = workFlowApplicationService.hisVersionChange(publishFlows, "pbs_workflow", true);
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程生成新历史版本失败。", "PerfWorkFlowBaseOp_0", "opmc-epa-opplugin", new Object[0]);
                    throw new RuntimeException(msg);
                }
                saveTempVersion(publishFlows);
            }
        }
    }

    /**
     * Recreates formulate flow instances for all evaluation objects of an activity that have
     * assessstaus "20" or "10", sit at assessnode 0 or 1, and are TO_BE_FORMULATED or JOINED. The
     * flow used is the one stored in defaultFlows under the FORMULATE node id; eval instances are
     * not touched.
     */
    protected void rePreCreateProInstAndEvalObj4Formulate(DynamicObjectCollection defaultFlows, long activityId) {
        LOG.error("begin rePreCreateProInstAndEvalObj4Formulate preCreateProcessInstanceNoTx,traceId is [{}]",RequestContext.get().getTraceId());
        Map<Long, Long> versionBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("passnode") , v -> v.getLong("flowid"), (first, second) -> first));

        //重新生成对应未启动的目标制定和绩效评估的流程实例，并与评估对象关联。
        QFilter qFilter = new QFilter("activity", "=",  activityId);
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[] { AssessStausEnum.ASSESSING.getStatus(), AssessStausEnum.JOINED.getStatus() });
        QFilter assessnodeFilter = new QFilter("assessnode", "in",new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService=new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = activityEvaluationObjectDomainService.queryEvaluationObjectByFilter(qFilter);

        List<DynamicObject> formulateDyns = Arrays.stream(evaluationObjects).filter(
            data->
                AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus().equals(data.getString("nodestatus"))
                    || AssessStausEnum.JOINED.getStatus().equals(data.getString("assessstaus"))
            ).collect(Collectors.toList());

        Map<Long, List<DynamicObject>> formulateDynsByBoid = formulateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));

        List<DynamicObject> successObj = new ArrayList<>(16);
        if(formulateDynsByBoid.size() > 0){

            formulateDynsByBoid.forEach((key, value) -> {
                // Every group uses the same flow, so an activity without a default for the
                // FORMULATE node id gets no instances and nothing is saved.
                Long flowvid = versionBoidMap.get(AssessNodeWorkFlowTypeEnum.FORMULATE.getNodeId());

                if(flowvid!=null && flowvid!=0){
                    // The workflow type comes from the same FORMULATE enum entry as the node id,
                    // so flow and type always refer to one node.
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, AssessNodeWorkFlowTypeEnum.FORMULATE.getWorkflowType(), new HashMap<Long, Long>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowInsId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ",
                                formulateFlowInsId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowInsId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowInsId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }

        if(successObj.size() > 0){
            ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
            activityEvaluationObjectEntityService.save(successObj.toArray(new DynamicObject[0]));
        }
        LOG.info("【OPMC】- end rePreCreateProInstAndEvalObj4Formulate preCreateProcessInstanceNoTx");
    }

}
