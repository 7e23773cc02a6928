/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads rows of an entity from the
 * in-memory store. Whole rows are returned, whatever fields are asked for.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }

    /** The rows with these ids, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            DynamicObject row = DataStore.load(entityName, Long.parseLong(String.valueOf(pkId)));
            if (row != null) {
                rows.put(pkId, row);
            }
        }
        return rows;
    }
}
