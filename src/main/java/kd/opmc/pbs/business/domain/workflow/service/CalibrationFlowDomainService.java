/*
 * Domain service of calibration workflows. A calibration group's workflow is a pbs_workflow row
 * known by the group's number (number, name, nodenum) whose nodeentry rows are its nodes in order
 * (nodename, nodetype as NodeTypeConstants, nodeseq, and users: the handlers, bos_user).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * @description: 校准流程领域服务
 */
public class CalibrationFlowDomainService {
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("pbs_workflow");

    /**
     * 保存校准流程：同编码的流程改名并整体替换节点，没有则新建；返回 编码 -> 流程id
     */
    public Map<String, Long> saveCalibrationFlow(List<CalibrationFlowBo> flows) {
        Map<String, Long> result = new HashMap<>(flows.size());
        for (CalibrationFlowBo flowBo : flows) {
            DynamicObject[] existing = WORKFLOW_HELPER.query("id,number,name,nodenum,nodeentry",
                    new QFilter[]{new QFilter("number", QCP.equals, flowBo.getNumber())});
            DynamicObject flow = existing.length > 0 ? existing[0] : WORKFLOW_HELPER.generateEmptyDynamicObject();
            flow.set("number", flowBo.getNumber());
            flow.set("name", flowBo.getFlowName());
            flow.set("nodenum", flowBo.getNodeNum());
            DynamicObjectCollection nodes = flow.getDynamicObjectCollection("nodeentry");
            nodes.clear();
            for (CalibrationFlowNodeBo nodeBo : flowBo.getNodeList()) {
                DynamicObject node = nodes.addNew();
                node.set("nodename", nodeBo.getNodeName());
                node.set("nodetype", nodeBo.getNodeTypeId());
                node.set("nodeseq", nodeBo.getNodeSeq());
                DynamicObjectCollection users = node.getDynamicObjectCollection("users");
                nodeBo.getUserIdList().forEach(userId -> users.addNew().set("fbasedataid", userId));
            }
            WORKFLOW_HELPER.save(new DynamicObject[]{flow});
            result.put(flowBo.getNumber(), flow.getLong("id"));
        }
        return result;
    }
}
