/*
 * Stand-in for the host platform's ValueMapItem: one item of a combo field (value, shown name,
 * image key).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;
    private String imageKey;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }
}
