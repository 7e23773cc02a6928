/*
 * Sets or adjusts the handlers of interview processes, with all work done inside the operation's
 * validator. Each row is first checked against its evaluation object: the object must still have
 * the joined interview status, and its current interview flow instance must be the process the row
 * points to. Rows that pass are sent to one of two service calls, chosen by the operation source,
 * together with the handler list deserialized from the operation option. Failed results are added
 * as row errors that start with the person's name and number.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 设置面谈（调整面谈）处理人
 */
public class InterviewSetHandlerOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Only flowruproc is requested; the validator reads its id and its actevalobj from each
        // row.
        evt.getFieldKeys().add("flowruproc");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                InterviewObjApplication interviewObjApplication = new InterviewObjApplication();

                // 验证面谈对象状态
                Set<Long> existIds = new HashSet<>();
                // Ids are gathered in input order so all evaluation objects are fetched with one
                // query and matched back by id.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = interviewObjApplication.queryEvalObjById(objIds);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    long procId = dataEntity.getDataEntity().getLong("flowruproc.id");
                    // The status check runs first, so a row whose object has left the joined
                    // status is reported for that even if its flow also changed.
                    if (!InterStatusEnum.JOINED.getStatus().equals(objDy.getString("interstatus"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "{0}（{1}）：该对象已不在待面谈列表，无法设置，请刷新。",
                                "InterviewSetHandlerOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
                    } else if (procId != objDy.getLong("interflowins.id")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "{0}（{1}）：该对象面谈流程发生变化，无法设置，请刷新。",
                                "InterviewSetHandlerOp_1", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
                    } else {
                        // Passing rows are kept by bill primary key, and the service results below
                        // are matched by the same key.
                        existIds.add((Long)dataEntity.getBillPkId());
                    }
                }

                // 执行 设置 处理人业务逻辑
                OperateOption option = this.getOption();
                String returnStr = option.getVariableValue("return_str");
                // The map is read under the keys selectIds and handlers; handlers goes to both
                // service calls, selectIds only to the formulator call.
                Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
                List<Long> roleIds = handlerInfo.get("selectIds");
                List<Long> handlers = handlerInfo.get("handlers");
                List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);
                // OP_SOURCE defaults to epa_setinterviewer when unset, which selects the evaluator
                // call with every passing key. The other branch sends only those selected ids that
                // also passed validation, in selectIds order.
                if ("epa_setinterviewer".equals(option.getVariableValue("OP_SOURCE", "epa_setinterviewer"))) {
                    assignHandlerVOS = actEvalObjManageApplicationService.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
                } else {
                    assignHandlerVOS = actEvalObjManageApplicationService.setFormulatorByRoleRuId(roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
                }

                // 汇总设置结果
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                        .collect(Collectors.toMap(AssignHandlerVO::getTaskId,
                                task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (oldValue, newValue) -> newValue));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // Rows that failed validation already carry their message and are skipped
                    // here; rows with no result or with a success flag get no error.
                    if (existIds.contains(dataEntity.getBillPkId())) {
                        Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                        if (taskRet != null && !taskRet.item1) {
                            DynamicObject objDy = objMap.get(objId);
                            // The service's error text follows the person's name and number in the
                            // same "{0}（{1}）：" prefix used by the validation messages.
                            this.addErrorMessage(dataEntity, MessageFormat.format(
                                    "{0}（{1}）：{2}",
                                    objDy.getString("person.name"), objDy.getString("person.number"), taskRet.item2));
                        }
                    }
                }
            }
        });
    }

}
