// Stand-in for the host platform: the SQL tables that stand for an entity hold its stored rows (platform/tables.properties).
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/**
 * Each mapped table is filled from the store before SQL runs on it, and what an update, delete or insert
 * changed in it is written back to the store. Columns follow one rule: FID the id (of the header, for an
 * entry's table, whose FENTRYID is the entry's id), F plus the field, F plus the field plus ID for a
 * reference; "TABLE.COLUMN=field" names the field of a column that doesn't follow it. A table ending in
 * _L holds the texts of each row, one row per locale, under a key (FPKID) that is kept once SQL gave it;
 * what SQL inserts or updates there sets the text of that locale on the row that FID names.
 */
final class StoreTables {
    private static final Properties MAP = new Properties();
    private static final Pattern WRITE = Pattern.compile("(?i)\\b(?:update|delete\\s+from|insert\\s+into)\\s+([a-z0-9_]+)");
    private static final Map<String, Map<String, Integer>> COLUMNS = new LinkedHashMap<>();
    private static final Map<String, Long> TEXT_KEYS = new LinkedHashMap<>();

    static {
        try (InputStream in = StoreTables.class.getClassLoader().getResourceAsStream("platform/tables.properties")) {
            if (in != null) {
                MAP.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("platform/tables.properties", e);
        }
    }

    private StoreTables() {
    }

    /** The mapped tables that the SQL names. */
    static Set<String> named(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        String upper = sql.toUpperCase(Locale.ROOT);
        for (String key : MAP.stringPropertyNames()) {
            if (!key.contains(".") && Pattern.compile("\\b" + key.toUpperCase(Locale.ROOT) + "\\b").matcher(upper).find()) {
                tables.add(key.toUpperCase(Locale.ROOT));
            }
        }
        return tables;
    }

    /** The mapped tables that the SQL writes. */
    static Set<String> written(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        Matcher matcher = WRITE.matcher(sql);
        while (matcher.find()) {
            String table = matcher.group(1).toUpperCase(Locale.ROOT);
            if (entityOf(table) != null) {
                tables.add(table);
            }
        }
        return tables;
    }

    private static String entityOf(String table) {
        for (String key : MAP.stringPropertyNames()) {
            if (key.equalsIgnoreCase(table)) {
                return MAP.getProperty(key).trim();
            }
        }
        return null;
    }

    /** Empties the table and puts the entity's stored rows in; gives the rows by key as the table then holds them. */
    static Map<Object, Map<String, Object>> fill(Connection connection, String table) throws SQLException {
        Map<String, Integer> columns = columns(connection, table);
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table)) {
            delete.execute();
        }
        if (columns.isEmpty()) {
            return new LinkedHashMap<>();
        }
        String insert = "INSERT INTO " + table + " (" + String.join(",", columns.keySet()) + ") VALUES ("
            + "?,".repeat(columns.size() - 1) + "?)";
        try (PreparedStatement statement = connection.prepareStatement(insert)) {
            for (Object[] values : tableRows(table, columns)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        }
        return read(connection, table);
    }

