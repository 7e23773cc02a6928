/*
 * Stand-in for the host platform's OrmLocaleValue: the value of a localized text field (one marked
 * "localized" in the entity schema), a LocaleString of that text.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
