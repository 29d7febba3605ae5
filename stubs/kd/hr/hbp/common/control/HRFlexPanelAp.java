// Stand-in for the host platform: a builder of the metadata of a flex panel; it keeps each property set.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp extends FlexPanelAp {
    private HRFlexPanelAp() {
    }

    public static class Builder {
        private final HRFlexPanelAp ap = new HRFlexPanelAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        public Builder setAlignContent(String value) {
            ap.properties.put("alignContent", value);
            return this;
        }

        public Builder setAlignItems(String value) {
            ap.properties.put("alignItems", value);
            return this;
        }

        public Builder setBackColor(String value) {
            ap.properties.put("backColor", value);
            return this;
        }

        public Builder setBorderBottom(String value) {
            ap.properties.put("borderBottom", value);
            return this;
        }

        public Builder setDirection(String value) {
            ap.properties.put("direction", value);
            return this;
        }

        public Builder setGrow(int value) {
            ap.properties.put("grow", value);
            return this;
        }

        public Builder setHeight(String value) {
            ap.properties.put("height", value);
            return this;
        }

        public Builder setJustifyContent(String value) {
            ap.properties.put("justifyContent", value);
            return this;
        }

        public Builder setMarginBottom(String value) {
            ap.properties.put("marginBottom", value);
            return this;
        }

        public Builder setMarginRight(String value) {
            ap.properties.put("marginRight", value);
            return this;
        }

        public Builder setOverflow(String value) {
            ap.properties.put("overflow", value);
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

        public Builder setWidth(String value) {
            ap.properties.put("width", value);
            return this;
        }

        public Builder setWrap(boolean value) {
            ap.properties.put("wrap", value);
            return this;
        }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
