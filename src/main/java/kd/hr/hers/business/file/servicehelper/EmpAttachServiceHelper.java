/*
 * Builds and opens the attachment area on employee info cards. createAttachPanel assembles a
 * horizontal flex panel in memory, holding an attachment icon and a clickable label whose key is
 * KEY_ATTACHLABEL followed by the record id. showDetailView later opens hers_cardattach_view as a
 * floating form anchored on that label. Attachments are read with the control key
 * attachmentpanelap in both createAttachPanel and getAttachNum.
 */
package kd.hr.hers.business.file.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class EmpAttachServiceHelper {

    private static final String KEY_ATTACHIMGAP = "attachimgap";

    /**
     * Public so that callers can recognize clicks on the label. showDetailView(IFormView, String,
     * String) depends on this exact prefix to recover the id.
     */
    public static final String KEY_ATTACHLABEL = "attachlabel";

    /**
     * Returns null when the record has no attachments, so callers must skip adding a panel.
     * Otherwise the label reads 附件 (n), for example 附件 (3) for three files. The image key and the
     * label key both end in the id, which keeps them distinct when several records share one form.
     */
    public static FlexPanelAp createAttachPanel(String key, Long id, String page) {

        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(page, id,
                "attachmentpanelap");
        if (attachments.size() == 0) {
            return null;
        }

        FlexPanelAp attachPanelAp = new FlexPanelAp();
        attachPanelAp.setKey(key);
        attachPanelAp.setWidth(new LocaleString("100%"));
        attachPanelAp.setWrap(false);
        attachPanelAp.setGrow(0);
        attachPanelAp.setAlignItems("center");
        attachPanelAp.setJustifyContent("flex-start");

        ImageAp attachImageAp = new ImageAp();
        attachImageAp.setKey(KEY_ATTACHIMGAP + id);
        attachImageAp.setWidth(new LocaleString("13px"));
        attachImageAp.setHeight(new LocaleString("16px"));
        attachImageAp.setImageKey("/icons/mobile/other/icon_attachment.png");
        attachPanelAp.getItems().add(attachImageAp);

        Margin imageMargin = new Margin();
        imageMargin.setLeft("20px");
        imageMargin.setBottom("7px");
        Style imageStyle = new Style();
        imageStyle.setMargin(imageMargin);
        attachImageAp.setStyle(imageStyle);

        LabelAp attachAp = createLabelAp(KEY_ATTACHLABEL + id, "附件 (" + attachments.size() + ")", "10px", "9px", 12);
        attachPanelAp.getItems().add(attachAp);

        return attachPanelAp;
    }

    /**
     * Reads the same attachment list as createAttachPanel and returns its size.
     */
    public static int getAttachNum(Long id, String page) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(page, id,
                "attachmentpanelap");
        return attachments.size();
    }

    /**
     * Only the key, text, left and bottom margins, and font size vary; the color and clickability
     * are fixed.
     */
    private static LabelAp createLabelAp(String key, String name, String marginLeft, String marginBottom, int fontSize) {
        LabelAp lblName = new LabelAp();
        lblName.setKey(key);
        lblName.setName(new LocaleString(name));
        lblName.setForeColor("#5E80EB");
        lblName.setFontSize(fontSize);
        lblName.setClickable(true);

        Style style = new Style();

        Margin margin = new Margin();
        margin.setLeft(marginLeft);
        margin.setBottom(marginBottom);
        style.setMargin(margin);
        lblName.setStyle(style);
        return lblName;
    }

    /**
     * The id is recovered by stripping the KEY_ATTACHLABEL prefix from sourceKey, so sourceKey
     * must be a label key built by createAttachPanel: attachlabel42 passes the string 42. A key
     * shorter than the prefix makes substring throw StringIndexOutOfBoundsException.
     */
    public static void showDetailView(IFormView view, String sourceKey, String page) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hers_cardattach_view");
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setShowTitle(false);

        String id = sourceKey.substring(KEY_ATTACHLABEL.length());
        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("page", page);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomLeft);
        // Anchoring on sourceKey opens the floating form beside the clicked label, toward the
        // bottom left.
        formShowParameter.getOpenStyle().setTargetKey(sourceKey);
        view.showForm(formShowParameter);
    }

    /**
     * Opens the same form as the other overload, but takes the id as a Long instead of parsing it
     * from sourceKey, so here sourceKey only anchors the float.
     */
    public static void showDetailView(IFormView view, String sourceKey, Long id, String page) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hers_cardattach_view");
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.setShowTitle(false);

        formShowParameter.setCustomParam("id", id);
        formShowParameter.setCustomParam("page", page);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomLeft);
        formShowParameter.getOpenStyle().setTargetKey(sourceKey);
        view.showForm(formShowParameter);
    }
}
