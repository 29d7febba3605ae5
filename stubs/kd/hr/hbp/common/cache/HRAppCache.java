// Stand-in for the host platform: an application's cache, a map of values by key.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {
    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static HRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new HRAppCache());
    }

    /** The value kept under the key, or null. */
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    /** Keeps the value under the key; null removes it. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
