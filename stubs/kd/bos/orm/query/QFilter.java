// Stand-in for the host platform: a filter "property op value" with and()/or() chains, evaluated in memory, left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.ORM;

/**
 * Filters are tested in memory against stored rows instead of being turned into SQL, and and/or
 * links combine strictly left to right with no precedence, so a.and(b).or(c) means ((a and b) or
 * c).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether a stored row passes this filter and its chain. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            found.add(Long.valueOf(property));
        } else {
            ORM.Store.collect(row, property, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        // On a path with several values, such as an entry field, a positive test passes if any
        // value matches and a negative one only if none breaks it.
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object actual : found) {
            boolean match = compareOne(actual);
            if (negative && !match) {
                return false;
            }
            if (!negative && match) {
                return true;
            }
        }
        return negative;
    }

    private boolean compareOne(Object actual) {
        switch (cp) {
            case "=":
            case "==":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            case "like":
            case "ftlike":
                return actual != null && like(plain(actual).toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(plain(actual).toString(), String.valueOf(value));
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object candidate : asList(value)) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            for (String part : ((String) value).split(",")) {
                list.add(part.trim());
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static boolean blank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        if (value instanceof Boolean) {
            return !(Boolean) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text) || "false".equals(text);
    }

    /** Equality across the forms a value takes: ids, numbers as text, "1"/"0" and booleans. */
    public static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            return na != null && nb != null && na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order across numbers, dates and text; null sorts first. */
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " AND (" : " OR (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
