/*
 * Stand-in for the host platform's LocaleString: texts by locale (a map, so that its JSON form
 * {"zh_CN":"..."} parses into it); the stand-in knows the one locale "zh_CN".
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LOCALE, value);
    }

    public String getLocaleValue() {
        return get(LOCALE);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
