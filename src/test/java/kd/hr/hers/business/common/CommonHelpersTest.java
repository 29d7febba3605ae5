/*
 * Tests how city names, encouragement titles and the current user's person and employee file are
 * looked up from rows put in the test store. The user is switched through the request context
 * between lookups. setUp empties the store before each test, and tearDown sets the user id back to
 * "1" so the next test starts with the same user.
 */
package kd.hr.hers.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.hers.testutil.Rows;

class CommonHelpersTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setUserId("1");
    }

    /**
     * Sets the request context's user before storing the matching bos_user row, so the helpers see
     * the new user and its phone together; returns the stored row's id.
     */
    private static long user(long id, String phone) {
        RequestContext.get().setUserId(String.valueOf(id));
        return Rows.put("bos_user", "id", id, "phone", phone);
    }

    @Test
    void cityNamesAndEncouragements() {
        long city = Rows.put("bd_admindivision", "name", "Shenzhen", "fullname", "China_Guangdong_Shenzhen");
        Rows.put("bd_admindivision", "name", "Wuhan", "fullname", "China_Hubei_Wuhan");
        assertEquals("Shenzhen", CityHelper.getName(String.valueOf(city)));
        assertEquals("China_Guangdong_Shenzhen", CityHelper.getFullName(String.valueOf(city)));
        // Both an empty id and an id with no row (42) are expected to give "" rather than null.
        assertEquals("", CityHelper.getName(""));
        assertEquals("", CityHelper.getFullName("42"));

        Rows.put("hers_encouragetitle", "belongpage", "home", "description", "well done");
        Rows.put("hers_encouragetitle", "belongpage", "home", "description", "keep going");
        Rows.put("hers_encouragetitle", "belongpage", "card", "description", "nice card");
        assertEquals("nice card", EncourageTitleUtils.getEncourageTitle(new String[] {"card"}));
        // Two rows belong to "home", so either description is accepted rather than a fixed one.
        assertTrue(Arrays.asList("well done", "keep going").contains(EncourageTitleUtils.getEncourageTitle(new String[] {"home"})));
        assertEquals("", EncourageTitleUtils.getEncourageTitle(new String[] {"none"}));
    }

    @Test
    void theUsersPersonAndFileAreFoundByIdThenWorkPhone() {
        long primary = Rows.put("hers_erfiletype", "isprimary", true);
        long secondary = Rows.put("hers_erfiletype", "isprimary", false);
        Rows.put("hers_ermanfile", "person", 60L, "status", "1", "filetype", primary);
        Rows.put("hers_ermanfile", "person", 1L, "status", "1", "filetype", secondary);
        long byPhone = Rows.put("hers_ermanfile", "person", 50L, "status", "1", "filetype", primary);
        Rows.put("hers_person", "id", 1L, "description", "");
        Rows.put("hers_person", "id", 50L, "description", "");
        Rows.put("hers_percontact", "person", 50L, "workphone", "138");

        // User 1 matches person 1 by id, but that person's file has the non-primary file type, so
        // no file object is expected.
        user(1L, "100");
        assertEquals(1L, PersonInitHelper.initPersonId());
        assertNull(MobCommonServiceHelper.getERManFileObject());
        // No person has id 2, so the lookup is expected to fall back to work phone "138" on
        // hers_percontact, which gives person 50 and its primary-type file.
        user(2L, "138");
        assertEquals(50L, PersonInitHelper.initPersonId());
        assertEquals(byPhone, MobCommonServiceHelper.getERManFileObject().getLong("id"));
        // Phone "000" matches no contact, and person 1 is the expected fallback.
        user(3L, "000");
        assertEquals(1L, PersonInitHelper.initPersonId());
        // Once person 70 with description "1010" exists, the same user is expected to resolve to
        // 70; person 70 has no file, so the file lookup gives null.
        Rows.put("hers_person", "id", 70L, "description", "1010");
        assertEquals(70L, PersonInitHelper.initPersonId());
        assertNull(MobCommonServiceHelper.getERManFileObject());
    }
}
