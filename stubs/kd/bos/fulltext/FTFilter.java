// Stand-in for the host platform: a condition of a full-text search on one field.
package kd.bos.fulltext;

import java.util.Locale;
import java.util.Map;

public class FTFilter {
    private final String field;
    private final FTCompare compare;
    private final FTValue value;

    public FTFilter(String field, FTCompare compare, FTValue value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    boolean test(Map<String, Object> row) {
        return compare == FTCompare.MATCH && value.matches(row.get(field.toLowerCase(Locale.ROOT)));
    }
}
