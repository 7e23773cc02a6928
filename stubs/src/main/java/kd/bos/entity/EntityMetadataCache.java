/*
 * Stand-in for the host platform's EntityMetadataCache: entity metadata read once from the entity
 * schema (entity-schema.json on the class path). An entity that the schema does not list has only
 * plain value fields; an entity with a "store" is another form over that entity's table, with that
 * entity's fields unless it lists its own. A field with "items" is a combo field (ComboProp).
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {
    private static final String SCHEMA = "entity-schema.json";
    private static final JSONObject SCHEMA_JSON = readSchema();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::build);
    }

    private static MainEntityType build(String entityName) {
        JSONObject entity = SCHEMA_JSON.getJSONObject(entityName);
        if (entity == null) {
            return new MainEntityType(entityName);
        }
        MainEntityType type = entity.getBooleanValue("basedata")
                ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
        JSONObject fields = entity.containsKey("fields") ? entity.getJSONObject("fields")
                : SCHEMA_JSON.getJSONObject(getStoreOf(entityName)).getJSONObject("fields");
        addProperties(type, fields);
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            DynamicObjectType entryType = null;
            if (field.containsKey("entry")) {
                entryType = new DynamicObjectType(name);
                addProperties(entryType, field.getJSONObject("entry"));
            }
            DynamicProperty property = field.containsKey("items") ? new ComboProp(name, field.getString("name"))
                    : new DynamicProperty(name, field.getString("name"), field.getString("ref"), entryType);
            property.setLocalized(field.getBooleanValue("localized"));
            if (field.containsKey("items")) {
                field.getJSONObject("items").forEach((value, itemName) -> property.getComboItems().put(value, (String) itemName));
            }
            type.getProperties().put(name, property);
        }
    }

    private static JSONObject readSchema() {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IllegalStateException(SCHEMA + " is not on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SCHEMA, e);
        }
    }

    /** The entity and the entry whose rows a database table holds (the entry's "table" in the schema), or null. */
    public static String[] getEntryOfTable(String table) {
        for (String entityName : SCHEMA_JSON.keySet()) {
            JSONObject fields = SCHEMA_JSON.getJSONObject(entityName).getJSONObject("fields");
            for (String name : fields == null ? Collections.<String>emptySet() : fields.keySet()) {
                if (table.equalsIgnoreCase(fields.getJSONObject(name).getString("table"))) {
                    return new String[]{entityName, name};
                }
            }
        }
        return null;
    }

    /** The entity whose table holds the entity's rows: its "store" in the schema, else the entity itself. */
    public static String getStoreOf(String entityName) {
        JSONObject entity = SCHEMA_JSON.getJSONObject(entityName);
        return entity == null || entity.getString("store") == null ? entityName : entity.getString("store");
    }
}
