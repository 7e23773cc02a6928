/*
 * Checks a batch of rows before handlers are set for them, then makes the assignment during
 * validation itself. All rows' evaluation objects and activity records are loaded in one bulk
 * query each. A row is rejected if its object's formulation process has started, if the object was
 * distributed, or if its flow instance has changed. Passing rows then go to the application
 * service with the handlers decoded from the "return_str" option. Any task the service reports as
 * failed becomes an error on the matching row.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator;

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
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @description 设置制定人\评估人校验器
 */
public class FormulateSetFormulatorValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds the bill primary keys of rows that pass the first loop; only these keys reach the
        // assignment service and the result check.
        Set<Long> existIds = new HashSet<>();
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        // 处理校验
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // 构建对象id map
        Map<Long, DynamicObject> objMap = actEvalObjManageApplicationService.queryEvalObjById(objIds);
        // Both maps are keyed by evaluation object id; an object without an activity record skips
        // the first two checks and goes straight to the flow-instance comparison.
        Map<Long, ToBeFormulateActRecordBO> actRecordMap = actEvalObjManageApplicationService.queryActRecordByObjIds(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            long procId = dataEntity.getDataEntity().getLong("flowruproc.id");
            // The started-process check comes before the distributed check, so an object that is
            // both gets only the first message.
            if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isProcess()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已启动指标制定流程，不支持设置处理人。",
                        "FormulateSetFormulatorOp_0", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            } else if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isDistri()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象已统一派发，不支持设置。",
                        "FormulateSetFormulatorOp_1", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            } else if (procId != objDy.getLong("formulateflowins.id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：制定对象的制定流程发生了变化，不支持设置，请刷新。",
                        "FormulateSetFormulatorOp_2", "opmc-epa-opplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
            } else {
                // The primary key is stored as a Long so the later contains checks compare like
                // with like.
                existIds.add((Long)dataEntity.getBillPkId());
            }
        }
        // 逻辑校验
        OperateOption option = this.getOption();
        String returnStr = option.getVariableValue("return_str");
        // The decoded map carries two id lists under "selectIds" and "handlers".
        Map<String, List<Long>> handlerInfo = SerializationUtils.deSerializeFromBase64(returnStr);
        List<Long> roleIds = handlerInfo.get("selectIds");
        List<Long> handlers = handlerInfo.get("handlers");
        List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);
        // A missing OP_SOURCE defaults to the detail-page value, so the formulator path is taken.
        // On that path, selected ids that failed the first loop are filtered out; the other path
        // passes every surviving primary key to evaluator assignment.
        if ("epa_formulatedetailview"
                .equals(option.getVariableValue("OP_SOURCE", "epa_formulatedetailview"))){
            // 制定详情页
            assignHandlerVOS = actEvalObjManageApplicationService.setFormulatorByRoleRuId(roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
        }else {
            assignHandlerVOS = actEvalObjManageApplicationService.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
        }
        // Results are keyed by task id, and the lookup below uses the row's bill primary key, so
        // each task id matches a row key. If a task id repeats, the later result wins.
        Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream().
                collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (oldValue, newValue) -> newValue));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            if (existIds.contains(dataEntity.getBillPkId())) {
                Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                // A row with no returned result, or with a successful one, gets no error; only an
                // explicit failure adds the service's message.
                if (taskRet != null && !taskRet.item1) {
                    // 取对象信息
                    DynamicObject objDy = objMap.get(objId);
                    addErrorMessage(dataEntity,
                            MessageFormat.format("{0}（{1}）：{2}",
                                    objDy.getString("person.name"),
                                    objDy.getString("person.number"),
                                    taskRet.item2));
                }
            }
        }

    }

}
