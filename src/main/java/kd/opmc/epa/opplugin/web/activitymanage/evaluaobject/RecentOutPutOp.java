package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.RecentOutPutValidator;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * Withdraws selected files from the activity named by the "activity" option variable. Before the
 * transaction it abandons any running confirmation workflow. Inside the transaction it removes
 * calibration links, marks each object Exited and ends its evaluation or target-setting flow. It
 * then hands the objects to exitObject and may blank the scheme cycles. Both phases rebuild the
 * same boid list from the selected ids, so the two queries match the same eval objects.
 */
public class RecentOutPutOp  extends HRDataBaseOp {
    private static final Log log = LogFactory.getLog(EvalObjecInHandOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RecentOutPutValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // The ids of the selected rows are used as file ids for the lookup below.
        List<Long> perfFiles = Arrays.stream(dataEntities).map(
                        (data) -> data.getLong("id"))
                .collect(Collectors.toList());
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        //查询档案的boid
        DynamicObject[] perfFileDynObjArr =
                perffileApplicationService.getPerffileListByIds("id,boid",perfFiles);
        // The eval objects are filtered on these boid values rather than on the selected ids.
        List<Long> perfFileIds = new ArrayList<>(10);
        for (DynamicObject perf : perfFileDynObjArr) {
            perfFileIds.add(perf.getLong("boid"));
        }

        // 如果有在途流程，直接终止。
        long activityId = Long.parseLong(String.valueOf(getOption().getVariableValue("activity")));
        // The filter limits the load to eval objects of one activity whose file is among the
        // boids, so every loaded row shares that activity.
        DynamicObject[] actevalobjs  = BusinessDataServiceHelper.load("epa_actevalobj",
                "person,assessstaus,assessnode,nodestatus,nodeindex,evalflow," +
                        "quittime,evalflowru,perffile.id,activity.id,evalflowentry,formulateflowins,evalflowins.id,incalib",
                new QFilter[]{new QFilter("activity", QCP.equals,activityId),new QFilter("perffile", QCP.in,perfFileIds)});
        for (DynamicObject dataEntity : actevalobjs) {
            Long nodeId = dataEntity.getLong("assessnode.id");
            // Only objects at the confirming node have a workflow to abandon here; other nodes are
            // handled inside the transaction.
            if (AssessNodeStatusEnum.CONFIRMING.getNodeId().equals(nodeId)) {
                // The workflow business key is the eval object's own id as a string, e.g. id 123
                // gives "123".
                String businessKey = String.valueOf(dataEntity.getLong("id"));
                try {
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                } catch (Exception ex) {
                    // Any workflow failure is logged and rethrown as a business exception with the
                    // same message, which stops the operation before the transaction begins.
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        List<Long> perfFiles = Arrays.stream(dataEntities).map(
                (data) -> data.getLong("id"))
                .collect(Collectors.toList());
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        //查询档案的boid
        DynamicObject[] perfFileDynObjArr =
                perffileApplicationService.getPerffileListByIds("id,boid",perfFiles);
        List<Long> perfFileIds = new ArrayList<>(10);
        for (DynamicObject perf : perfFileDynObjArr) {
            perfFileIds.add(perf.getLong("boid"));
        }

        long activityId = Long.parseLong(String.valueOf(getOption().getVariableValue("activity")));
        // The same query as the earlier phase, plus modifytime, so the same objects are loaded
        // again for updating.
        DynamicObject[] actevalobjs  = BusinessDataServiceHelper.load("epa_actevalobj",
                "person,assessstaus,assessnode,nodestatus,nodeindex,evalflow,quittime,evalflowru,perffile.id,activity.id,evalflowentry,formulateflowins,evalflowins.id,incalib,modifytime",
                new QFilter[]{new QFilter("activity", QCP.equals,activityId),new QFilter("perffile", QCP.in,perfFileIds)});
        if (actevalobjs == null) {
            return;
        }
        //移除关系
        List<Long> actEvalObjIdList = new ArrayList<>(10);
        // Null rows are skipped, so only real object ids reach the calibration cleanup.
        for (DynamicObject dataEntity : actevalobjs) {
            if(dataEntity!=null){
                actEvalObjIdList.add(dataEntity.getLong("id"));
            }
        }
        // Calibration activity and group links are deleted only when at least one id was found.
        if(!actEvalObjIdList.isEmpty()){
            CalibActObjApplicationService calibActObjApplicationService = new CalibActObjApplicationService();
            calibActObjApplicationService.delActObjAndGroupObjByEvalObjId(actEvalObjIdList);
        }

        // Collects each object's file id, which is the boid value it matched, for the cycle reset
        // after the loop.
        List<Long> perfiles = new ArrayList<>(10);
        for (DynamicObject dataEntity : actevalobjs) {

            perfiles.add(dataEntity.getLong("perffile.id"));
            // The node is read before assessnode is cleared two lines down; reversing the order
            // would make both flow branches unreachable.
            Long nodeId = dataEntity.getLong("assessnode.id");
            // Exit stamps the status and the current time, then clears the node, node status and
            // node index.
            dataEntity.set("assessstaus", AssessStausEnum.Exited.getStatus());
            dataEntity.set("quittime",new Date());
            dataEntity.set("nodeindex", null);
            dataEntity.set("nodestatus", null);
            dataEntity.set("assessnode", null);

            // 删除相应的流程
            if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(nodeId)) {
                // An evaluating object ends its evaluation flow instance; an id of 0 means none
                // exists and the call is skipped.
                long flowRuId = dataEntity.getLong("evalflowins_id");
                if (flowRuId != 0) {
                    new ActEvalObjManageApplicationService().endProcess(flowRuId);
                }
            } else if (AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().equals(nodeId)) {
                // A target-setting object ends its formulation flow instance instead, with the
                // same 0 check.
                long flowId = dataEntity.getLong("formulateflowins.id");
                if (flowId != 0) {
                    new ActEvalObjManageApplicationService().endProcess(flowId);
                }
            }
        }

        // All modified objects are passed together, including those at nodes with no flow to end.
        new ActEvalObjManageApplicationService().exitObject(actevalobjs);
        // With no loaded objects there is no activity to read, so the cycle reset is skipped.
        if (actevalobjs.length > 0) {
            setCycle(actevalobjs[0].getLong("activity.id"),perfiles);
        }
    }

    //退出周期为空
    private void setCycle(long activityId,List<Long> perfiles){
        // An activity id of 0 means none was linked, so there is no scheme to look up.
        if (activityId == 0) {
            return;
        }
        //查询当前考核活动所属方案和运行的方案
        DynamicObject curActivity  = new AssessActivityApplicationService().queryOne(activityId);
        // The scheme and executing scheme come from the activity record, not from the eval
        // objects.
        long schemeId = curActivity.getLong("scheme.id");
        long executeSchemeId = curActivity.getLong("executescheme.id");

        //判断运行的周期类型是否和方案的周期类型一致,如果一致让周期为空
        boolean sameTopCycleType = new ExecuteSchemeApplicationService().isSameTopCycleType(schemeId, executeSchemeId);
        // Cycles are blanked only when both schemes share a top cycle type; otherwise nothing is
        // saved.
        if(!sameTopCycleType){
            return;
        }
        DynamicObject[] assessObjects = new AssessObjectEntityService().queryListBySchemeIdAndPerfiles(schemeId, perfiles);
        if(assessObjects==null||assessObjects.length==0){
            return;
        }
        for (DynamicObject assessObject : assessObjects) {
            // Empty strings clear the cycle range on every assess object of this scheme that
            // belongs to the withdrawn files.
            assessObject.set("startcycle", "");
            assessObject.set("endcycle", "");
        }
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        assessObjectApplicationService.save(assessObjects);

    }
}
