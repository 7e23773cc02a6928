/*
 * Stand-in for the HR platform's HRBaseServiceHelper: reads and writes the rows of one entity in
 * the in-memory store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Works on the rows of one entity in DataStore. The selectProperties argument is ignored here, so
 * it limits no field, unlike the platform helper, which loads only the named properties.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, Long.parseLong(String.valueOf(pk)));
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }

    public void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, Arrays.stream(DataStore.query(entityName, filters))
                .map(row -> row.getLong("id")).collect(Collectors.toList()));
    }

    public void delete(Long[] ids) {
        DataStore.delete(entityName, Arrays.asList(ids));
    }

    public boolean isExists(QFilter[] filters) {
        return DataStore.query(entityName, filters).length > 0;
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters);
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(pk);
    }
}
