/*
 * Domain service of calibration workflows. A calibration group's workflow is a pbs_workflow row
 * known by the group's number (number, name, nodenum) whose nodeentry rows are its nodes in order
 * (nodename, nodetype as NodeTypeConstants, nodeseq, and users: the handlers, bos_user, whose
 * account is disabled when enable is "0").
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
    /**
     * Single shared helper for the pbs_workflow entity. The save path and the read path both go
     * through it.
     */
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("pbs_workflow");

    /**
     * 保存校准流程：同编码的流程改名并整体替换节点，没有则新建；返回 编码 -> 流程id
     */
    public Map<String, Long> saveCalibrationFlow(List<CalibrationFlowBo> flows) {
        // Keyed by flow number; each input flow is saved and its id recorded before the next one
        // is handled.
        Map<String, Long> result = new HashMap<>(flows.size());
        for (CalibrationFlowBo flowBo : flows) {
            // Matches by number only. When several rows share a number, the first row returned is
            // the one updated.
            DynamicObject[] existing = WORKFLOW_HELPER.query("id,number,name,nodenum,nodeentry",
                    new QFilter[]{new QFilter("number", QCP.equals, flowBo.getNumber())});
            // With no match, a new empty object is filled in, and its id is read only after the
            // save below.
            DynamicObject flow = existing.length > 0 ? existing[0] : WORKFLOW_HELPER.generateEmptyDynamicObject();
            flow.set("number", flowBo.getNumber());
            flow.set("name", flowBo.getFlowName());
            flow.set("nodenum", flowBo.getNodeNum());
            DynamicObjectCollection nodes = flow.getDynamicObjectCollection("nodeentry");
            // Clearing first makes the save a full replacement: stored nodes that are not in
            // flowBo are dropped, not merged with the new ones.
            nodes.clear();
            for (CalibrationFlowNodeBo nodeBo : flowBo.getNodeList()) {
                DynamicObject node = nodes.addNew();
                node.set("nodename", nodeBo.getNodeName());
                node.set("nodetype", nodeBo.getNodeTypeId());
                // nodeseq is copied as given, and the list order is not checked against it.
                // getCalibrationFlows sorts by this value when reading back.
                node.set("nodeseq", nodeBo.getNodeSeq());
                DynamicObjectCollection users = node.getDynamicObjectCollection("users");
                // Each handler id becomes one row of the node's users field. getUserIdList must
                // not return null, because forEach is called on it directly.
                nodeBo.getUserIdList().forEach(userId -> users.addNew().set("fbasedataid", userId));
            }
            // Saved one flow at a time so that the flow's id can be read right after its own save.
            WORKFLOW_HELPER.save(new DynamicObject[]{flow});
            result.put(flowBo.getNumber(), flow.getLong("id"));
        }
        return result;
    }

    /**
     * 查询校准流程：编码 -> 流程，节点按顺序，带处理人及其账号是否可用
     */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> workflowIds) {
        Map<String, CalibrationFlowBo> result = new HashMap<>(workflowIds.size());
        // Ids that match no row are simply absent. The result is keyed by number, so flows sharing
        // a number keep only the one read last.
        for (DynamicObject flow : WORKFLOW_HELPER.query("id,number,name,nodenum,nodeentry", new QFilter[]{new QFilter("id", QCP.in, workflowIds)})) {
            CalibrationFlowBo flowBo = new CalibrationFlowBo();
            flowBo.setNumber(flow.getString("number"));
            flowBo.setFlowName(flow.getString("name"));
            flowBo.setNodeNum(flow.getInt("nodenum"));
            flowBo.setNodeList(flow.getDynamicObjectCollection("nodeentry").stream().map(node -> {
                CalibrationFlowNodeBo nodeBo = new CalibrationFlowNodeBo();
                nodeBo.setNodeName(node.getString("nodename"));
                nodeBo.setNodeTypeId(node.getLong("nodetype"));
                nodeBo.setNodeSeq(node.getInt("nodeseq"));
                DynamicObjectCollection users = node.getDynamicObjectCollection("users");
                // Handler ids keep the stored row order, and duplicates stay in this list.
                nodeBo.setUserIdList(users.stream().map(user -> user.getLong("fbasedataid.id")).collect(Collectors.toList()));
                // A handler counts as usable unless enable is exactly "0", so a null or empty
                // enable counts as usable. For a handler listed twice, the merge keeps the first
                // entry.
                nodeBo.setUserStatusMap(users.stream().collect(Collectors.toMap(user -> user.getLong("fbasedataid.id"),
                        user -> !"0".equals(user.getString("fbasedataid.enable")), (first, second) -> first)));
                return nodeBo;
            }).sorted(Comparator.comparingInt(CalibrationFlowNodeBo::getNodeSeq)).collect(Collectors.toList()));
            result.put(flowBo.getNumber(), flowBo);
        }
        return result;
    }
}
