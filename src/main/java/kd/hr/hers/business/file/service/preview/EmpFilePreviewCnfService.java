/*
 * Reads the enabled preview configuration rows of the hers_filepreviewcnf entity and keeps them in
 * the hers application cache under the same key. Each row becomes a map holding its panel, page
 * and pagetype strings, with rows ordered by number. updateFilePreviewCnf always reloads from the
 * database and overwrites the cache entry, while getFilePreviewCnf serves the cached list and
 * reloads only on a miss.
 */
package kd.hr.hers.business.file.service.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

public class EmpFilePreviewCnfService {
    public static void updateFilePreviewCnf() {
        List<Map<String, String>> mainPageCnfList = getFilePreviewCnfFromDB();
        HRAppCache.get("hers").put("hers_filepreviewcnf", mainPageCnfList);
    }

    public static List<Map<String, String>> getFilePreviewCnf() {
        List<Map<String, String>> mainPageCnfList = HRAppCache.get("hers").get("hers_filepreviewcnf", List.class);
        // An empty list counts as a miss, so when no row is enabled every call queries the
        // database again.
        if (mainPageCnfList == null || mainPageCnfList.size() == 0) {
            mainPageCnfList = getFilePreviewCnfFromDB();
        }

        // This runs on cache hits too, storing the same list back.
        HRAppCache.get("hers").put("hers_filepreviewcnf", mainPageCnfList);
        return mainPageCnfList;
    }

    private static List<Map<String, String>> getFilePreviewCnfFromDB() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_filepreviewcnf");

        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject[] dys = serviceHelper.query("panel,page,pagetype", new QFilter[]{filter}, "number asc");
        List<Map<String, String>> mainPageCnfList = new ArrayList<>(dys.length);
        for (int i = 0, length = dys.length; i < length; i++) {
            String panel = dys[i].getString("panel");
            String page = dys[i].getString("page");
            String pagetype = dys[i].getString("pagetype");

            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("panel", panel);
            valueMap.put("page", page);
            valueMap.put("pagetype", pagetype);
            mainPageCnfList.add(valueMap);
        }

        return mainPageCnfList;
    }
}
