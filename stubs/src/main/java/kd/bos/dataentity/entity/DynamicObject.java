/*
 * Stand-in for the host platform's DynamicObject: a data row whose values are kept by property
 * name. A dotted path reads through references; a reference field holds the referenced row, which
 * is resolved from the in-memory store when it was given by id. A localized text field reads as an
 * OrmLocaleValue.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object value = values.get(name);
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property == null && value == null && name.endsWith("_id")
                && dataEntityType.getProperty(name.substring(0, name.length() - 3)) != null) {
            // The host's companion property of a reference: "evalflowins_id" is the id of "evalflowins".
            return toLong(get(name.substring(0, name.length() - 3)));
        }
        if (property == null) {
            return value;
        }
        if (property.getEntryType() != null && value == null) {
            value = new DynamicObjectCollection(property.getEntryType(), this);
            values.put(name, value);
        } else if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.resolve(property.getRefEntity(), toLong(value));
            values.put(name, value);
        } else if (property.isLocalized() && value instanceof String) {
            return new OrmLocaleValue((String) value);
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The names of the values that this row holds, in the order they were set. */
    public Iterable<String> getValueNames() {
        return new ArrayList<>(values.keySet());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equals(String.valueOf(value)) || toLong(value) != 0L);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    /** Whether the row's entity has the property, or the row holds a value under that name. */
    public boolean containsProperty(String name) {
        return dataEntityType.getProperty(name) != null || values.containsKey(name);
    }
}