    private static List<Object[]> tableRows(String table, Map<String, Integer> columns) {
        String[] target = entityOf(table).split("\\.");
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject header : ORM.Store.query(target[0], null, "id", -1)) {
            List<DynamicObject> sources = new ArrayList<>();
            if (target.length > 1) {
                sources.addAll(header.getDynamicObjectCollection(target[1]));
            } else {
                sources.add(header);
            }
            for (DynamicObject source : sources) {
                if (!table.endsWith("_L")) {
                    rows.add(values(table, columns, header, source, null));
                    continue;
                }
                for (String locale : locales(table, columns, header, source)) {
                    rows.add(values(table, columns, header, source, locale));
                }
            }
        }
        return rows;
    }

    private static Set<String> locales(String table, Map<String, Integer> columns, DynamicObject header, DynamicObject row) {
        Set<String> locales = new LinkedHashSet<>();
        for (String column : columns.keySet()) {
            Object value = row.get(field(table, column, header, row));
            if (value instanceof ILocaleString) {
                ((ILocaleString) value).forEach((locale, text) -> locales.add(locale));
            }
        }
        if (locales.isEmpty()) {
            locales.add(RequestContext.get().getLang().toString());
        }
        return locales;
    }

    private static Object[] values(String table, Map<String, Integer> columns, DynamicObject header, DynamicObject row,
            String locale) {
        Object[] values = new Object[columns.size()];
        int i = 0;
        for (Map.Entry<String, Integer> column : columns.entrySet()) {
            Object value;
            String field = field(table, column.getKey(), header, row);
            if (locale != null && "FLOCALEID".equals(column.getKey())) {
                value = locale;
            } else if (locale != null && "FPKID".equals(column.getKey())) {
                value = TEXT_KEYS.computeIfAbsent(table + "/" + row.getPkValue() + "/" + locale, key -> ORM.Store.nextId());
            } else if (header != row && "FID".equals(column.getKey()) && MAP.getProperty(table + ".FID") == null) {
                value = header.getPkValue();
            } else {
                value = "id".equals(field) ? row.getPkValue() : row.getValues().get(field);
                if (locale != null && value instanceof ILocaleString) {
                    value = ((ILocaleString) value).get(locale);
                }
            }
            values[i++] = toColumn(value, column.getValue());
        }
        return values;
    }

    /** The field of a column: the mapped one, else by the rule. */
    private static String field(String table, String column, DynamicObject header, DynamicObject row) {
        String mapped = MAP.getProperty(table + "." + column);
        if (mapped != null) {
            return mapped.trim().toLowerCase(Locale.ROOT);
        }
        if (header != row && "FENTRYID".equals(column)) {
            return "id";
        }
        String name = column.substring(1).toLowerCase(Locale.ROOT);
        if ("id".equals(name) || row.containsProperty(name) || row.getDataEntityType().getProperty(name) != null
                || !name.endsWith("id") || name.length() <= 3) {
            return name;
        }
        return name.substring(0, name.length() - 2);
    }

    private static Object toColumn(Object value, int sqlType) {
        if (value instanceof DynamicObjectCollection) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null || "".equals(value) && sqlType != Types.VARCHAR && sqlType != Types.CHAR) {
            return null;
        }
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return DynamicObject.toLong(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
                return DynamicObject.toBigDecimal(value);
            case Types.BOOLEAN:
                return DynamicObject.toBoolean(value);
            case Types.DATE:
            case Types.TIMESTAMP:
                return new Timestamp(DynamicObject.toDate(value).getTime());
            default:
                if (value instanceof Boolean) {
                    return (Boolean) value ? "1" : "0";
                }
                return value instanceof Date ? new Timestamp(((Date) value).getTime()).toString() : value.toString();
        }
    }

    /** Writes to the store what the SQL changed in the table since it was filled. */
    static void writeBack(Connection connection, String table, Map<Object, Map<String, Object>> before) throws SQLException {
        Map<Object, Map<String, Object>> after = read(connection, table);
        String[] target = entityOf(table).split("\\.");
        String keyColumn = keyColumn(table, target.length > 1);
        Map<Long, DynamicObject> headers = new LinkedHashMap<>();
        for (Map.Entry<Object, Map<String, Object>> row : after.entrySet()) {
            Map<String, Object> old = before.get(row.getKey());
            if (old != null && old.equals(row.getValue())) {
                continue;
            }
            long headerId = DynamicObject.toLong(row.getValue().get(target.length > 1 ? "FID" : keyColumn));
            DynamicObject header = headers.computeIfAbsent(headerId, id -> load(target[0], id));
            DynamicObject dy = header;
            if (target.length > 1) {
                dy = find(header.getDynamicObjectCollection(target[1]), row.getKey());
                if (dy == null) {
                    dy = header.getDynamicObjectCollection(target[1]).addNew();
                }
            }
            Object locale = row.getValue().get("FLOCALEID");
            for (Map.Entry<String, Object> cell : row.getValue().entrySet()) {
                Object value = cell.getValue();
                if (old == null ? value != null : !java.util.Objects.equals(old.get(cell.getKey()), value)) {
                    if (!table.endsWith("_L")) {
                        set(dy, field(table, cell.getKey(), header, dy), value);
                    } else if ("FPKID".equals(cell.getKey())) {
                        TEXT_KEYS.put(table + "/" + headerId + "/" + locale, DynamicObject.toLong(value));
                    } else if (!"FID".equals(cell.getKey()) && !"FLOCALEID".equals(cell.getKey())) {
                        String field = field(table, cell.getKey(), header, dy);
                        Object text = dy.getValues().get(field);
                        LocaleString texts = new LocaleString();
                        if (text instanceof ILocaleString) {
                            texts.putAll((ILocaleString) text);
                        } else if (text != null) {
                            texts.setLocaleValue(text.toString());
                        }
                        texts.put(String.valueOf(locale), value == null ? null : value.toString());
                        dy.set(field, texts);
                    }
                }
            }
        }
        for (Map.Entry<Object, Map<String, Object>> row : before.entrySet()) {
            if (after.containsKey(row.getKey()) || table.endsWith("_L")) {
                continue;
            }
            if (target.length == 1) {
                ORM.Store.delete(target[0], row.getKey());
                continue;
            }
            long headerId = DynamicObject.toLong(row.getValue().get("FID"));
            DynamicObject header = headers.computeIfAbsent(headerId, id -> load(target[0], id));
            header.getDynamicObjectCollection(target[1]).remove(find(header.getDynamicObjectCollection(target[1]), row.getKey()));
        }
        headers.values().forEach(header -> ORM.Store.save(target[0], header));
    }

    private static DynamicObject load(String entityName, long id) {
        DynamicObject row = ORM.Store.load(entityName, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            row.set("id", id);
        }
        return row;
    }

    private static DynamicObject find(Collection<DynamicObject> rows, Object id) {
        return rows.stream().filter(row -> DynamicObject.toLong(row.getPkValue()) == DynamicObject.toLong(id)).findFirst()
            .orElse(null);
    }

    /** Sets a value read from the table, in the kind of value that the field already holds. */
    private static void set(DynamicObject dy, String field, Object value) {
        Object old = dy.getValues().get(field);
        if (value instanceof Timestamp) {
            value = new Date(((Timestamp) value).getTime());
        } else if (value instanceof Integer) {
            value = ((Integer) value).longValue();
        }
        if (old instanceof String && value != null) {
            value = value.toString();
        } else if (old instanceof Boolean) {
            value = DynamicObject.toBoolean(value);
        } else if (old instanceof Number && value != null && !(value instanceof Number)) {
            value = DynamicObject.toLong(value);
        }
        dy.set(field, value);
    }

    private static String keyColumn(String table, boolean entry) {
        for (String key : MAP.stringPropertyNames()) {
            if (key.toUpperCase(Locale.ROOT).startsWith(table + ".") && "id".equalsIgnoreCase(MAP.getProperty(key).trim())) {
                return key.substring(table.length() + 1).toUpperCase(Locale.ROOT);
            }
        }
        return entry ? "FENTRYID" : "FID";
    }

    /** The table's rows by key column, each as column -> value. */
    private static Map<Object, Map<String, Object>> read(Connection connection, String table) throws SQLException {
        String[] target = entityOf(table).split("\\.");
        String keyColumn = keyColumn(table, target.length > 1);
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        if (!columns(connection, table).containsKey(keyColumn)) {
            return rows;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String column : columns(connection, table).keySet()) {
                    row.put(column, resultSet.getObject(column));
                }
                // a text row is known by its row and locale
                rows.put(table.endsWith("_L") ? row.get(keyColumn) + "/" + row.get("FLOCALEID")
                    : DynamicObject.toLong(row.get(keyColumn)), row);
            }
        }
        return rows;
    }

    private static Map<String, Integer> columns(Connection connection, String table) throws SQLException {
        Map<String, Integer> columns = COLUMNS.get(table);
        if (columns == null) {
            columns = new LinkedHashMap<>();
            try (ResultSet resultSet = connection.getMetaData().getColumns(null, null, table, null)) {
                while (resultSet.next()) {
                    columns.put(resultSet.getString("COLUMN_NAME").toUpperCase(Locale.ROOT), resultSet.getInt("DATA_TYPE"));
                }
            }
            COLUMNS.put(table, columns);
        }
        return columns;
    }
}
