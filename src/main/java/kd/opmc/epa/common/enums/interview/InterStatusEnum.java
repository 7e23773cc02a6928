/*
 * The interview states of an interview object (epa_interviewobj.interstatus) with their display
 * names.
 */
package kd.opmc.epa.common.enums.interview;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 面谈状态
 */
public enum InterStatusEnum {
    JOINED("10", "待面谈", "InterStatusEnum_0"),
    INTERVIEWING("20", "面谈中", "InterStatusEnum_1"),
    COMPLETED("30", "已面谈", "InterStatusEnum_2"),
    TERMINATED("50", "已终止", "InterStatusEnum_3");

    private final String status;
    private final String text;
    private final String resKey;

    InterStatusEnum(String status, String text, String resKey) {
        this.status = status;
        this.text = text;
        this.resKey = resKey;
    }

    /** The display name of the state with that code, or the code itself when there is none. */
    public static String getText(String status) {
        for (InterStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return ResManager.loadKDString(value.text, value.resKey, "opmc-epa-common");
            }
        }
        return status;
    }
}
