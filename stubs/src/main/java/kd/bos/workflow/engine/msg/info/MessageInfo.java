/*
 * Stand-in for the host platform's MessageInfo: a message for the message centre (type, tag,
 * title, content, receiving users, the business row it is about and a link to it).
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Holds message fields that are set one by one. Every field starts as null, and each getter
 * returns exactly what was set, the list included.
 */
public class MessageInfo {
    private String type;
    private String tag;
    private String title;
    private String content;
    private List<Long> userIds;
    private Long senderId;
    private String entityNumber;
    private Long bizDataId;
    private String contentUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
