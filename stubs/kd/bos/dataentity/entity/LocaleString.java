// Stand-in for the host platform: a text with one value per locale, read in the current locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String lang() {
        return RequestContext.get().getLang().toString();
    }

    @Override
    public String getLocaleValue() {
        String value = get(lang());
        return value != null ? value : values().stream().findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
