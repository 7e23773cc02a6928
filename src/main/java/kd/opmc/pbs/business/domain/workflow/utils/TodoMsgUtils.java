/*
 * Syncs the to-dos of the performance self-service (PSS) with the state of an evaluation object:
 * the to-do of the user handling the object's step is handed to the host's message centre as done,
 * tagged with what happened and titled after it (the to-do type itself where it has no title).
 */
package kd.opmc.pbs.business.domain.workflow.utils;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @description: 待办同步工具
 */
public class TodoMsgUtils {
    /** 结果确认-确认无异议 */
    public static final String CONFIRM_COMPLETE = "confirmcomplete";

    private TodoMsgUtils() {
    }

    public static void syncTodoMsgToPSS(DynamicObject evalObj, String todoType) {
        long userId = UserServiceHelper.getCurrentUserId();
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("todo-done");
        messageInfo.setTag(todoType);
        messageInfo.setTitle(CONFIRM_COMPLETE.equals(todoType)
                ? ResManager.loadKDString("结果确认待办已处理", "TodoMsgUtils_0", "opmc-pbs-business") : todoType);
        messageInfo.setUserIds(Collections.singletonList(userId));
        messageInfo.setSenderId(userId);
        messageInfo.setEntityNumber("epa_actevalobj");
        messageInfo.setBizDataId(evalObj.getLong("id"));
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
