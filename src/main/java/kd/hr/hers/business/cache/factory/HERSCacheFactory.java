/*
 * Each call returns a new HERSCacheImpl whose entity name equals the cache key; instances share
 * data only through the application cache.
 */
package kd.hr.hers.business.cache.factory;

import kd.hr.hers.business.cache.IERSCache;
import kd.hr.hers.business.cache.impl.HERSCacheImpl;

public class HERSCacheFactory {
    private HERSCacheFactory() {
    }

    public static IERSCache getInstance(String cacheKey) {
        return new HERSCacheImpl(cacheKey);
    }
}
