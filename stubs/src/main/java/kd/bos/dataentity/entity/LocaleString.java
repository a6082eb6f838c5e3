/*
 * Stand-in for the host platform: a multi-language text. The current language is
 * kd.bos.lang.Lang.get(); reading falls back to zh_CN and then to any other language that has
 * a text. toString() gives the current language's text.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        setItem(lang, value);
    }

    public LocaleString(Map<String, String> values) {
        if (values != null) {
            putAll(values);
        }
    }

    static String currentLang() {
        Lang lang = Lang.get();
        return lang != null ? lang.name() : DEFAULT_LANG;
    }

    @Override
    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(DEFAULT_LANG);
        }
        if (v == null) {
            for (String s : values()) {
                if (s != null) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        setItem(currentLang(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
