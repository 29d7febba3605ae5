/*
 * Caches the enabled key and value rows of an entity as one map stored in the hers application
 * cache under cacheKey. getValue loads that map from the database when it is missing or empty and
 * otherwise queries only a missing key; the other methods replace or edit the stored map.
 * Instances hold no data themselves, so any instance with the same cacheKey sees the same map.
 */
package kd.hr.hers.business.cache.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hers.business.cache.IERSCache;

/**
 * <p>Title: 缓存实现类</p>
 */
public class HERSCacheImpl implements IERSCache {
    protected String cacheKey;
    protected String entityName;

    public HERSCacheImpl(String cacheKey) {
        this.cacheKey = cacheKey;
        this.entityName = cacheKey;
    }

    public HERSCacheImpl(String cacheKey, String entityName) {
        this.cacheKey = cacheKey;
        this.entityName = entityName;
    }

    @Override
    public void initCache() {
        Map<String, String> map = this.getCacheFromDB(null);
        HRAppCache.get("hers").put(this.cacheKey, map);
    }

    @Override
    public String getValue(String key) {

        Map<String, String> cacheMap = HRAppCache.get("hers").get(this.cacheKey, Map.class);
        // An empty map, as left by cleanCacheAll, counts as unloaded and triggers a full reload.
        if (cacheMap == null || cacheMap.size() == 0) {
            cacheMap = getCacheFromDB(null);
            updateCache(cacheMap);
        } else if (!cacheMap.containsKey(key)) {
            // On a key miss only that key is queried, and a non-empty result replaces the whole
            // stored map, so finding key x leaves the cache holding only x.
            QFilter filter = new QFilter("key", "=", key);
            cacheMap = getCacheFromDB(filter);
            updateCache(cacheMap);
        }

        // A key absent from the database yields an empty string, not null.
        return cacheMap.containsKey(key) ? cacheMap.get(key) : "";
    }

    private void updateCache(Map<String, String> cacheMap) {
        if (cacheMap != null && cacheMap.size() > 0) {
            HRAppCache.get("hers").put(cacheKey, cacheMap);
        }
    }

    private Map<String, String> getCacheFromDB(QFilter filter) {
        String selectFields = "key, value";
        Map<String, String> map = new HashMap<>(32);

        // 加入查询条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (filter != null) {
            filter.and(enableFilter);
        }
        QFilter[] filters = new QFilter[]{filter != null ? filter : enableFilter};

        // Rows come ordered by number, and a later row with the same key overwrites an earlier one
        // in the map.
        DynamicObjectCollection cacheColl = QueryServiceHelper.query(this.entityName, selectFields, filters, "number");
        int size = cacheColl.size();
        for (int i = 0; i < size; i++) {
            DynamicObject cacheDy = cacheColl.get(i);
            String key = cacheDy.getString("key");
            String value = cacheDy.getString("value");
            map.put(key, value);
        }
        return map;
    }

    @Override
    public void cleanCache(String key) {
        Map<String, String> cacheMap = HRAppCache.get("hers").get(cacheKey, Map.class);
        if (cacheMap != null) {
            if (cacheMap.containsKey(key)) {
                cacheMap.remove(key);
                HRAppCache.get("hers").put(this.cacheKey, cacheMap);
            }
        }
    }

    @Override
    public void cleanCacheAll() {
        // Stores an empty map rather than removing the entry, which getValue treats as unloaded.
        HRAppCache.get("hers").put(this.cacheKey, new HashMap<String, String>());
    }

    @Override
    public void updateCache(String key, String value) {
        Map<String, String> cacheMap = HRAppCache.get("hers").get(cacheKey, Map.class);
        // With nothing cached, the map starts from this single entry, and getValue then fetches
        // other keys one at a time.
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        cacheMap.put(key, value);
        HRAppCache.get("hers").put(this.cacheKey, cacheMap);
    }

    @Override
    public void refreshCache() {
        // initCache writes the loaded map even when the query finds no rows.
        this.cleanCacheAll();
        this.initCache();
    }
}
