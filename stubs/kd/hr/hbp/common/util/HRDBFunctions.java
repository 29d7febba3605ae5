// Stand-in for the host platform: SQL functions H2 lacks, bound by CREATE ALIAS in platform/schema.sql.
package kd.hr.hbp.common.util;

import java.sql.Timestamp;

public final class HRDBFunctions {
    /** DATEDIFF(start, end): the seconds from start to end. */
    public static Long dateDiff(Timestamp start, Timestamp end) {
        return start == null || end == null ? null : (end.getTime() - start.getTime()) / 1000L;
    }

    /** ADD_DAYS(date, days). */
    public static Timestamp addDays(Timestamp date, int days) {
        return date == null ? null : Timestamp.valueOf(date.toLocalDateTime().plusDays(days));
    }

    /** CHARINDEX(find, text): the 1-based position of find in text, 0 when absent. */
    public static Integer charIndex(String find, String text) {
        return find == null || text == null ? null : text.indexOf(find) + 1;
    }
}
