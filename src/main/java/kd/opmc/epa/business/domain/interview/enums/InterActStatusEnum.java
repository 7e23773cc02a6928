/*
 * The state of an interview activity (activitystatus of the object's interview activity).
 */
package kd.opmc.epa.business.domain.interview.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 面谈活动状态
 */
public enum InterActStatusEnum {
    COMPLETED("30", "已完成", "InterActStatusEnum_0");

    private final String code;
    private final String text;
    private final String resKey;

    InterActStatusEnum(String code, String text, String resKey) {
        this.code = code;
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, resKey, "opmc-epa-business");
    }
}
