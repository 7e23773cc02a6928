/*
 * Where an object waiting for target formulation stands: whether its formulation process has been
 * started, and whether it was started by a uniform dispatch (a batch start of indicator
 * formulation).
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * @description: 待制定对象的活动记录
 */
public class ToBeFormulateActRecordBO {
    private final boolean process;
    private final boolean distri;

    public ToBeFormulateActRecordBO(boolean process, boolean distri) {
        this.process = process;
        this.distri = distri;
    }

    public boolean isProcess() {
        return process;
    }

    public boolean isDistri() {
        return distri;
    }
}
