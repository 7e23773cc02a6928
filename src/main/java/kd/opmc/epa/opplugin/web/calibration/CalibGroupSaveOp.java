/*
 * Saves calibration groups and, when the operation variable "updateWorkFlow" is exactly "true",
 * keeps each group's workflow in step with its "procentry" node rows. A group with nodes is turned
 * by assembleParam into a CalibrationFlowBo, and all BOs go to the workflow service in one call.
 * The returned process ids are written into the "workflow" field of the group with the matching
 * number, while a group with no nodes gets workflow 0. Activity ids are collected from every group
 * regardless of the flag, and their modification info is updated at the end.
 */
package kd.opmc.epa.opplugin.web.calibration;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.common.enums.calibration.CalibTypeEnum;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupSaveValidator;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 校准组保存：保存流程节点后把生成的流程id回写到单据内
 */
public class CalibGroupSaveOp extends HRDataBaseOp {

    private static final Log LOGGER = LogFactory.getLog(CalibGroupSaveOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        args.getFieldKeys().add("calibactivity");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new CalibGroupSaveValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        List<CalibrationFlowBo> calibrationFlowBos = new ArrayList<CalibrationFlowBo>(10);
        List<Long> calibActivityIdList = new ArrayList<Long>(10);
        if(dataEntities != null){
            for(DynamicObject dataEntity : dataEntities){
                if(dataEntity != null) {
                    // calibactivity may arrive either as a loaded DynamicObject or as a bare Long
                    // id; both are turned into an id, and any other value, including null, adds
                    // nothing.
                    final Object calibactivity = dataEntity.get("calibactivity");
                    if (calibactivity instanceof DynamicObject){
                        calibActivityIdList.add(((DynamicObject) calibactivity).getLong("id"));
                    }
                    if (calibactivity instanceof Long){
                        calibActivityIdList.add((Long)calibactivity);
                    }


                    DynamicObjectCollection procEntry = dataEntity.getDynamicObjectCollection("procentry");
                    // The option variables belong to the whole operation, so every group sees the
                    // same flag; any value other than exactly "true", such as "TRUE" or absent,
                    // leaves procentry and workflow untouched.
                    Map<String,String> variableMap =getOption().getVariables();
                    String updateWorkFlow=variableMap.get("updateWorkFlow");

                    //是否更新流程，当updateWorkFlow="true"，更新，不是true，不动。
                    if("true".equals(updateWorkFlow)){
                        //先判断是否有已录入的流程节点。
                        //有：把新增或修改保存到中间层来处理
                        if(procEntry!= null&&!procEntry.isEmpty()){
                            calibrationFlowBos.addAll(assembleParam(dataEntity));
                        }else {
                            //无：就在当前表把流程清空
                            dataEntity.set("workflow",0L);
                        }
                    }


                }
            }
        }

        // The workflow service is called once with the BOs of all groups that had nodes.
        if(calibrationFlowBos != null && !calibrationFlowBos.isEmpty()){
            LOGGER.info("saveCalibrationFlow param:{}", JSON.toJSONString(calibrationFlowBos));
            //调用中间层接口推送流程
            CalibrationFlowDomainService calibrationFlowDomainService = new CalibrationFlowDomainService();
            Map<String,Long> resultMap = calibrationFlowDomainService.saveCalibrationFlow(calibrationFlowBos);
            LOGGER.info("saveCalibrationFlow result:{}", JSON.toJSONString(resultMap));
            if(resultMap != null){
                // The result map is keyed by group number; for example, {"G01": 1001} sets
                // workflow to 1001 on each data entity whose number is "G01", while groups missing
                // from the map keep their current workflow value.
                for(Map.Entry<String,Long> entryMap : resultMap.entrySet()){
                    if(entryMap == null){
                        continue;
                    }
                    String groupNum = entryMap.getKey();
                    Long procId = entryMap.getValue();
                    DynamicObject[] dataModelEntities = e.getDataEntities();
                    if(dataModelEntities != null){
                        for(DynamicObject modelEntity : dataModelEntities){
                            if(modelEntity != null){
                                String modelNum = modelEntity.getString("number");
                                if(modelNum != null && modelNum.equals(groupNum)){
                                    modelEntity.set("workflow",procId);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 更新批次最近一次修改人和修改时间

        CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
        // This runs even when the id list is empty or no workflow was updated, so every save
        // reaches updateCalibActModifyInfo.
        calibActivityApplicationService.updateCalibActModifyInfo(calibActivityIdList);

    }

    /**
     * Builds at most one CalibrationFlowBo per group, carrying the group's name and number and one
     * node for each non-null procentry row; an empty list comes back when there are no nodes, so
     * the caller adds nothing for that group.
     */
    public List<CalibrationFlowBo> assembleParam(DynamicObject dataEntity) {
        DynamicObjectCollection procEntry = dataEntity.getDynamicObjectCollection("procentry");
        List<CalibrationFlowBo> paramList = new ArrayList<CalibrationFlowBo>(10);
        CalibrationFlowBo calibrationFlowBo = new CalibrationFlowBo();
        calibrationFlowBo.setFlowName(dataEntity.getString("name"));
        String groupNum = dataEntity.getString("number");
        calibrationFlowBo.setNumber(groupNum);


        List<CalibrationFlowNodeBo> nodeList = new ArrayList<CalibrationFlowNodeBo>(10);
        if(procEntry != null){
            // The sequence counter advances only for non-null rows, so numbering stays contiguous:
            // rows [A, null, B] get sequences 1 and 2.
            int seqIndex = 1;
            for(int i = 0; i < procEntry.size(); i++){
                DynamicObject entry = procEntry.get(i);
                if(entry != null){
                    CalibrationFlowNodeBo nodeBo = new CalibrationFlowNodeBo();
                    //节点名称
                    nodeBo.setNodeName(entry.getString("customname"));
                    //校准类型
                    String calibType = entry.getString("calibtype");
                    // A calibtype that is neither the calibrate nor the audit value leaves the
                    // node type id unset.
                    if(CalibTypeEnum.CALIBRATE.getValue().equals(calibType)){//校准
                        nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_CALIBRATE);
                    }else if(CalibTypeEnum.AUDIT.getValue().equals(calibType)){//审核
                        nodeBo.setNodeTypeId(NodeTypeConstants.CALIBRATION_AUDIT);
                    }
                    //处理人
                    long dealUserId = entry.getLong("dealuser.id");
                    List<Long> userIdList = new ArrayList<Long>(10);
                    userIdList.add(dealUserId);
                    nodeBo.setUserIdList(userIdList);
                    //顺序
                    nodeBo.setNodeSeq(seqIndex++);
                    nodeList.add(nodeBo);
                }
            }
            // nodeNum always equals the number of nodes actually built, not the number of
            // procentry rows.
            calibrationFlowBo.setNodeNum(nodeList.size());
            calibrationFlowBo.setNodeList(nodeList);
            if(!nodeList.isEmpty()){
                paramList.add(calibrationFlowBo);
            }
        }
        return paramList;
    }
}
