// Stand-in for the host platform: the metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public LabelAp() {
        super("label");
    }

    public void setName(LocaleString name) {
        properties.put("name", name);
    }

    public void setForeColor(String foreColor) {
        properties.put("foreColor", foreColor);
    }

    public void setFontSize(int fontSize) {
        properties.put("fontSize", fontSize);
    }

    public void setClickable(boolean clickable) {
        properties.put("clickable", clickable);
    }
}
