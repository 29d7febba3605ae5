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

        private Builder put(String name, Object value) {
            ap.properties.put(name, value);
            return this;
        }

        public Builder setAlignSelf(String value) { return put("alignSelf", value); }
        public Builder setClickable(boolean value) { return put("clickable", value); }
        public Builder setFontSize(int value) { return put("fontSize", value); }
        public Builder setForeColor(String value) { return put("foreColor", value); }
        public Builder setNeedHoverClass(boolean value) { return put("needHoverClass", value); }
        public Builder setTextAlign(String value) { return put("textAlign", value); }
        public Builder setfontClass(String value) { return put("fontClass", value); }

        public VectorAp build() {
            return ap;
        }
    }
}
