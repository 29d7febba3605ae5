// Stand-in for the host platform: bill numbers from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** The entity's next number, e.g. EMPFILECHANGEBILL000001, skipping any billno already stored. */
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        String key = entityName.toLowerCase(Locale.ROOT);
        String prefix = key.substring(key.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        AtomicLong counter = COUNTERS.computeIfAbsent(key, k -> new AtomicLong());
        String number;
        do {
            number = String.format("%s%06d", prefix, counter.incrementAndGet());
        } while (!ORM.Store.query(key, new QFilter[] {new QFilter("billno", "=", number)}, null, 1).isEmpty());
        return number;
    }
}
