// Stand-in for the host platform: a message for the message centre; its values by field name.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** What was set, by lower-case field name (userids as the list given). */
    public Map<String, Object> getValues() {
        return values;
    }

    public void setType(String type) {
        values.put("type", type);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setContent(String content) {
        values.put("content", content);
    }

    public void setContentUrl(String contentUrl) {
        values.put("contenturl", contentUrl);
    }

    public void setMobContentUrl(String mobContentUrl) {
        values.put("mobcontenturl", mobContentUrl);
    }

    public void setUserIds(List<Long> userIds) {
        values.put("userids", userIds);
    }

    public void setSenderId(Long senderId) {
        values.put("senderid", senderId);
    }

    public void setSendTime(Date sendTime) {
        values.put("sendtime", sendTime);
    }

    public void setPubaccNumber(String pubaccNumber) {
        values.put("pubaccnumber", pubaccNumber);
    }

    public void setOperation(String operation) {
        values.put("operation", operation);
    }

    public void setTag(String tag) {
        values.put("tag", tag);
    }
}
