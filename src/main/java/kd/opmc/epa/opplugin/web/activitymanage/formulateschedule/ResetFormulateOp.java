/*
 * Validates and carries out a reset of the indicator formulation workflow for a batch of
 * evaluation objects, all inside the validator this operation plugin registers. The OP_SOURCE
 * variable in the operation option tells the validator which form started the operation, and that
 * decides which node-state checks apply. Objects that fail a check get an error message and are
 * dropped. The rest are split by whether a formulation flow is already set, and both lists go to
 * the application service's resetFormulate call. Messages it returns for each object are attached
 * back to the entities, and any running process ids it returns trigger the follow-up processing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/**
 * 指标制定-重置流程
 */
public class ResetFormulateOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(ResetFormulateOp.class);

    /**
     * These fields are added to the loaded properties because the validator below reads every one
     * of them from each data entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("person.number");
        evt.getFieldKeys().add("person.name");
        evt.getFieldKeys().add("nodestatus");
        evt.getFieldKeys().add("assessnode.id");
        evt.getFieldKeys().add("nodeindex");
        evt.getFieldKeys().add("formulateflowins");
        evt.getFieldKeys().add("assessstaus");
        evt.getFieldKeys().add("formulateflow");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Start time for the first log line, which records how long the state checks took.
                long startMillis = System.currentTimeMillis();
                ExtendedDataEntity[] evalObjEntities = this.getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // A null or empty batch returns here, before any service call, so the later
                // evalObjEntities[0] always exists.
                if (ObjectUtils.isEmpty(evalObjEntities)) {return;}
                List<Long> objIds = new ArrayList<>(10);
                List<Long> notPreCreateObjIds = new ArrayList<>(10);

                OperateOption option = this.getOption();
                boolean isFormulatingForm = isTargetFormulatingForm(option);
                List<Long> evalObjectIds = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    evalObjectIds.add(dataEntity.getDataEntity().getLong("id"));
                }
                // Ids of objects that still have an uncompleted INDICATOR_START task. Only the
                // formulating-form branch uses this list, to reject objects whose flow is still
                // starting.
                List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService().getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.INDICATOR_START.getValue());


                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    // From the formulating form, an object must match TARGET_FORMULATING in all
                    // three of nodestatus, assessnode.id and nodeindex. Any single mismatch
                    // rejects it.
                    if (isFormulatingForm) {
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                                || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                                || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                            // {0}（{1}）：“指标制定>制定中”列表找不到该制定对象，不支持重置流程。
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“指标制定>制定中”列表找不到该制定对象，不支持重置流程。",
                                    "ResetFormulateOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                            // The continue keeps a rejected object out of both id lists, so the
                            // service never resets it.
                            continue;
                        }else if(cannotStartEvaObjList.contains(objDy.getLong("id"))){
                            //{0}（{1}）：制定对象的指标制定流程正在启动，不支持重置流程。
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的指标制定流程正在启动，不支持重置流程。",
                                    "ResetFormulateOp_1", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    } else if (isTargetFormulatedForm(option)) {
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                                || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATED.getLabId())
                                || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                            // {0}（{1}）：制定对象已进入其它“考核步骤”或已被“重置”，不支持重置。
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已进入其它“考核步骤”或已被“重置”，不支持重置。",
                                    "ResetFormulateOp_2", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        } else if (HRStringUtils.equals(objDy.getString("assessstaus"), AssessStausEnum.COMPLETED.getStatus())) {
                            // {0}（{1}）：制定对象已经完成考核，不支持重置。
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已经完成考核，不支持重置。",
                                    "ResetFormulateOp_3", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    }

                    // Objects with a formulateflow reference go to objIds, and the rest go to
                    // notPreCreateObjIds. These become the TRUE and FALSE entries of the map
                    // below.
                    if (!ObjectUtils.isEmpty(objDy.getDynamicObject("formulateflow"))) {
                        objIds.add(dataEntity.getDataEntity().getLong("id"));
                    } else {
                        notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
                    }
                }
                LOG.info("ResetFormulateOp formulate check use time:{}", System.currentTimeMillis() - startMillis);
                try {
                    long resetProcsStartMillis = System.currentTimeMillis();
                    // Both keys are always put, even when their list is empty. TRUE carries the
                    // objects that have a formulation flow and FALSE the objects that have none.
                    Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
                    actEvalObjIdMap.put(Boolean.TRUE, objIds);
                    actEvalObjIdMap.put(Boolean.FALSE, notPreCreateObjIds);
                    FlowValidateResultBo resultBo = actEvalObjManageApplicationService.resetFormulate(actEvalObjIdMap);
                    // The service returns one message per object id. Only objects with a non-empty
                    // message get an error; ids missing from the map add nothing.
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    if (!ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            long objId = dataEntity.getDataEntity().getLong("id");
                            String objRet = validateMap.get(objId);
                            if (HRStringUtils.isNotEmpty(objRet)) {
                                addErrorMessage(dataEntity, objRet);
                            }
                        }
                    }
                    LOG.info("ResetFormulateOp invoke workflow use time:{}", System.currentTimeMillis() - resetProcsStartMillis);

                    // Follow-up processing runs only when the service returns running process ids.
                    // It is told whether the operation came from the formulating form.
                    Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
                    if (!ObjectUtils.isEmpty(ruProcIdMap)) {
                        long afterResetStartTime = System.currentTimeMillis();
                        actEvalObjManageApplicationService.dealWithAfterResetFormulate(ruProcIdMap, isFormulatingForm);
                        LOG.info("ResetFormulateOp dealWithAfterResetFormulate use time:{}", System.currentTimeMillis() - afterResetStartTime);
                    }
                } catch (Exception e) {
                    // Any exception from the service calls lands here. It is logged, and then
                    // every entity in the batch is marked as failed, including entities already
                    // rejected or already given messages above.
                    LOG.error(e);
                    try {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            // {0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                                            "ResetFormulateOp_6", "opmc-epa-opplugin",
                                            dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")));
                        }
                    } catch (Exception exception) {
                        // If building the named messages throws, one message without person
                        // details is put on the first entity. The earlier empty check guarantees
                        // that index 0 exists.
                        this.addErrorMessage(evalObjEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。",
                                "ResetFormulateOp_5", "opmc-epa-opplugin"));
                    }
                }

            }

            // The form id is the receiver of equals, so a missing OP_SOURCE variable simply yields
            // false.
            private boolean isTargetFormulatingForm(OperateOption option) {
                return ProcessManageApEnum.TARGET_FORMULATING.getFormId()
                        .equals(option.getVariableValue("OP_SOURCE"));
            }

            private boolean isTargetFormulatedForm(OperateOption option) {
                return ProcessManageApEnum.TARGET_FORMULATED.getFormId()
                        .equals(option.getVariableValue("OP_SOURCE"));
            }
        });
    }
}
