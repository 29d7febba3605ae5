/*
 * Checks that HRBaseInfoSynchFacade keeps bos_user rows in step with person payloads through save,
 * update and delete, and that it finds existing users by phone or number. The param helper builds
 * the payload shape that every call takes: a list of users, each with personInfo and a list of
 * depInfo. The save must come before the update, delete and duplicate checks, because they act on
 * the users it creates.
 */
package kd.hr.hers.business.file.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.testutil.Rows;

class HRBaseInfoSynchFacadeTest {
    private final HRBaseInfoSynchFacade facade = new HRBaseInfoSynchFacade();

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Builds one user whose personInfo carries id, number, name "N" + number and phone, plus one
     * non-part-time depInfo for post Clerk in department D1.
     */
    private static List<Map<String, Object>> param(long personId, String number, String phone) {
        Map<String, Object> person = new HashMap<>();
        person.put("id", personId);
        person.put("number", number);
        person.put("name", "N" + number);
        person.put("phone", phone);
        Map<String, Object> dep = new HashMap<>();
        dep.put("ispartjob", false);
        dep.put("position", "Clerk");
        dep.put("dpt", Collections.singletonMap("number", "D1"));
        Map<String, Object> user = new HashMap<>();
        user.put("personInfo", person);
        user.put("depInfo", Collections.singletonList(dep));
        return Collections.singletonList(user);
    }

    @Test
    void usersFollowThePersonsFromCreationToDeletion() {
        // The save returns one result per user in the payload.
        assertTrue(facade.saveUserInfo(param(501L, "E001", "13800000001")).get(0).isSuccess());
        facade.saveUserInfo(param(502L, "E002", "13800000002"));
        // The user row is read by the person id 501, so the saved user shares the person's id.
        DynamicObject user = Rows.get("bos_user", 501L);
        assertEquals("E001", user.getString("username"));
        assertEquals("HR", user.getString("source"));
        // The department number from depInfo lands in the dpt field of the first entryentity row.
        assertEquals("D1", user.getDynamicObjectCollection("entryentity").get(0).getString("dpt"));

        facade.updateUserInfo(param(501L, "E001", "13900000001"));
        assertEquals("13900000001", Rows.get("bos_user", 501L).getString("phone"));
        // Deleting with an empty phone still removes user 501 and leaves user 502 in place.
        facade.deleteUserInfo(param(501L, "E001", ""));
        assertNull(Rows.get("bos_user", 501L));
        assertEquals("E002", Rows.get("bos_user", 502L).getString("number"));
    }

    @Test
    void existingUsersAreFoundByAnyOfTheirKeys() {
        facade.saveUserInfo(param(501L, "E001", "13800000001"));
        Map<String, Map<String, Object>> info = new LinkedHashMap<>();
        info.put("byPhone", Collections.singletonMap("phone", "13800000001"));
        info.put("byNumber", Collections.singletonMap("number", "E001"));
        info.put("new", Collections.singletonMap("number", "E009"));
        // The result uses the same keys as the input: phone 13800000001 and number E001 match the
        // saved user, and E009 does not.
        Map<String, Boolean> result = facade.isDuplicateCheckByUserInfo(info);
        assertTrue(result.get("byPhone"));
        assertTrue(result.get("byNumber"));
        assertFalse(result.get("new"));
        // An empty input map gives null, not an empty result.
        assertNull(facade.isDuplicateCheckByUserInfo(new HashMap<>()));
    }
}
