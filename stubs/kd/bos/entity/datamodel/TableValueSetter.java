// Stand-in for the host platform: rows of values for an entry, by field, to fill a model with.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public Object[] getRow(int index) {
        return rows.get(index);
    }

    public int getCount() {
        return rows.size();
    }
}
