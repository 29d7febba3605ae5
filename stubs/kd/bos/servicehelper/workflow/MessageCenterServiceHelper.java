// Stand-in for the host platform: the message centre, whose messages are bos_message rows of the store.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A bos_message row holds type, title, content, contenturl, mobcontenturl, userids (the receivers'
 * ids joined by ","), senderid, sendtime, pubaccnumber, operation, tag and status ("sent", "retracted").
 */
public class MessageCenterServiceHelper {
    private static final String MESSAGE = "bos_message";

    /** Keeps the message; gives its id. */
    public static Long sendMessage(MessageInfo info) {
        DynamicObject row = new HRBaseServiceHelper(MESSAGE).generateEmptyDynamicObject();
        for (Map.Entry<String, Object> value : info.getValues().entrySet()) {
            Object v = value.getValue();
            row.set(value.getKey(), v instanceof List ? String.join(",", ((List<?>) v).stream().map(String::valueOf).toList()) : v);
        }
        row.set("status", "sent");
        return (Long) ORM.Store.save(MESSAGE, row);
    }

    public static void retractMessage(Long messageId) {
        DynamicObject row = messageId == null ? null : ORM.Store.load(MESSAGE, messageId);
        if (row != null) {
            row.set("status", "retracted");
            ORM.Store.save(MESSAGE, row);
        }
    }

    public static void deleteMessage(List<Object> messageIds) {
        for (Object id : messageIds) {
            ORM.Store.delete(MESSAGE, id);
        }
    }
}
