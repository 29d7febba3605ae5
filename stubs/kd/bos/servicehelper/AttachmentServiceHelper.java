// Stand-in for the host platform: the attachments of a record, kept as bos_attachment rows of the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /** The bos_attachment rows with this formid, interid (the record's id) and attachkey, as maps. */
    public static List<Map<String, Object>> getAttachments(String formId, Long pkId, String attachKey) {
        QFilter[] filters = {new QFilter("formid", "=", formId), new QFilter("interid", "=", pkId),
                new QFilter("attachkey", "=", attachKey)};
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : ORM.Store.query("bos_attachment", filters, "id", -1)) {
            attachments.add(new LinkedHashMap<>(row.getValues()));
        }
        return attachments;
    }
}
