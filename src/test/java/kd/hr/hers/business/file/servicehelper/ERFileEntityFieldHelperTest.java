/*
 * Covers ERFileEntityFieldHelper, which lists an entity's selectable fields, orders the base-info
 * fields of a mobile file setting and splits them into left and right entry tables. setUp stores
 * one credential, person and contact row; baseInfoFields feeds getFieldByEntityIdentity into
 * getSortedFields with a form model, whose right entry decides where fields missing from the
 * initial order are placed. The last test checks the orders given to fields moved between the
 * tables.
 */
package kd.hr.hers.business.file.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hers.testutil.Rows;

/** The field designer of the mobile file setting. */
class ERFileEntityFieldHelperTest {
    /**
     * JUnit 5 creates a new test object per test method, so each test gets its own helper.
     */
    private final ERFileEntityFieldHelper helper = new ERFileEntityFieldHelper();

    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.put("hers_percre", "person", 1L, "number", "X", "credentialstype", 5L, "description", "d", "isidentity", true);
        Rows.put("hers_person", "name", "张三", "number", "E1", "headsculpture", "a.png", "nickname", "三");
        Rows.put("hers_percontact", "person", 1L, "phone", "1", "qq", "2");
    }

    private DynamicObjectCollection baseInfoFields(AbstractFormDataModel model) {
        // The not-move info comes from the same helper, so both tests sort against the same fixed
        // list.
        return helper.getSortedFields(helper.getFieldByEntityIdentity("hers_baseinfo"), "hers_baseinfo", model,
                helper.getNotMoveFieldInfo(), 1010L, 6011L);
    }

    @Test
    void designerListsSortsAndSplitsFields() {
        // get(0) is the first map the helper returns, and its keys are the field names offered for
        // selection.
        Set<String> percre = helper.getFieldByEntityIdentity("hers_percre").get(0).keySet();
        assertTrue(percre.containsAll(List.of("number", "credentialstype")));
        assertTrue(Collections.disjoint(percre, List.of("person", "description", "isidentity")));

        DynamicObjectCollection fields = baseInfoFields(new AbstractFormDataModel("hers_erfilemobcnf") {
        });
        Map<String, DynamicObject> byKey = fields.stream().collect(Collectors.toMap(f -> f.getString("fieldkey"), f -> f));
        // headsculpture is left out of the sorted list, while name keeps order 2 and qq order 60
        // from the initial order.
        assertFalse(byKey.containsKey("hers_person.headsculpture"));
        assertEquals(2, byKey.get("hers_person.name").getInt("fieldorder"));
        assertEquals(60, byKey.get("hers_percontact.qq").getInt("fieldorder"));
        // A field absent from the initial order list, such as nickname, gets an order past that
        // list's size.
        int unlisted = helper.getBaseInfoInitFieldOrder().size() + 1;
        assertTrue(byKey.get("hers_person.nickname").getInt("fieldorder") >= unlisted);
        List<Integer> orders = fields.stream().map(f -> f.getInt("fieldorder")).collect(Collectors.toList());
        // The returned collection is already in ascending fieldorder.
        assertEquals(orders.stream().sorted().collect(Collectors.toList()), orders);

        // Column 1 of each right-table row holds the field key, and the left and right tables
        // together hold every sorted field.
        Map<String, TableValueSetter> entries = helper.getEntryEntityVs(fields, "");
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < entries.get("entryentity_right").getCount(); i++) {
            shown.add(entries.get("entryentity_right").getRow(i)[1]);
        }
        assertTrue(shown.contains("hers_percontact.phone"));
        assertFalse(shown.contains("hers_person.name"));
        assertEquals(fields.size(), shown.size() + entries.get("entryentity_left").getCount());
    }

    @Test
    void fieldsAddedLaterAndMovedFieldsFollowTheLastOrder() {
        AbstractFormDataModel model = new AbstractFormDataModel("hers_erfilemobcnf") {
        };
        // An existing right-table row with order 75 pushes unlisted fields after it, so nickname
        // gets more than 75.
        model.getEntryEntity("entryentity_right").addNew().set("fieldorder_right", 75);
        DynamicObjectCollection fields = baseInfoFields(model);
        assertTrue(fields.stream().filter(f -> "hers_person.nickname".equals(f.getString("fieldkey")))
                .findFirst().get().getInt("fieldorder") > 75);

        DynamicObjectCollection moved = new DynamicObjectCollection();
        moved.addNew().set("fieldkey_right", "hers_person.name");
        moved.addNew().set("fieldkey_right", "hers_person.nickname");
        DynamicObjectCollection left = new DynamicObjectCollection();
        left.addNew().set("fieldorder_left", 80);
        // name keeps its initial order 2 and nickname follows the left table's last order, 80 + 1
        // = 81; with an empty left table it takes the initial list size + 1.
        assertEquals(List.of(2, 81), helper.getAfterMoveEntryCnfOrder(moved, left));
        assertEquals(List.of(2, helper.getBaseInfoInitFieldOrder().size() + 1),
                helper.getAfterMoveEntryCnfOrder(moved, new DynamicObjectCollection()));
    }
}
