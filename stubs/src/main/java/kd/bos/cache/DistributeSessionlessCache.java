/*
 * Stand-in for the host platform's DistributeSessionlessCache: a distributed cache region whose
 * entries live in the in-memory store (entity bos_cache: region, cachekey, value, expiretime), so
 * that a data file can hold them. An entry past its expiry time is not found.
 */
package kd.bos.cache;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DistributeSessionlessCache {
    private static final String ENTITY = "bos_cache";
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public Object get(String key) {
        DynamicObject entry = find(key);
        Date expireTime = entry == null ? null : entry.getDate("expiretime");
        return entry == null || expireTime != null && expireTime.before(new Date()) ? null : entry.get("value");
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        DynamicObject entry = find(key);
        if (entry == null) {
            entry = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            entry.set("region", region);
            entry.set("cachekey", key);
        }
        entry.set("value", value);
        entry.set("expiretime", new Date(System.currentTimeMillis() + unit.toMillis(timeout)));
        DataStore.save(entry);
    }

    private DynamicObject find(String key) {
        DynamicObject[] entries = DataStore.query(ENTITY, new QFilter[]{new QFilter("region", "=", region),
                new QFilter("cachekey", "=", key)});
        return entries.length == 0 ? null : entries[0];
    }
}
