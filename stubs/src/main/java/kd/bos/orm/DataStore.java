/*
 * Stand-in for the host platform's database: an in-memory store with one table per entity name,
 * rows by id; an entity that is another form over an entity's table (its "store" in the schema)
 * shares that entity's rows, which are written under that entity's name. A stored row keeps a
 * reference as the referenced id and an entry as a list of rows.
 * Saving gives rows, and entry rows, whose id is 0 a new id. Loading and querying return copies.
 * The whole store reads from and writes to JSON (entity name -> rows).
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Keeps all tables in static maps shared by every caller, with each public method synchronized on
 * the class or calling one that is. Rows are stored as plain maps and turned into fresh
 * DynamicObjects on every read, so changing a loaded row changes nothing stored until it is saved.
 * Snapshot and restore swap the whole state, the id counter included.
 */
public final class DataStore {
    private static Map<String, TreeMap<Long, Map<String, Object>>> tables = new TreeMap<>();
    private static long nextId = 1L;

    private DataStore() {
    }

    /** Replaces the whole store with the rows of a JSON text: entity name -> rows. */
    public static synchronized void loadJson(String json) {
        tables = new TreeMap<>();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        // Ids continue after the largest "id" found at any depth, entry rows included: rows with
        // ids 5 and 7 and an entry row with id 9 give nextId 10, so rows without an id get 10, 11
        // and so on.
        nextId = maxId(data) + 1;
        for (String entityName : data.keySet()) {
            TreeMap<Long, Map<String, Object>> table = table(entityName);
            for (Object row : data.getJSONArray(entityName)) {
                Map<String, Object> raw = fromJson(EntityMetadataCache.getDataEntityType(entityName), (JSONObject) row);
                if ((Long) raw.get("id") == 0L) {
                    raw.put("id", nextId++);
                }
                table.put((Long) raw.get("id"), raw);
            }
        }
    }

    /** New, unsaved rows of an entity from a JSON array of rows, references as ids. */
    public static synchronized DynamicObject[] newRows(String entityName, String jsonArray) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        for (Object row : (JSONArray) JSON.parse(jsonArray, Feature.OrderedField)) {
            rows.add(toObject(type, fromJson(type, (JSONObject) row)));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static long maxId(Object json) {
        long max = 0L;
        if (json instanceof JSONObject) {
            max = ((JSONObject) json).getLongValue("id");
            for (Object value : ((JSONObject) json).values()) {
                max = Math.max(max, maxId(value));
            }
        } else if (json instanceof JSONArray) {
            for (Object value : (JSONArray) json) {
                max = Math.max(max, maxId(value));
            }
        }
        return max;
    }

    public static synchronized String toJson() {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        tables.forEach((entityName, table) -> data.put(entityName, new ArrayList<>(table.values())));
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    public static synchronized DynamicObject load(String entityName, long id) {
        Map<String, Object> raw = table(entityName).get(id);
        return raw == null ? null : toObject(EntityMetadataCache.getDataEntityType(entityName), raw);
    }

    /** The row that a reference points to; a row missing from the store keeps only its id. */
    public static DynamicObject resolve(String entityName, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject row = load(entityName, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            row.set("id", id);
        }
        return row;
    }

    public static synchronized DynamicObject[] query(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        for (Map<String, Object> raw : new ArrayList<>(table(entityName).values())) {
            DynamicObject row = toObject(type, raw);
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match = match && (filter == null || filter.test(row));
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Stores the row under its entity, giving it (and its entry rows) an id when it has none. */
    public static synchronized void save(DynamicObject row) {
        Map<String, Object> raw = toRaw(row);
        // Merging keeps the fields that the saved row lacks: a stored {id 3, name a, code x} saved
        // as {id 3, name b} becomes {id 3, name b, code x}, while an entry list is replaced whole.
        table(row.getDataEntityType().getName()).merge((Long) raw.get("id"), raw, (stored, saved) -> {
            stored.putAll(saved);
            return stored;
        });
    }

    public static synchronized void delete(String entityName, Collection<Long> ids) {
        table(entityName).keySet().removeAll(ids);
    }

    /** The names of the entities that hold rows. */
    public static synchronized Set<String> entityNames() {
        return new TreeMap<>(tables).keySet();
    }

    public static synchronized Object snapshot() {
        Map<String, TreeMap<Long, Map<String, Object>>> copy = new TreeMap<>();
        tables.forEach((entityName, table) -> {
            TreeMap<Long, Map<String, Object>> rows = new TreeMap<>();
            table.forEach((id, raw) -> rows.put(id, copyRow(raw)));
            copy.put(entityName, rows);
        });
        return new Object[]{copy, nextId};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] saved = (Object[]) snapshot;
        tables = (Map<String, TreeMap<Long, Map<String, Object>>>) saved[0];
        nextId = (Long) saved[1];
    }

    private static TreeMap<Long, Map<String, Object>> table(String entityName) {
        return tables.computeIfAbsent(EntityMetadataCache.getStoreOf(entityName), name -> new TreeMap<>());
    }

    private static Map<String, Object> fromJson(DynamicObjectType type, JSONObject row) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            Object item = value.getValue();
            if (property != null && property.getEntryType() != null) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                for (Object entryRow : (JSONArray) item) {
                    entryRows.add(fromJson(property.getEntryType(), (JSONObject) entryRow));
                }
                item = entryRows;
            } else if ("id".equals(value.getKey()) || property != null && property.getRefEntity() != null) {
                item = item == null ? 0L : Long.valueOf(String.valueOf(item));
            }
            raw.put(value.getKey(), item);
        }
        raw.putIfAbsent("id", 0L);
        return raw;
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> value : raw.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property != null && property.getEntryType() != null && value.getValue() instanceof List) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(value.getKey());
                for (Object entryRow : (List<?>) value.getValue()) {
                    entry.add(toObject(property.getEntryType(), castRow(entryRow)));
                }
            } else {
                row.set(value.getKey(), value.getValue());
            }
        }
        return row;
    }

    private static Map<String, Object> toRaw(DynamicObject row) {
        // The id is set on the caller's own row, so after a save the row carries its new id, which
        // CodeRuleServiceHelper and HisVersionChangeService read back.
        if (row.getLong("id") == 0L) {
            row.set("id", nextId++);
        }
        Map<String, Object> raw = new LinkedHashMap<>();
        for (String name : row.getValueNames()) {
            Object value = row.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    entryRows.add(toRaw(entryRow));
                }
                value = entryRows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            } else if (value instanceof OrmLocaleValue) {
                value = value.toString();
            }
            raw.put(name, value);
        }
        raw.put("id", row.getLong("id"));
        return raw;
    }

    private static Map<String, Object> copyRow(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>(raw);
        copy.replaceAll((name, value) -> {
            if (!(value instanceof List)) {
                return value;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object entryRow : (List<?>) value) {
                rows.add(copyRow(castRow(entryRow)));
            }
            return rows;
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castRow(Object row) {
        return (Map<String, Object>) row;
    }
}
