/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads rows of an entity from the
 * in-memory store. Whole rows are returned, whatever fields are asked for.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }
}
