// Stand-in for the host platform: what to show when a form is opened.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String formId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Adds the given parameters to those already set. */
    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }
}
