/*
 * A running calibration process whose handlers are changed: its changed nodes.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

/**
 * @description: 校准流程运行实例
 */
public class CalibrationWFRunBo {
    private List<CalibrationRuNodeBo> calibrationRuNodeBoList;

    public List<CalibrationRuNodeBo> getCalibrationRuNodeBoList() {
        return calibrationRuNodeBoList;
    }

    public void setCalibrationRuNodeBoList(List<CalibrationRuNodeBo> calibrationRuNodeBoList) {
        this.calibrationRuNodeBoList = calibrationRuNodeBoList;
    }
}
