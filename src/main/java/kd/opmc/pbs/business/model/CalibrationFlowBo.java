/*
 * A calibration group's workflow: named after the group and known by the group's number, with its
 * nodes in order.
 */
package kd.opmc.pbs.business.model;

import java.util.List;

/**
 * @description: 校准流程
 */
public class CalibrationFlowBo {
    private String flowName;
    private String number;
    private int nodeNum;
    private List<CalibrationFlowNodeBo> nodeList;

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getNodeNum() {
        return nodeNum;
    }

    public void setNodeNum(int nodeNum) {
        this.nodeNum = nodeNum;
    }

    public List<CalibrationFlowNodeBo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(List<CalibrationFlowNodeBo> nodeList) {
        this.nodeList = nodeList;
    }
}
