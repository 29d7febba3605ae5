// Stand-in for the host platform: a data entity, values by lower-case name; references kept as ids, read back from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values by lower-case name, references as they were set (ids or objects). */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        return id == null ? 0L : id;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        if (type != null) {
            // Setting a name the entity type does not define registers it here, so any field can
            // be set, unlike the platform, which throws for a property missing from the type.
            type.registerProperty(key, value);
        }
        values.put(key, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (value instanceof Number && type != null) {
                String refEntity = type.getReferenceEntity(key);
                if (refEntity != null) {
                    DynamicObject ref = resolve(refEntity, ((Number) value).longValue());
                    values.put(key, ref);
                    return ref;
                }
            }
            return value;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head instanceof Number && "id".equals(rest) && type != null && type.getClass() != DynamicObjectType.class) {
                return head;
            }
        }
        // A name that is neither a stored value nor a dotted path through one gives null in this
        // stub, unlike the platform, which throws for a property its entity type does not define.
        return null;
    }

    private static DynamicObject resolve(String entity, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject row = ORM.Store.load(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(name.toLowerCase(Locale.ROOT)), this);
        set(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value.toString();
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new OrmLocaleValue(value == null ? "" : value.toString());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
