/*
 * Stand-in for the host platform's reference check: looks through the rows of the in-memory store
 * for reference fields that point at the given base-data rows.
 */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {
    /**
     * Checks, for each primary key, whether a row of another entity refers to it. Entities in
     * ignoreRefEntityIds are skipped; when checkRefEntityIds is given, only those entities are
     * looked at. The option takes no values in the stand-in.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(BasedataEntityType entityType, Object[] pks,
            Set<String> ignoreRefEntityIds, Set<String> checkRefEntityIds, Object option) {
        Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
        for (Object pk : pks) {
            results.put(pk, new BaseDataCheckRefrenceResult(false));
        }
        for (String entityName : DataStore.entityNames()) {
            if (ignoreRefEntityIds != null && ignoreRefEntityIds.contains(entityName)
                    || checkRefEntityIds != null && !checkRefEntityIds.contains(entityName)) {
                continue;
            }
            for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties().values()) {
                if (!entityType.getName().equals(property.getRefEntity())) {
                    continue;
                }
                QFilter filter = new QFilter(property.getName(), "in", Arrays.asList(pks));
                Arrays.stream(DataStore.query(entityName, new QFilter[]{filter}))
                        .map(row -> row.getDynamicObject(property.getName()).getPkValue())
                        .forEach(pk -> results.put(pk, new BaseDataCheckRefrenceResult(true)));
            }
        }
        return results;
    }
}
