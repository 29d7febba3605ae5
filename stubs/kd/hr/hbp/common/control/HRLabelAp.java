// Stand-in for the host platform: a builder of the metadata of a label; it keeps each property set.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp extends LabelAp {
    private HRLabelAp() {
    }

    public static class Builder {
        private final HRLabelAp ap = new HRLabelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder put(String name, Object value) {
            ap.properties.put(name, value);
            return this;
        }

        public Builder setBackColor(String value) { return put("backColor", value); }
        public Builder setClickable(boolean value) { return put("clickable", value); }
        public Builder setFontSize(int value) { return put("fontSize", value); }
        public Builder setForeColor(String value) { return put("foreColor", value); }
        public Builder setGrow(int value) { return put("grow", value); }
        public Builder setHeight(LocaleString value) { return put("height", value); }
        public Builder setMarginLeft(String value) { return put("marginLeft", value); }
        public Builder setMarginRight(String value) { return put("marginRight", value); }
        public Builder setName(String value) { return put("name", new LocaleString(value)); }
        public Builder setPaddingBottom(String value) { return put("paddingBottom", value); }
        public Builder setPaddingLeft(String value) { return put("paddingLeft", value); }
        public Builder setPaddingRight(String value) { return put("paddingRight", value); }
        public Builder setPaddingTop(String value) { return put("paddingTop", value); }
        public Builder setShrink(int value) { return put("shrink", value); }
        public Builder setTextAlign(String value) { return put("textAlign", value); }
        public Builder setWidth(LocaleString value) { return put("width", value); }

        public LabelAp build() {
            return ap;
        }
    }
}
