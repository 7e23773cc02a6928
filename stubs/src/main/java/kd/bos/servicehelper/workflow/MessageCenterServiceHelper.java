/*
 * Stand-in for the host platform's MessageCenterServiceHelper: a sent message is recorded in the
 * in-memory store (entity msg_message, one row per message, its receivers as the multi-value
 * reference "receivers"), so that it can be read back.
 */
package kd.bos.servicehelper.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Records the message; its id. */
    public static Long sendMessage(MessageInfo messageInfo) {
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_message"));
        message.set("type", messageInfo.getType());
        message.set("tag", messageInfo.getTag());
        message.set("title", messageInfo.getTitle());
        message.set("content", messageInfo.getContent());
        message.set("sender", messageInfo.getSenderId());
        message.set("entitynumber", messageInfo.getEntityNumber());
        message.set("bizdataid", messageInfo.getBizDataId());
        message.set("contenturl", messageInfo.getContentUrl());
        message.set("sendtime", new Date());
        for (Long userId : messageInfo.getUserIds()) {
            message.getDynamicObjectCollection("receivers").addNew().set("fbasedataid", userId);
        }
        DataStore.save(message);
        return message.getLong("id");
    }
}
