// Stand-in for the host platform: a cache over the key/value rows of a settings entity.
package kd.hr.hbp.business.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The value of a key is the field "value" of the entity's row whose field "key" equals it (rows whose
 * "enable" is "0" do not count). For hpbs_eventstrategy: key = the event strategy, value = the
 * entity names of the strategy joined by ",". A key with no row gives "".
 */
public class HBPCacheFactory {
    private static final Map<String, HBPCacheFactory> CACHES = new ConcurrentHashMap<>();
    private final String entityName;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private HBPCacheFactory(String entityName) {
        this.entityName = entityName;
    }

    public static HBPCacheFactory getInstance(String appName, String entityName) {
        return CACHES.computeIfAbsent(appName + "/" + entityName, k -> new HBPCacheFactory(entityName));
    }

    public String getValue(String key) {
        return values.computeIfAbsent(key, this::load);
    }

    public void cleanCache(String key) {
        values.remove(key);
    }

    private String load(String key) {
        for (DynamicObject row : ORM.Store.query(entityName, new QFilter[] {new QFilter("key", "=", key)}, "id", -1)) {
            if (!row.containsProperty("enable") || row.getBoolean("enable")) {
                return row.getString("value");
            }
        }
        return "";
    }
}
