/*
 * Stand-in for the host platform's HRDynamicObjectUtils: copies the values of one row onto another.
 */
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {
    /**
     * Sets every value of source, except the ignored names, on target. Entries are copied only when
     * copyEntry is true, as new rows.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean copyEntry) {
        for (String name : source.getValueNames()) {
            Object value = source.get(name);
            if (ignoreFields.contains(name)) {
                continue;
            }
            if (!(value instanceof DynamicObjectCollection)) {
                target.set(name, value);
            } else if (copyEntry) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = rows.addNew();
                    row.getValueNames().forEach(field -> copy.set(field, row.get(field)));
                    copy.set("id", 0L);
                }
            }
        }
    }
}
