/*
 * One node of a calibration group's workflow: its name, node type (NodeTypeConstants), handlers
 * and place in the flow.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

/**
 * @description: 校准流程节点
 */
public class CalibrationFlowNodeBo {
    private String nodeName;
    private Long nodeTypeId;
    private List<Long> userIdList;
    private int nodeSeq;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Long getNodeTypeId() {
        return nodeTypeId;
    }

    public void setNodeTypeId(Long nodeTypeId) {
        this.nodeTypeId = nodeTypeId;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public int getNodeSeq() {
        return nodeSeq;
    }

    public void setNodeSeq(int nodeSeq) {
        this.nodeSeq = nodeSeq;
    }
}
