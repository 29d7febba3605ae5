// Stand-in for the host platform: a builder of the metadata of an icon; it keeps each property set.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.VectorAp;

public class HRVectorAp extends VectorAp {
    private HRVectorAp() {
    }

    public static class Builder {
        private final HRVectorAp ap = new HRVectorAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setAlignSelf(String value) {
            ap.properties.put("alignSelf", value);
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

        public Builder setNeedHoverClass(boolean value) {
            ap.properties.put("needHoverClass", value);
            return this;
        }

        public Builder setTextAlign(String value) {
            ap.properties.put("textAlign", value);
            return this;
        }

        public Builder setfontClass(String value) {
            ap.properties.put("fontClass", value);
            return this;
        }

        public VectorAp build() {
            return ap;
        }
    }
}
