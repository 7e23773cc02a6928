/*
 * One node of a calibration group's workflow: its name, node type (NodeTypeConstants), handlers
 * (with whether each one's account is usable) and place in the flow.
 */
package kd.opmc.pbs.business.model;

import java.util.List;
import java.util.Map;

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

    private Map<Long, Boolean> userStatusMap;

    public Map<Long, Boolean> getUserStatusMap() {
        return userStatusMap;
    }

    public void setUserStatusMap(Map<Long, Boolean> userStatusMap) {
        this.userStatusMap = userStatusMap;
    }
}
