/*
 * Keeps a panel-to-page lookup in the "hers" application cache under one key, filled from the
 * enabled rows of hers_empfilepageset. A lookup reads the cached map and rebuilds it from the
 * database when the map or the requested panel is missing. The clean and update methods edit the
 * cached map and write it back, so a removed or never-loaded panel is fetched again on its next
 * lookup.
 */
package kd.hr.hers.business.file.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

public class ERFileMainPageCnfFactory {

    /**
     * Same text as the entity name queried in initPageCache; every method reads and writes the one
     * cached map stored under this key.
     */
    private static String cacheKey = "hers_empfilepageset";

    /**
     * Returns "" for a panel with no entry. An absent cached map, or one without this panel, makes
     * this reload all enabled rows first.
     */
    public static String getPageByPanel(String panel) {
        Map<String, String> pageCacheMap = (Map<String, String>) HRAppCache.get("hers").get(cacheKey, Map.class);
        if (pageCacheMap == null || !pageCacheMap.containsKey(panel)) {
            pageCacheMap = initPageCache();
        }
        // If the panel is still absent after a reload because it has no enabled row, the empty
        // string is returned. Such a panel never enters the map, so each later lookup of it
        // queries the database again.
        String page = pageCacheMap.containsKey(panel) ? pageCacheMap.get(panel) : "";
        return page;
    }


    /**
     * Rebuilds the whole map from enabled rows ordered by number and replaces the cached copy,
     * which drops entries added by updatePageCacheByPanel. When two rows share a panel, the one
     * later in number order wins because put overwrites.
     */
    public static Map<String, String> initPageCache() {
        String selectFields = "panel, page";
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[]{ enableFilter };
        DynamicObjectCollection orgEmpFilePageSetColl = QueryServiceHelper.query("hers_empfilepageset", selectFields, filters, "number");
        // The capacity equals the row count and the load factor is 1.0, so the map holds every row
        // without resizing.
        Map<String, String> map = new HashMap<>(orgEmpFilePageSetColl.size(), 1.0f);
        for (int i = 0, size = orgEmpFilePageSetColl.size(); i < size; i++) {
            DynamicObject orgEmpFilePageSetDy = (DynamicObject) orgEmpFilePageSetColl.get(i);
            String panel = orgEmpFilePageSetDy.getString("panel");
            String page = orgEmpFilePageSetDy.getString("page");
            map.put(panel, page);
        }
        HRAppCache.get("hers").put(cacheKey, map);
        return map;
    }

    /**
     * A later lookup of this panel reloads the map.
     */
    public static void cleanPageCacheByPanel(String panel) {
        Map<String, String> pageCacheMap = (Map<String, String>) HRAppCache.get("hers").get(cacheKey, Map.class);
        if (pageCacheMap != null && pageCacheMap.containsKey(panel)) {
            pageCacheMap.remove(panel);
            HRAppCache.get("hers").put(cacheKey, pageCacheMap);
        }
    }

    public static void cleanPageCacheAll() {
        // Stores an empty map instead of removing the key, so the next lookup of any panel finds
        // it missing and reloads.
        HRAppCache.get("hers").put(cacheKey, new HashMap());
    }
    
    /**
     * With nothing cached this stores a map holding only this entry; a lookup of another panel
     * then reloads the map.
     */
    public static void updatePageCacheByPanel(String panel, String page) {
        Map<String, String> pageCacheMap = (Map<String, String>) HRAppCache.get("hers").get(cacheKey, Map.class);
        if (pageCacheMap == null) {
            pageCacheMap = new HashMap<String, String>();
        }
        pageCacheMap.put(panel, page);
        HRAppCache.get("hers").put(cacheKey, pageCacheMap);
    }

}
