// Stand-in for the host platform: raw SQL on one in-memory H2 database for every route, tables from platform/schema.sql.
package kd.hr.hbp.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {
    private static final String URL = "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "platform/schema.sql";
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(URL, "sa", "");
            try (InputStream in = HRDBUtil.class.getClassLoader().getResourceAsStream(SCHEMA)) {
                if (in != null) {
                    RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                throw new SQLException(SCHEMA, e);
            }
        }
        return connection;
    }

    /** Fills the tables that stand for an entity from the store; gives the written ones as they were filled. */
    private static Map<String, Map<Object, Map<String, Object>>> fill(String sql) throws SQLException {
        Map<String, Map<Object, Map<String, Object>>> filled = new LinkedHashMap<>();
        Set<String> written = StoreTables.written(sql);
        for (String table : StoreTables.named(sql)) {
            Map<Object, Map<String, Object>> rows = StoreTables.fill(connection(), table);
            if (written.contains(table)) {
                filled.put(table, rows);
            }
        }
        return filled;
    }

    private static void writeBack(Map<String, Map<Object, Map<String, Object>>> filled) throws SQLException {
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : filled.entrySet()) {
            StoreTables.writeBack(connection(), table.getKey(), table.getValue());
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof java.util.Date && !(param instanceof java.sql.Timestamp)) {
                    param = new java.sql.Timestamp(((java.util.Date) param).getTime());
                }
                statement.setObject(i + 1, param);
            }
        }
        return statement;
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            // Before the query runs, the rows of each table the SQL names are copied from the
            // in-memory store into H2, so the SQL sees what the ORM saved. Nothing is copied back
            // afterwards, unlike the platform, where SQL and the ORM share one database.
            fill(sql);
            try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /**
     * In this stub the algoKey is ignored, and every row is read into memory at once, keyed by its
     * lower-cased column label. The platform's DataSet reads rows only as it is iterated.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, resultSet -> {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            Map<String, Map<Object, Map<String, Object>>> filled = fill(sql);
            boolean result = statement.execute();
            // After the statement runs, the tables it writes are copied back into the store, so
            // later ORM reads see the change. On the platform, the SQL acts on the shared tables
            // directly.
            writeBack(filled);
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            Map<String, Map<Object, Map<String, Object>>> filled = fill(sql);
            int count = statement.executeUpdate();
            writeBack(filled);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            Map<String, Map<Object, Map<String, Object>>> filled = fill(sql);
            int[] counts = statement.executeBatch();
            writeBack(filled);
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }
}
