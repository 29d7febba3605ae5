/*
 * Checks the person card that FullSearchResultListView builds from t_hr_allinfo index rows. setUp
 * gives person 1 a full profile (properties, primary position, region, education and four jobs)
 * and gives person 2 only a name and number. It then stores both people's index rows from
 * QueryFullSearchHelper's own output. labels() flattens the card's nested control maps by key and
 * maps each key to its shown text, so each assertion reads a single label.
 */
package kd.hr.hers.business.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.file.helper.QueryFullSearchHelper;
import kd.hr.hers.testutil.Rows;

class FullSearchResultListViewTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
        // Fixed ids 1 and 2 matter because every control key of a card ends with the person id, as
        // in namelabel1.
        Rows.put("hers_person", "id", 1L, "number", "E001", "name", "Alice");
        Rows.put("hers_person", "id", 2L, "number", "E002", "name", "Bob");
        // Reference fields hold the ids returned by the inline Rows.put calls, so the card must
        // resolve them to names such as Taurus and CN.
        Rows.put("hers_pernontsprop", "person", 1L, "headsculpture", "a.png", "height", 168, "bloodtype", "2", "gender", "2",
            "birthday", DynamicObject.toDate("1991-05-06"), "age", new BigDecimal("33"),
            "constellation", Rows.put("hbss_constellation", "name", "Taurus"), "nationality", Rows.put("hbss_nationality", "name", "CN"));
        Rows.put("hers_empposorgrel", "person", 1L, "isprimary", "1", "job", Rows.put("hbss_job", "name", "Engineer"),
            "company", Rows.put("haos_adminorg", "name", "ACME"), "adminorg", Rows.put("haos_adminorg", "name", "Dev"),
            "workplace", Rows.put("hbss_workplace", "name", "HQ"));
        Rows.put("hers_perregion", "person", 1L, "nativeplace", "Hangzhou", "birthplace", "Ningbo");
        Rows.put("hers_pereduexp", "person", 1L, "graduateschool", "Tech U", "major", "Physics", "ishighestdegree", true,
            "admissiondate", DynamicObject.toDate("2009-09-01"), "schoolsystem", new BigDecimal("4"));
        // The four work rows start in 2014 through 2017; only the first, Co0 from 2014-01-01, is
        // checked, under keys ending in 01.
        for (int i = 0; i < 4; i++) {
            Rows.put("hers_perworkexp", "person", 1L, "unitname", "Co" + i, "position", "Dev" + i,
                "startdate", DynamicObject.toDate((2014 + i) + "-01-01"));
        }
        // The index rows store the helper's output as strings, so the card reads exactly what
        // QueryFullSearchHelper writes; behind person 2's row there is only a name and number.
        for (long id = 1; id <= 2; id++) {
            Rows.put("t_hr_allinfo", "personid", id, "personallinfo", QueryFullSearchHelper.setPersonAllInfo(id).toString(),
                "perregionlinfo", QueryFullSearchHelper.setPerregionAllInfo(id).toString(),
                "degreeallinfo", QueryFullSearchHelper.setDegreeAllInfo(id).toString(),
                "posorgrelallinfo", QueryFullSearchHelper.setPosorgrelAllInfo(id).toString());
        }
    }

    /** The controls of the card by key. */
    @SuppressWarnings("unchecked")
    private static void collect(Map<String, Object> control, Map<String, Map<String, Object>> out) {
        // Registers the control under its key, then walks its "items"; a leaf gets an empty list,
        // which ends the recursion. A repeated key keeps the last control seen.
        out.put((String) control.get("key"), control);
        for (Map<String, Object> item : (List<Map<String, Object>>) control.getOrDefault("items", List.of())) {
            collect(item, out);
        }
    }

    private static Map<String, String> labels(String personId) {
        Map<String, Map<String, Object>> controls = new HashMap<>();
        collect(new FullSearchResultListView().buildCard(personId).createControl(), controls);
        Map<String, String> names = new HashMap<>();
        // The text comes from name, or from imageKey for the photo; a control that has neither
        // maps to the string "null".
        controls.forEach((key, control) -> names.put(key, String.valueOf(control.get("name") != null ? control.get("name")
            : control.get("imageKey"))));
        return names;
    }

    @Test
    void cardShowsTheIndexedPersonWithRegionEducationAndWork() {
        Map<String, String> card = labels("1");
        assertEquals("Alice", card.get("namelabel1"));
        assertEquals("Engineer", card.get("joblabel1"));
        assertEquals("ACME", card.get("companylabel1"));
        assertEquals("HQ/Taurus/CN", card.get("workplacelabel1") + "/" + card.get("constellation1") + "/" + card.get("nationality1"));
        assertTrue(card.get("photoimage1").endsWith("/a.png"));
        // The stored blood type "2" shows as "AB", and the BigDecimal schoolsystem 4 shows as "4年"
        // below.
        assertEquals("AB", card.get("bloodtype1"));
        assertEquals("Hangzhou", card.get("nativeplace1"));
        // The school is checked by value rather than by key.
        assertTrue(card.containsValue("Tech U"));
        assertEquals("4年", card.get("schoolsystem01"));
        assertEquals("Co0", card.get("unitnameext01"));
        assertEquals("2014-01-01", card.get("startdateext01"));

        // Person 2 has no detail rows, so the card still names Bob but shows msgempty2 and leaves
        // out personinfopanel2.
        Map<String, String> empty = labels("2");
        assertEquals("Bob", empty.get("namelabel2"));
        assertTrue(empty.containsKey("msgempty2"));
        assertFalse(empty.containsKey("personinfopanel2"));
    }

    @Test
    void twoEducationGroupsKeepBothValuesAndAShortRecordDoesNotCrash() {
        Rows.put("hers_person", "id", 3L, "number", "E003", "name", "Carol");
        for (String school : new String[] {"U1", "U2"}) {
            Rows.put("hers_pereduexp", "person", 3L, "graduateschool", school,
                "admissiondate", DynamicObject.toDate("2009-09-01"), "schoolsystem", new BigDecimal("4"));
        }
        // Carol's region info is the empty string, and both of her education rows go into
        // degreeallinfo; both schools must appear on the card.
        Rows.put("t_hr_allinfo", "personid", 3L, "personallinfo", QueryFullSearchHelper.setPersonAllInfo(3L).toString(),
            "perregionlinfo", "", "degreeallinfo", QueryFullSearchHelper.setDegreeAllInfo(3L).toString(),
            "posorgrelallinfo", QueryFullSearchHelper.setPosorgrelAllInfo(3L).toString());
        Map<String, String> card = labels("3");
        assertTrue(card.containsValue("U1") && card.containsValue("U2"));

        Rows.put("hers_person", "id", 4L, "number", "E004", "name", "Dan");
        // A hand-written record of ten semicolon-separated fields, most of them empty, with 170 in
        // the ninth; the card must read it as height4 without failing on the blanks.
        Rows.put("t_hr_allinfo", "personid", 4L, "personallinfo", "Dan;E004;;;;;;;170;A",
            "perregionlinfo", "", "degreeallinfo", "", "posorgrelallinfo", "");
        assertEquals("170", labels("4").get("height4"));
    }
}
