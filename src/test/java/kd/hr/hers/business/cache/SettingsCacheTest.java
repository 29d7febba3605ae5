/*
 * Checks that settings readers cache what they load. Each test stores setting rows, reads them,
 * then changes a stored row with change() behind the cache's back. It expects the old value until
 * the matching clean call. setUp empties the four entries of the "hers" app cache, so no test sees
 * values cached by another.
 */
package kd.hr.hers.business.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hers.business.cache.factory.HERSCacheFactory;
import kd.hr.hers.business.file.factory.ERFileMainPageCnfFactory;
import kd.hr.hers.business.file.service.person.ERFileMobCnfService;
import kd.hr.hers.business.file.service.preview.EmpFilePreviewCnfService;
import kd.hr.hers.testutil.Rows;

class SettingsCacheTest {
    private static final String KV = "hers_testkvcnf";

    @BeforeEach
    void setUp() {
        Rows.reset();
        for (String key : new String[] {KV, "hers_empfilepageset", "hers_filepreviewcnf", "hers_erfilemobcnf"}) {
            HRAppCache.get("hers").put(key, null);
        }
    }

    /**
     * Edits the stored row directly and leaves any cached copy untouched; it assumes a row with
     * field equal to from exists.
     */
    private static void change(String entity, String field, Object from, Object to) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.queryOne(new QFilter[] {new QFilter(field, "=", from)});
        row.set(field, to);
        helper.updateOne(row);
    }

    @Test
    void keyValueSettingsAreCachedUntilCleaned() {
        Rows.put(KV, "number", "1", "key", "a", "value", "A1", "enable", "1");
        Rows.put(KV, "number", "2", "key", "b", "value", "B1", "enable", "0");
        IERSCache cache = HERSCacheFactory.getInstance(KV);
        assertEquals("A1", cache.getValue("a"));
        // The disabled key b yields an empty string rather than null.
        assertEquals("", cache.getValue("b"));
        change(KV, "value", "A1", "A2");
        // A fresh getInstance still sees A1, so the cached value outlives the one cache object.
        assertEquals("A1", HERSCacheFactory.getInstance(KV).getValue("a"));
        cache.cleanCache("a");
        assertEquals("A2", cache.getValue("a"));
    }

    @Test
    void pageOfAPanelIsReloadedAfterItsEntryIsCleaned() {
        Rows.put("hers_empfilepageset", "number", "1", "panel", "p1", "page", "page1", "enable", "1");
        Rows.put("hers_empfilepageset", "number", "2", "panel", "p2", "page", "page2", "enable", "1");
        assertEquals("page1", ERFileMainPageCnfFactory.getPageByPanel("p1"));
        change("hers_empfilepageset", "page", "page1", "page1b");
        assertEquals("page1", ERFileMainPageCnfFactory.getPageByPanel("p1"));
        ERFileMainPageCnfFactory.cleanPageCacheByPanel("p1");
        assertEquals("page1b", ERFileMainPageCnfFactory.getPageByPanel("p1"));
        // An unknown panel gives an empty string.
        assertEquals("", ERFileMainPageCnfFactory.getPageByPanel("p3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewAndMobileSettingsOfTheFile() {
        // Rows are put out of order with p3 disabled, and the expected list is p1 then p2 without
        // p3.
        Rows.put("hers_filepreviewcnf", "number", "2", "panel", "p2", "page", "g2", "pagetype", "1", "enable", "1");
        Rows.put("hers_filepreviewcnf", "number", "1", "panel", "p1", "page", "g1", "pagetype", "0", "enable", "1");
        Rows.put("hers_filepreviewcnf", "number", "3", "panel", "p3", "page", "g3", "pagetype", "0", "enable", "0");
        assertEquals("[p1, p2]", EmpFilePreviewCnfService.getFilePreviewCnf().stream().map(m -> m.get("panel")).toList().toString());

        HRBaseServiceHelper cnf = new HRBaseServiceHelper("hers_erfilemobcnf");
        DynamicObject mob = cnf.generateEmptyDynamicObject();
        // Builds one config with two entries, each pointing at a new hers_completeitem row and
        // marked editable.
        for (String identity : new String[] {"hers_baseinfo", "hers_educationexp"}) {
            DynamicObject entry = cnf.generateEmptyEntryDynamicObject("entryentity");
            entry.set("entitykey", Rows.put("hers_completeitem", "entityidentity", identity));
            entry.set("isentityedit", "1");
            mob.getDynamicObjectCollection("entryentity").add(entry);
        }
        cnf.saveOne(mob);
        // Runs after saveOne, so each entry already has the id that its field row refers to
        // through entitycnfid.
        for (DynamicObject entry : mob.getDynamicObjectCollection("entryentity")) {
            Rows.put("hers_filemobfieldbase", "entitycnfid", entry.getLong("id"), "fieldkey", "f." + entry.getLong("id"),
                "fieldorder", 3, "isfieldshow", "1");
        }
        List<Map<String, Object>> entities = new ERFileMobCnfService().getFileMobCnf(mob.getLong("id"));
        // The stored "1" comes back as Boolean.TRUE.
        assertEquals(Boolean.TRUE, entities.get(1).get("isentityedit"));
        long first = mob.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        // The comparison uses equals, so map order is irrelevant but value types matter:
        // fieldorder must be Integer 3 and the flags Boolean, with unset flags false.
        assertEquals(List.of(Map.of("fieldkey", "f." + first, "fieldorder", 3, "isfieldshow", true, "isfieldedit", false,
            "isfieldinput", false, "isfieldcheck", false)), entities.get(0).get("fieldinfo"));
        assertEquals(null, ((List<Map<String, Object>>) entities.get(1).get("fieldinfo")).get(0).get("fieldorder"));
        // An id with no config is expected to return an empty list.
        assertTrue(new ERFileMobCnfService().getFileMobCnf(987654321L).isEmpty());
    }
}
