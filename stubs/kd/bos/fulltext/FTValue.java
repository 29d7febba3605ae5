// Stand-in for the host platform: a value to search for, with its type.
package kd.bos.fulltext;

import kd.bos.orm.query.QFilter;

public class FTValue {
    private final FTDataType type; // the kind of value; only LONG is searched for
    private final Object value;

    private FTValue(FTDataType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static FTValue normal(FTDataType type, Object value) {
        return new FTValue(type, value);
    }

    /** The value matches an equal one (a LONG value matches the same number, whatever its form). */
    boolean matches(Object actual) {
        return actual != null && value != null && QFilter.same(actual, value);
    }
}
