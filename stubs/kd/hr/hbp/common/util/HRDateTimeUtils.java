// Stand-in for the host platform: date arithmetic, formatting, parsing and day comparison.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd". */
    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    /** The day part as "yyyy-MM-dd", for messages. */
    public static String getTrancateDateFromDate(Date date) {
        return date == null ? "" : format(date, DAY);
    }

    /** The day part as "yyyy-MM-dd", without the time. */
    public static String getDateStrWithoutMin(Date date) {
        return getTrancateDateFromDate(date);
    }

    /** "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when the text is longer; empty text gives null. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim().replace('T', ' ');
        return parseDate(value, value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : DAY);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /** Midnight of the same day. */
    public static Date truncateDate(Date date) {
        return date == null ? null : Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    public static Date getNextDay(Date date) {
        return addDay(date, 1);
    }

    public static Date getBeforeDay(Date date) {
        return addDay(date, -1);
    }

    /** 2999-12-31, the open end of a version. */
    public static Date getSysMaxDate() {
        return HRBaseUtils.getMaxEndDate();
    }

    /** True when the day of {@code date} is the same day as or after the day of {@code base}. */
    public static boolean dayAfter(Date date, Date base) {
        return !day(date).isBefore(day(base));
    }

    /** True when the day of {@code date} is strictly before the day of {@code base}. */
    public static boolean dayBefore(Date date, Date base) {
        return day(date).isBefore(day(base));
    }

    public static int getYear(Date date) {
        return day(date).getYear();
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        return day(date).getMonthValue();
    }

    /** Day of the month, 1 to 31. */
    public static int getDay(Date date) {
        return day(date).getDayOfMonth();
    }

    /** Days from the start day to the end day, both counted; 0 when a date is missing. */
    public static long getDurationToDatabase(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return ChronoUnit.DAYS.between(day(start), day(end)) + 1;
    }

    private static LocalDate day(Date date) {
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
