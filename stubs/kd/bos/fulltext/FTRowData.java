// Stand-in for the host platform: one row found by a full-text search.
package kd.bos.fulltext;

import java.util.Locale;
import java.util.Map;

public class FTRowData {
    private final Map<String, Object> values;

    FTRowData(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase(Locale.ROOT));
    }
}
