/*
 * Declares a string key-value cache with lookup, per-key and full clearing, update, refresh and
 * loading.
 */
package kd.hr.hers.business.cache;

/**
 * <p>Title: 缓存接口</p>
 */
public interface IERSCache {
    String getValue(String key);

    void cleanCache(String key);

    void cleanCacheAll();

    void updateCache(String key, String value);

    void refreshCache();

    void initCache();
}
