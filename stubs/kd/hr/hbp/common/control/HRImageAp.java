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

        public Builder setHeight(String value) {
            ap.properties.put("height", value);
            return this;
        }

        public Builder setImageKey(String value) {
            ap.properties.put("imageKey", value);
            return this;
        }

        public Builder setMarginRight(String value) {
            ap.properties.put("marginRight", value);
            return this;
        }

        public Builder setRadius(String value) {
            ap.properties.put("radius", value);
            return this;
        }

        public Builder setWidth(String value) {
            ap.properties.put("width", value);
            return this;
        }

        public ImageAp build() {
            return ap;
        }
    }
}
