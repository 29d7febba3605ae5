/*
 * Tests reading and saving the completeness plan, its items and fields, and the integrity
 * configuration the service builds from them. The tests rely on preset plan 1010 with its items
 * and fields being present after Rows.reset(), since they never put these rows themselves. Before
 * and after each test, the store is reset and the service's configuration for plan 1010 is
 * rebuilt, so a changed field weight does not reach the next test. Plan headers are saved through
 * QueryComplanData, and entries are changed through the ORM or through the item helpers.
 */
package kd.hr.hers.business.file.dataservice.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.file.service.person.ERFileIntegrityService;
import kd.hr.hers.testutil.Rows;

/** The completeness plan settings, read and written (the plan items through raw SQL on the plan's entries). */
class CompletePlanDataTest {
    private final ERFileIntegrityService service = ERFileIntegrityFactory.getERFileIntegrityService();

    /**
     * Runs both before and after each test.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        Rows.reset();
        service.updateIntegrityCache(1010L);
    }

    @Test
    void presetPlanItemsAndFieldsAreRead() {
        assertEquals("2", QueryComplanData.queryComplanData(1010L).getString("radiogroupstatus"));
        assertNull(QueryComplanData.queryComplanData(1L));
        List<Map<String, Object>> items = QueryCompleteItemData.queryCompleteItem(1010L);
        // The three preset item weights, 60, 20 and 20, add up to 100.
        assertEquals(Map.of(1010L, 60, 6002L, 20, 6003L, 20), items.stream().collect(Collectors.toMap(
                i -> (Long) i.get("completeitem"), i -> ((BigDecimal) i.get("custompercent")).intValue())));
        assertEquals("hers_baseinfo", QueryComItemData.queryComItemData(1010L).getString("entityidentity"));
        assertEquals(4, QueryCompleteFieldData.queryCompleteItems(6101L).length);

        // The configuration holds one map per item; the base info item's fieldinfo maps each
        // entity to its field weights, here "name" on hers_person with 40.00.
        Map<String, Object> baseInfo = service.getIntegrityCnf(1010L).stream()
                .filter(m -> "hers_baseinfo".equals(m.get("entityidentity"))).findFirst().get();
        assertEquals(new BigDecimal("60.00"), baseInfo.get("custompercent"));
        assertEquals(Map.of("name", new BigDecimal("40.00")), ((Map<?, ?>) baseInfo.get("fieldinfo")).get("hers_person"));
    }

    @Test
    void changedSettingsAreSavedAndReloaded() {
        Map<String, Object> values = new HashMap<>();
        values.put("number", "P2");
        values.put("name", "简化方案");
        values.put("radiogroupstatus", "1");
        // A null id creates a new plan and returns its id; status "A" and enable "1" are expected
        // as defaults beside the passed radiogroupstatus.
        Long id = QueryComplanData.saveComplanData(null, values);
        DynamicObject plan = QueryComplanData.queryComplanData(id);
        assertEquals("A/1/1", plan.getString("status") + "/" + plan.getString("enable") + "/" + plan.getString("radiogroupstatus"));
        // saveComplanData takes only header values, so the entry is added on the stored entity and
        // saved through the ORM.
        DynamicObject withItem = Rows.get("hers_completeplan", id);
        DynamicObject item = withItem.getDynamicObjectCollection("entryentity").addNew();
        item.set("completeitem", 6002L);
        item.set("custompercent", new BigDecimal("100.00"));
        item.set("radiogroupstatusfiled", "1");
        ORM.Store.save("hers_completeplan", withItem);
        values.put("name", "简化方案二");
        // Passing the id as a string updates the same plan and returns the same id.
        assertEquals(id, QueryComplanData.saveComplanData(String.valueOf(id), values));
        assertEquals("简化方案二", Rows.get("hers_completeplan", id).getString("name"));

        List<Map<String, Object>> items = QueryCompleteItemData.queryCompleteItem(id);
        // The entry field radiogroupstatusfiled is expected back under the key radiogroupstatus.
        assertEquals("6002 100 1", items.get(0).get("completeitem") + " " + ((BigDecimal) items.get(0).get("custompercent")).intValue()
                + " " + items.get(0).get("radiogroupstatus"));
        long entryId = (Long) items.get(0).get("entryid");
        // The new status is expected both from the item query and on the stored entity's entry.
        QueryCompleteItemData.saveItemStatus(entryId, "2");
        assertEquals(Map.of("radiogroupstatus", "2"), QueryCompleteItemData.queryCompleteItemRadiogroupstatus(entryId));
        assertEquals("2", Rows.get("hers_completeplan", id).getDynamicObjectCollection("entryentity").get(0).getString("radiogroupstatusfiled"));
        // Only this plan's entries are removed; plan 1010 keeps its three items.
        QueryCompleteItemData.deleteCompleteItem(id);
        assertEquals(List.of(), QueryCompleteItemData.queryCompleteItem(id));
        assertEquals(0, Rows.get("hers_completeplan", id).getDynamicObjectCollection("entryentity").size());
        assertEquals(3, QueryCompleteItemData.queryCompleteItem(1010L).size());

        // The configuration is loaded first, then field 6201's weight is changed in the store. The
        // test expects the new weight after updateIntegrityCache rebuilds the configuration, and
        // it reads the first map in the list as the base info item.
        service.getIntegrityCnf(1010L);
        DynamicObject field = Rows.get("hers_completefield", 6201L);
        field.set("percent", new BigDecimal("30.00"));
        ORM.Store.save("hers_completefield", field);
        service.updateIntegrityCache(1010L);
        Map<?, ?> fields = (Map<?, ?>) service.getIntegrityCnf(1010L).get(0).get("fieldinfo");
        assertEquals(new BigDecimal("30.00"), ((Map<?, ?>) fields.get("hers_person")).get("name"));
        QueryCompleteFieldData.deleteCompleteFieldData(6101L);
        assertEquals(0, QueryCompleteFieldData.queryCompleteItems(6101L).length);
    }
}
