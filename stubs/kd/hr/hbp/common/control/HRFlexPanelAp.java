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

        private Builder put(String name, Object value) {
            ap.properties.put(name, value);
            return this;
        }

        public Builder setAlignContent(String value) { return put("alignContent", value); }
        public Builder setAlignItems(String value) { return put("alignItems", value); }
        public Builder setBackColor(String value) { return put("backColor", value); }
        public Builder setBorderBottom(String value) { return put("borderBottom", value); }
        public Builder setDirection(String value) { return put("direction", value); }
        public Builder setGrow(int value) { return put("grow", value); }
        public Builder setHeight(String value) { return put("height", value); }
        public Builder setJustifyContent(String value) { return put("justifyContent", value); }
        public Builder setMarginBottom(String value) { return put("marginBottom", value); }
        public Builder setMarginRight(String value) { return put("marginRight", value); }
        public Builder setOverflow(String value) { return put("overflow", value); }
        public Builder setPaddingBottom(String value) { return put("paddingBottom", value); }
        public Builder setPaddingLeft(String value) { return put("paddingLeft", value); }
        public Builder setPaddingRight(String value) { return put("paddingRight", value); }
        public Builder setPaddingTop(String value) { return put("paddingTop", value); }
        public Builder setShrink(int value) { return put("shrink", value); }
        public Builder setWidth(String value) { return put("width", value); }
        public Builder setWrap(boolean value) { return put("wrap", value); }

        public FlexPanelAp build() {
            return ap;
        }
    }
}
