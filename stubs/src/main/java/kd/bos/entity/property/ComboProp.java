/*
 * Stand-in for the host platform's ComboProp: a combo field (one with "items" in the entity schema),
 * whose items can be replaced.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String displayName) {
        super(name, displayName, null, null);
    }

    public void setComboItems(List<ValueMapItem> items) {
        getComboItems().clear();
        items.forEach(item -> getComboItems().put(item.getValue(), item.getName().getLocaleValue()));
    }
}
