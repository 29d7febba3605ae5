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

        public Builder setBackColor(String value) {
            ap.properties.put("backColor", value);
            return this;
        }

        public Builder setClickable(boolean value) {
            ap.properties.put("clickable", value);
            return this;
        }

        public Builder setFontSize(int value) {
            ap.properties.put("fontSize", value);
            return this;
        }

        public Builder setForeColor(String value) {
            ap.properties.put("foreColor", value);
            return this;
        }

        public Builder setGrow(int value) {
            ap.properties.put("grow", value);
            return this;
        }

        public Builder setHeight(LocaleString value) {
            ap.properties.put("height", value);
            return this;
        }

        public Builder setMarginLeft(String value) {
            ap.properties.put("marginLeft", value);
            return this;
        }

        public Builder setMarginRight(String value) {
            ap.properties.put("marginRight", value);
            return this;
        }

        public Builder setName(String value) {
            ap.properties.put("name", new LocaleString(value));
            return this;
        }

        public Builder setPaddingBottom(String value) {
            ap.properties.put("paddingBottom", value);
            return this;
        }

        public Builder setPaddingLeft(String value) {
            ap.properties.put("paddingLeft", value);
            return this;
        }

        public Builder setPaddingRight(String value) {
            ap.properties.put("paddingRight", value);
            return this;
        }

        public Builder setPaddingTop(String value) {
            ap.properties.put("paddingTop", value);
            return this;
        }

        public Builder setShrink(int value) {
            ap.properties.put("shrink", value);
            return this;
        }

        public Builder setTextAlign(String value) {
            ap.properties.put("textAlign", value);
            return this;
        }

        public Builder setWidth(LocaleString value) {
            ap.properties.put("width", value);
            return this;
        }

        public LabelAp build() {
            return ap;
        }
    }
}
