// Stand-in for the host platform: bar codes made of a prefix, the day and a running number.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NumberGenerater {
    private static final NumberGenerater INSTANCE = new NumberGenerater();
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    /** E.g. "LEA202403150001": prefix, yyyyMMdd, then a number that runs per prefix and day. */
    public String generaterNextNumber(Date date, String prefix) {
        String head = prefix + new SimpleDateFormat("yyyyMMdd").format(date);
        long next = counters.computeIfAbsent(head, k -> new AtomicLong()).incrementAndGet();
        return head + String.format("%04d", next);
    }
}
