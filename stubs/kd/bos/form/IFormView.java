// Stand-in for the host platform: an open form; keeps its model, controls (made on first use), what it was asked to show and its messages.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.Vector;

public class IFormView {
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private FormShowParameter shownForm;

    public IFormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        this.model = new AbstractFormDataModel(formShowParameter.getFormId()) {
        };
    }

    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    /** The control of that key; made on first use, of the kind its metadata or its key tells. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        Map<String, Object> metadata = controlMetadata.get(key);
        String kind = metadata != null ? String.valueOf(metadata.get("type")) : key.toLowerCase(Locale.ROOT);
        if (kind.contains("vector")) {
            return new Vector(key);
        }
        if (kind.contains("qrcode")) {
            return new QRCode(key);
        }
        if (kind.contains("img") || kind.contains("image")) {
            return new Image(key);
        }
        return new Label(key);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    /** The last form this view was asked to show. */
    public FormShowParameter getShownForm() {
        return shownForm;
    }

    /** Keeps the new metadata; the control of that key is made again from it on next use. */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
        controls.remove(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }
}
