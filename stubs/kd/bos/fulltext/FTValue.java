// Stand-in for the host platform: a value to search for.
package kd.bos.fulltext;

import kd.bos.orm.query.QFilter;

public class FTValue {
    private final Object value;

    private FTValue(Object value) {
        this.value = value;
    }

    public static FTValue normal(FTDataType type, Object value) {
        return new FTValue(value);
    }

    /** The value matches an equal one (a LONG value matches the same number, whatever its form). */
    boolean matches(Object actual) {
        return actual != null && value != null && QFilter.same(actual, value);
    }
}
