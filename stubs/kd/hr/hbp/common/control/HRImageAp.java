// Stand-in for the host platform: a builder of the metadata of an image; it keeps each property set.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.ImageAp;

public class HRImageAp extends ImageAp {
    private HRImageAp() {
    }

    public static class Builder {
        private final HRImageAp ap = new HRImageAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder put(String name, Object value) {
            ap.properties.put(name, value);
            return this;
        }

        public Builder setHeight(String value) { return put("height", value); }
        public Builder setImageKey(String value) { return put("imageKey", value); }
        public Builder setMarginRight(String value) { return put("marginRight", value); }
        public Builder setRadius(String value) { return put("radius", value); }
        public Builder setWidth(String value) { return put("width", value); }

        public ImageAp build() {
            return ap;
        }
    }
}
