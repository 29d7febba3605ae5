// Stand-in for the host platform: one row of a DataSet, read by field name (any case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase(Locale.ROOT));
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : (int) DynamicObject.toLong(value);
    }

    public Double getDouble(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value).doubleValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toBigDecimal(value);
    }

    public Date getDate(String field) {
        return DynamicObject.toDate(get(field));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
