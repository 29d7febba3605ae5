// Stand-in for the host platform: a group-by over DataSet rows with sum, max, min and avg.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] keys) {
        this.rows = rows;
        this.keys = keys;
    }

    private GroupbyDataSet add(String function, String field) {
        aggregates.add(new String[] {function, field.toLowerCase(Locale.ROOT)});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field);
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(row.get(field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Row> result = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) {
                values.put(keys[i].toLowerCase(Locale.ROOT), group.getKey().get(i));
            }
            for (String[] aggregate : aggregates) {
                values.put(aggregate[1], aggregate(aggregate[0], aggregate[1], group.getValue()));
            }
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    private static Object aggregate(String function, String field, List<Row> group) {
        Object best = null;
        BigDecimal total = BigDecimal.ZERO;
        int counted = 0;
        for (Row row : group) {
            Object value = row.get(field);
            if (value == null) {
                continue;
            }
            counted++;
            if ("sum".equals(function) || "avg".equals(function)) {
                total = total.add(DynamicObject.toBigDecimal(value));
            } else if (best == null || ("max".equals(function) ? QFilter.compare(value, best) > 0 : QFilter.compare(value, best) < 0)) {
                best = value;
            }
        }
        if ("sum".equals(function)) {
            return total;
        }
        if ("avg".equals(function)) {
            return counted == 0 ? null : total.divide(BigDecimal.valueOf(counted), 10, RoundingMode.HALF_UP);
        }
        return best;
    }
}
