/*
 * Operation plugin that resets the interview workflow for the selected evaluation objects, with
 * all the work done inside one anonymous validator. The validator batch-loads each object's
 * running process and rejects objects whose interview or process status does not allow a reset
 * from the list the operation was started from. It splits the remaining objects by whether a
 * pre-created process exists and hands both groups to resetInterviewPro. Per-object failures from
 * that service become error messages, and returned process ids go on to
 * dealWithAfterResetInterview. Any exception during the reset marks every selected object as
 * failed and is logged.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.common.enums.interview.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * 重置流程（面谈工作流）
 */
public class ResetInterviewProcessOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ResetInterviewProcessOp.class);


    /**
     * Person name and number feed every error message, and interstatus and interact drive the
     * status checks below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("interflow"); // 面谈预建流程实例id
        e.getFieldKeys().add("interflowins"); // 面谈正式流程实例id
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("interstatus"); // 面谈状态
        e.getFieldKeys().add("interact");//关联活动
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The reset itself runs here during validation, so an object that fails any check below
        // never reaches resetInterviewPro and no reset is attempted for it.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] evalObjEntities = this.getDataEntities();
                // With no rows there is nothing to reset or report; this return also guarantees
                // that evalObjEntities[0] exists for the fallback error in the catch block.
                if (ObjectUtils.isEmpty(evalObjEntities)) {
                    return;
                }
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // 1.判断单据状态是否能操作
                List<Long> objIds = new ArrayList<>(10);
                // Only objects that pass the checks are collected. objIds holds those with a
                // pre-created process (interflow set) and notPreCreateObjIds holds the rest;
                // rejected objects go into neither list.
                List<Long> notPreCreateObjIds = new ArrayList<>(10);
                OperateOption option = this.getOption();
                // Decided once from the OP_SOURCE option. When the source is neither the
                // interviewing list nor the interviewed list, no status check runs and every
                // object goes straight to the split below.
                boolean isInterviewingForm = isInterviewingForm(option);

                // Holds the formal process instance id of each object, so that the running process
                // records can be loaded in a single call.
                List<Long> interFlowInsIdList=new ArrayList<Long>(10);
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    interFlowInsIdList.add(objDy.getLong("interflowins.id"));
                }
                FlowRuProcEntityService flowRuProcEntityService = new FlowRuProcEntityService();
                DynamicObject[] ruProcDys = flowRuProcEntityService.loadRuProcByIds(interFlowInsIdList);
                // Maps each loaded process's actevalobj to its procstatus; later lookups use the
                // object's own id, and an object with no loaded process gets null.
                // Collectors.toMap throws IllegalStateException when two processes share an
                // actevalobj and NullPointerException on a null procstatus, and this line is
                // outside the try block.
                Map<Long,String> actEvaObjProcStatusMap = Arrays.stream(ruProcDys).collect(Collectors.toMap(k->k.getLong("actevalobj"),v->v.getString("procstatus")));

                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    if (isInterviewingForm) {
                        // 1.1在面谈中节点
                        // 1.1.1 交付状态要为面谈中
                        if (!HRStringUtils.equals(objDy.getString("interstatus"), "20")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u201c\u9762\u8c08\u4e2d\u201d\u5217\u8868\u627e\u4e0d\u5230\u8be5\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u6267\u884c\u3002",
                                    "ResetInterviewProcessOp_0", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                        // 1.1.2启动流程中不能重置
                        if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u7ee9\u6548\u9762\u8c08\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\uff0c\u4e0d\u652f\u6301\u91cd\u7f6e\u6d41\u7a0b\u3002",
                                    "ResetInterviewProcessOp_1", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    } else if (isInterviewedForm(option)) {
                        //已完成状态
                        if (HRStringUtils.equals(objDy.getString("interact.activitystatus"), InterActStatusEnum.COMPLETED.getCode())) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u5f53\u524d\u6d3b\u52a8\u72b6\u6001\u4e3a\u201c{2}\u201d\uff0c\u4e0d\u652f\u6301\u91cd\u7f6e\u3002", "ResetInterviewProcessOp_2", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number"), InterActStatusEnum.COMPLETED.getText()));
                            continue;
                        }

                        // 1.2在面谈完成节点
                        // 1.2.1 面谈状态为“30”或“50”才能操作
                        if (!HRStringUtils.equals(objDy.getString("interstatus"), "30") && !HRStringUtils.equals(objDy.getString("interstatus"), "50")) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u9762\u8c08\u72b6\u6001\u4e3a\u201c{2}\u201d\uff0c\u4e0d\u652f\u6301\u91cd\u7f6e\u3002",
                                    "ResetInterviewProcessOp_5", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number"), InterStatusEnum.getText(objDy.getString("interstatus"))));
                            continue;
                        }
                        // 1.2.2 流程状态为结束
                        if (!FlowRuProcStatusEnum.FINISHED.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u6d41\u7a0b\u72b6\u6001\u4e3a\u201c\u5df2\u7ed3\u675f\u201d\u7684\u6570\u636e\u624d\u80fd\u91cd\u7f6e\u3002",
                                    "ResetInterviewProcessOp_3", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    }
                    if (!ObjectUtils.isEmpty(objDy.getDynamicObject("interflow"))) {
                        objIds.add(dataEntity.getDataEntity().getLong("id"));
                    } else {
                        notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
                    }
                }
                try {
                    // TRUE keys the pre-created group and FALSE keys the rest. The service is
                    // called even when both lists are empty.
                    Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
                    actEvalObjIdMap.put(Boolean.TRUE, objIds);
                    actEvalObjIdMap.put(Boolean.FALSE, notPreCreateObjIds);
                    FlowValidateResultBo resultBo = actEvalObjManageApplicationService.resetInterviewPro(actEvalObjIdMap);
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    // Messages are keyed by object id; an object with no entry or an empty message
                    // stays valid.
                    if (!ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            long objId = dataEntity.getDataEntity().getLong("id");
                            String objRet = validateMap.get(objId);
                            if (HRStringUtils.isNotEmpty(objRet)) {
                                this.addErrorMessage(dataEntity, objRet);
                            }
                        }
                    }
                    Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
                    // Post-reset handling runs only when the service returned process ids.
                    if (!ObjectUtils.isEmpty(ruProcIdMap)) {
                        actEvalObjManageApplicationService.dealWithAfterResetInterview(ruProcIdMap);
                    }
                } catch (Exception exception) {
                    // Any failure in the reset or the follow-up puts the workflow-call error on
                    // every selected object, including objects already rejected above.
                    try {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}\uff08{1}\uff09\uff1a\u8c03\u7528\u7ee9\u6548\u5de5\u4f5c\u6d41\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u7a0d\u540e\u518d\u8bd5\u3002",
                                    "ResetInterviewProcessOp_4", "opmc-epa-opplugin",
                                    dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")));
                        }
                    } catch (Exception e2) {
                        // If building the per-object messages itself throws, a single message
                        // without person details goes on the first object.
                        addErrorMessage(evalObjEntities[0], ResManager.loadKDString("\u8c03\u7528\u7ee9\u6548\u5de5\u4f5c\u6d41\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6216\u7a0d\u540e\u518d\u8bd5\u3002", "ResetInterviewProcessOp_6", "opmc-epa-opplugin"));
                    }
                    LOG.error(exception);
                }
            }

            // 判断是否从面谈中操作的
            private boolean isInterviewingForm(OperateOption option) {
                // OP_SOURCE names the list form the reset was started from; calling equals on the
                // literal keeps a missing value false.
                return "epa_interviewingobj".equals(option.getVariableValue("OP_SOURCE"));
            }

            // 判断是否从面谈完成操作的
            private boolean isInterviewedForm(OperateOption option) {
                return "epa_interviewedobj".equals(option.getVariableValue("OP_SOURCE"));
            }
        });
    }
}
