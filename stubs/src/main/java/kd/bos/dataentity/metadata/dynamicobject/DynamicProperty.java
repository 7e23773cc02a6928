/*
 * Stand-in for the host platform's property metadata, read from the entity schema: a reference
 * names the entity it points to, an entry holds the row type of its rows, a combo field its items.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String refEntity;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String displayName, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The entity that a reference points to, or null when this is not a reference. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry, or null when this is not an entry. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    private final Map<String, String> comboItems = new LinkedHashMap<>();

    /** The items of a combo field: value -> display name (empty for other fields). */
    public Map<String, String> getComboItems() {
        return comboItems;
    }

    private boolean localized;

    /** Whether this is a localized text field (its value is read as an OrmLocaleValue). */
    public boolean isLocalized() {
        return localized;
    }

    public void setLocalized(boolean localized) {
        this.localized = localized;
    }
}
