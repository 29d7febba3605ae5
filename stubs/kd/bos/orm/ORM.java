// Stand-in for the host platform: the ORM over an in-memory store, one table per entity, rows by id.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * An in-memory imitation: every ORM here reads and writes the one static Store, so data is shared
 * by all instances and lasts only as long as the process, with no database or transaction behind
 * it as the platform has.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * The entity name is ignored; all entities draw from one counter that starts at 1000000000 and
     * counts up by one per id.
     */
    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /**
     * Runs over the Store, not a database: a row is kept when QFilter.test passes in memory, and a
     * reference comes back as its bare id.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.queryFlat(entityName, selectFields, filters, orderBy, -1);
    }

    /** The in-memory store: what a load returns is a copy; nothing changes until it is saved. */
    public static final class Store {
        private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
        private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);
        private static final String PRESET = "platform/preset.txt";

        static {
            loadPreset();
        }

        public static long nextId() {
            return SEQUENCE.incrementAndGet();
        }

        /** Empties every table, forgets the fields that types learnt from values, and loads the preset data again. */
        public static synchronized void reset() {
            TABLES.clear();
            EntityMetadataCache.clear();
            loadPreset();
        }

        public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
            Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
            TABLES.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
            return copy;
        }

        public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
            TABLES.clear();
            TABLES.putAll(snapshot);
        }

        /** "xxx_view" shows the rows of "xxx"; cross-out bills are rows of the intra-transfer bill's table. */
        private static Map<Long, DynamicObject> table(String entityName) {
            String name = entityName.toLowerCase(Locale.ROOT).replaceFirst("_view$", "");
            return TABLES.computeIfAbsent("hers_crosstransferbill".equals(name) ? "hers_intratransferbill" : name, k -> new LinkedHashMap<>());
        }

        public static synchronized DynamicObject load(String entityName, long id) {
            DynamicObject row = table(entityName).get(id);
            return row == null ? null : copy(row, entityName);
        }

        /** Saves a copy of the object, ids of references in place of the objects; a 0 id gets a new one. */
        public static synchronized Object save(String entityName, DynamicObject dy) {
            long id = DynamicObject.toLong(dy.getPkValue());
            if (id == 0L) {
                id = nextId();
                dy.set("id", id);
            }
            table(entityName).put(id, normalize(dy, EntityMetadataCache.getDataEntityType(entityName)));
            return id;
        }

        public static synchronized boolean delete(String entityName, Object id) {
            return table(entityName).remove(DynamicObject.toLong(id)) != null;
        }

        public static synchronized int deleteWhere(String entityName, QFilter[] filters) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> row : table(entityName).entrySet()) {
                if (QFilter.testAll(filters, row.getValue())) {
                    ids.add(row.getKey());
                }
            }
            ids.forEach(table(entityName)::remove);
            return ids.size();
        }

        /** Copies of the entity's rows that pass the filters, ordered and cut to the limit (-1: all). */
        public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy, int limit) {
            List<DynamicObject> found = new ArrayList<>();
            for (DynamicObject row : table(entityName).values()) {
                DynamicObject copy = copy(row, entityName);
                if (QFilter.testAll(filters, copy)) {
                    found.add(copy);
                }
            }
            sort(found, orderBy);
            return limit >= 0 && found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
        }

        /** Flat rows keyed by the selected names ("person" gives the id, "person.name" the name). */
        public static DynamicObjectCollection queryFlat(String entityName, String selectFields, QFilter[] filters,
                String orderBy, int limit) {
            List<DynamicObject> rows = query(entityName, filters, orderBy, limit);
            DynamicObjectType rowType = new DynamicObjectType(entityName);
            DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
            List<String[]> fields = parseSelect(selectFields);
            for (DynamicObject row : rows) {
                if (fields.isEmpty()) {
                    DynamicObject flat = new DynamicObject(rowType);
                    row.getValues().forEach((k, v) -> flat.set(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                    result.add(flat);
                    continue;
                }
                String entry = null;
                for (String[] field : fields) {
                    String head = field[0].split("\\.")[0];
                    // Only one entry collection is spread into a row per entry, the one named by
                    // the first dotted selected path through a collection; any other collection
                    // path yields just its first value.
                    if (field[0].contains(".") && row.get(head) instanceof DynamicObjectCollection) {
                        entry = head;
                        break;
                    }
                }
                List<DynamicObject> sources = new ArrayList<>();
                // A row whose chosen entry is empty still gives one flat row, with its entry
                // fields null, so no bill drops out of the result.
                if (entry == null || row.getDynamicObjectCollection(entry).isEmpty()) {
                    sources.add(null);
                } else {
                    sources.addAll(row.getDynamicObjectCollection(entry));
                }
                for (DynamicObject entryRow : sources) {
                    DynamicObject flat = new DynamicObject(rowType);
                    for (String[] field : fields) {
                        Object value;
                        if (entryRow != null && field[0].startsWith(entry + ".")) {
                            value = first(entryRow, field[0].substring(entry.length() + 1));
                        } else {
                            value = first(row, field[0]);
                        }
                        flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    result.add(flat);
                }
            }
            return result;
        }

        /** Pairs of (path, name) from "a, b.c, d.e as f, g.id g"; empty for "" or "*". */
        public static List<String[]> parseSelect(String selectFields) {
            List<String[]> fields = new ArrayList<>();
            if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
                return fields;
            }
            for (String part : selectFields.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String path = words[0].toLowerCase(Locale.ROOT);
                String name = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                        : words.length == 2 ? words[1] : words[0];
                fields.add(new String[] {path, name.toLowerCase(Locale.ROOT)});
            }
            return fields;
        }

        public static Object first(DynamicObject row, String path) {
            List<Object> values = new ArrayList<>();
            collect(row, path.toLowerCase(Locale.ROOT), values);
            return values.isEmpty() ? null : values.get(0);
        }

        /** The values at a dotted path; references are followed into the store, entries each in turn. */
        public static void collect(Object current, String path, List<Object> out) {
            if (current instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) current) {
                    collect(row, path, out);
                }
                return;
            }
            if (!(current instanceof DynamicObject)) {
                return;
            }
            DynamicObject row = (DynamicObject) current;
            String key = path.toLowerCase(Locale.ROOT);
            if (row.getValues().containsKey(key)) {
                Object value = row.get(key);
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject item : (DynamicObjectCollection) value) {
                        Object id = item.getValues().containsKey("fbasedataid") ? item.get("fbasedataid") : item;
                        out.add(id);
                    }
                } else {
                    out.add(value);
                }
                return;
            }
            int dot = key.indexOf('.');
            if (dot < 0) {
                return;
            }
            Object head = row.get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof Number && "id".equals(rest)) {
                out.add(head);
            } else {
                collect(head, rest, out);
            }
        }

        public static void sort(List<DynamicObject> rows, String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return;
            }
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String path = words[0];
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(first(a, path), first(b, path));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            if (order != null) {
                rows.sort(order);
            }
        }

        private static DynamicObject normalize(DynamicObject source, DynamicObjectType type) {
            DynamicObject target = new DynamicObject(type);
            for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
                Object v = value.getValue();
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
                    for (DynamicObject row : rows) {
                        if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                            row.set("id", nextId());
                        }
                        copy.add(normalize(row, row.getDynamicObjectType()));
                    }
                    v = copy;
                } else if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof ILocaleString) {
                    OrmLocaleValue text = new OrmLocaleValue();
                    text.putAll((ILocaleString) v);
                    v = text;
                }
                target.set(value.getKey(), v);
            }
            return target;
        }

        private static DynamicObject copy(DynamicObject row, String entityName) {
            return normalize(row, EntityMetadataCache.getDataEntityType(entityName));
        }

        /** Each line of the preset file: an entity name, a space, and one row as JSON; "#" starts a comment. */
        private static void loadPreset() {
            // A missing preset resource leaves the tables empty instead of failing.
            try (InputStream in = Store.class.getClassLoader().getResourceAsStream(PRESET)) {
                if (in == null) {
                    return;
                }
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    int space = line.indexOf(' ');
                    String entityName = line.substring(0, space);
                    save(entityName, fromJson(entityName, JSON.parseObject(line.substring(space + 1))));
                }
            } catch (IOException e) {
                throw new IllegalStateException(PRESET, e);
            }
        }

        private static DynamicObject fromJson(String entityName, JSONObject json) {
            DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            for (Map.Entry<String, Object> value : json.entrySet()) {
                Object v = value.getValue();
                if (v instanceof JSONArray) {
                    DynamicObjectCollection rows = dy.getDynamicObjectCollection(value.getKey());
                    for (Object item : (JSONArray) v) {
                        rows.add(fromJson(value.getKey(), (JSONObject) item));
                    }
                    continue;
                }
                if (v instanceof Integer) {
                    v = ((Integer) v).longValue();
                }
                dy.set(value.getKey(), v);
            }
            return dy;
        }
    }
}
