/*
 * Domain service that sends performance messages: a message about an evaluation object (its
 * person and activity) is handed to the host's message centre for the given users, with a link to
 * the object.
 */
package kd.opmc.pbs.business.domain.msg.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @description: 消息发送领域服务
 */
public class MsgSendDomainService {
    private static final Log LOG = LogFactory.getLog(MsgSendDomainService.class);

    /**
     * Sends a message of the message type to the users about the evaluation object; the link opens
     * the object, with the url parameters added.
     */
    public Long sendMessageWithUrl(Long msgTypeId, List<Long> userIds, DynamicObject evalObj, Map<String, String> urlParams, String title) {
        StringBuilder url = new StringBuilder("formId=epa_actevalobj&pkId=").append(evalObj.getLong("id"));
        urlParams.forEach((name, value) -> url.append('&').append(name).append('=').append(value));
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTag(String.valueOf(msgTypeId));
        messageInfo.setTitle(title);
        messageInfo.setContent(ResManager.loadKDString("{0}（{1}）在考核活动“{2}”中：{3}", "MsgSendDomainService_0", "opmc-pbs-business",
                evalObj.getString("person.name"), evalObj.getString("person.number"), evalObj.getString("activity.name"), title));
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(UserServiceHelper.getCurrentUserId());
        messageInfo.setEntityNumber("epa_actevalobj");
        messageInfo.setBizDataId(evalObj.getLong("id"));
        messageInfo.setContentUrl(url.toString());
        Long messageId = MessageCenterServiceHelper.sendMessage(messageInfo);
        LOG.info("message " + messageId + " of type " + msgTypeId + " sent to " + userIds);
        return messageId;
    }
}
