// Stand-in for the host platform: what to show when a form is opened.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;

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

    /** The host hands the parameters on serialised: a data object comes as a map of its values, references nested. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, plain(value));
    }

    /** Adds the given parameters to those already set. */
    public void setCustomParams(Map<String, Object> params) {
        params.forEach(this::setCustomParam);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            Map<String, Object> copy = new LinkedHashMap<>();
            dy.getValues().keySet().forEach(field -> copy.put(field, plain(dy.get(field))));
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> copy.add(plain(v)));
            return copy;
        }
        return value;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /**
     * The value is dropped in this stub, while the platform's parameter keeps whether the opened
     * form shows its title bar.
     */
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
