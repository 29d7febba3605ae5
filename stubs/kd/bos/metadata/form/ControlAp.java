// Stand-in for the host platform: the metadata of a control; keeps what is set on it and gives it back as a map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    /** The properties by name, as set through the setters and builders. */
    protected final Map<String, Object> properties = new LinkedHashMap<>();
    private final String type;
    private String key;
    private Style style;

    protected ControlAp(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width);
    }

    /** Key, type, properties and margin of the control, read when called. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", type);
        control.putAll(properties);
        if (style != null && style.getMargin() != null) {
            control.put("margin", style.getMargin().toMap());
        }
        return control;
    }
}
