/*
 * Checks the attachment helpers: counting a record's attachments, building the panel that shows
 * that count, and opening the detail view from a label key.
 */
package kd.hr.hers.business.file.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hers.testutil.Rows;

class EmpFileServiceHelpersTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void attachmentPanelAndDetailView() {
        // Two attachments sit on record 5 and one on record 6, so the count for 5 is 2.
        Rows.put("bos_attachment", "formid", "hers_pereduexp", "interid", 5L, "attachkey", "attachmentpanelap");
        Rows.put("bos_attachment", "formid", "hers_pereduexp", "interid", 5L, "attachkey", "attachmentpanelap");
        Rows.put("bos_attachment", "formid", "hers_pereduexp", "interid", 6L, "attachkey", "attachmentpanelap");
        assertEquals(2, EmpAttachServiceHelper.getAttachNum(5L, "hers_pereduexp"));
        // With no attachments on record 7 there is no panel; for record 5 the image and label keys
        // end with the record id and the label shows the count.
        assertNull(EmpAttachServiceHelper.createAttachPanel("panel", 7L, "hers_pereduexp"));
        FlexPanelAp panel = EmpAttachServiceHelper.createAttachPanel("panel", 5L, "hers_pereduexp");
        assertEquals("attachimgap5", panel.getItems().get(0).getKey());
        Map<String, Object> label = panel.getItems().get(1).createControl();
        assertEquals("attachlabel5", label.get("key"));
        assertEquals("附件 (2)", label.get("name").toString());

        IFormView view = new IFormView(new FormShowParameter());
        // Without an id argument the id comes back as the string "5", taken from the label key,
        // which also becomes the target key; the overload below passes the given Long through.
        EmpAttachServiceHelper.showDetailView(view, "attachlabel5", "hers_pereduexp");
        assertEquals("5", view.getShownForm().getCustomParam("id"));
        assertEquals("attachlabel5", view.getShownForm().getOpenStyle().getTargetKey());
        EmpAttachServiceHelper.showDetailView(view, "attachlabel6", 6L, "hers_pereduexp");
        assertEquals(6L, view.getShownForm().getCustomParam("id"));
    }
}
