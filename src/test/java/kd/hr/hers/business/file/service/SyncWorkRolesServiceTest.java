/*
 * Tests how work roles are granted to and taken from a person through hbss_personrolerel rows.
 * setUp links person 501 to a depemp, employee 601 and cmpemp 602, and a role granted to 501 takes
 * its links from there. A transfer event points to its bill, whose before-roles are taken away and
 * after-roles granted. Onboarding lookups find a bill by employee number and a person by event.
 */
package kd.hr.hers.business.file.service;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class SyncWorkRolesServiceTest {
    /**
     * Id of person 501's depemp row, expected on every role granted to 501.
     */
    private long depemp;

    @BeforeEach
    void setUp() {
        Rows.reset();
        depemp = Rows.put("hers_depemp", "person", 501L, "employee", 601L, "cmpemp", 602L, "businessstatus", "1");
    }

    /**
     * First relation row of roleId, or null when there is none.
     */
    private static DynamicObject role(long roleId) {
        List<DynamicObject> rels = rows("hbss_personrolerel", "role", roleId);
        return rels.isEmpty() ? null : rels.get(0);
    }

    /**
     * Appends a row to a bill entry with the role id and the isconpos flag.
     */
    private static void entry(DynamicObject bill, String entry, String field, long roleId, boolean conPos) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set(field, roleId);
        row.set("isconpos", conPos);
    }

    @Test
    void rolesAreGivenAndTakenThroughTheRoleService() {
        SyncWorkRolesService.syncWorkRole(501L, 11L, new Date(), true);
        // Person 502 has no depemp here and role 0 is passed; no relation is expected from this
        // call, so the count below stays 1.
        SyncWorkRolesService.syncWorkRole(502L, 0L, new Date(), false);
        assertEquals(depemp, role(11L).getLong("depemp"));
        assertEquals(601L, role(11L).getLong("employee"));
        assertEquals("erfile", role(11L).getString("source"));
        assertEquals(1, rows("hbss_personrolerel").size());
        // Disabling keeps the relation and sets enable "0".
        SyncWorkRolesService.syncDisableWorkRole(501L, 11L, "person", new Date());
        assertEquals("0", role(11L).getString("enable"));
    }

    @Test
    void aTransferSwapsTheRolesOfItsBill() {
        SyncWorkRolesService.syncWorkRole(501L, 11L, new Date(), false);
        HRBaseServiceHelper bills = new HRBaseServiceHelper("hers_intratransferbill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("person", 501L);
        // Before-roles sit in bworkroleentry and after-roles in aworkroleentry.
        entry(bill, "bworkroleentry", "bworkrole", 11L, false);
        entry(bill, "aworkroleentry", "aworkrole", 12L, false);
        entry(bill, "aworkroleentry", "aworkrole", 13L, true);
        bills.saveOne(bill);
        long event = Rows.put("hers_transferevent", "sourcebill", bill.getLong("id"));

        SyncWorkRolesService.syncRoleFromTransfer(SyncWorkRolesService.getRolesFromTransferBill(event));
        assertEquals("0", role(11L).getString("enable"));
        assertEquals("1", role(12L).getString("enable"));
        // Role 12 (isconpos false) gets an empty source and role 13 (true) gets erfile, matching
        // the boolean passed to syncWorkRole in the first test.
        assertEquals("", role(12L).getString("source"));
        assertEquals("erfile", role(13L).getString("source"));
    }

    @Test
    void onboardingLookupsFindTheBillAndItsPerson() {
        DynamicObject bill = new HRBaseServiceHelper("heo_stdonbrdbill").generateEmptyDynamicObject();
        bill.set("empnumber", "E001");
        entry(bill, "workroleentry", "workrole", 14L, true);
        new HRBaseServiceHelper("heo_stdonbrdbill").saveOne(bill);
        DynamicObject found = SyncWorkRolesService.getRoleIdFromOnbrdBill("E001");
        // The lookup returns the whole bill, whose role entry resolves to the role by id.
        assertEquals(14L, found.getDynamicObjectCollection("workroleentry").get(0).getDynamicObject("workrole").getLong("id"));
        assertNull(SyncWorkRolesService.getRoleIdFromOnbrdBill("E009"));

        long event = Rows.put("heo_stdonbrdevent", "sourcebill", 777L);
        // The event's sourcebill value is what comes back as the person id; an unknown event gives
        // null.
        assertEquals(777L, SyncWorkRolesService.getOnBrdPersonIdByEventId(event));
        assertNull(SyncWorkRolesService.getOnBrdPersonIdByEventId(event + 1));
        // Given the depemp id, the lookup returns the linked ids, here employee 601.
        assertEquals(601L, SyncWorkRolesService.getPersonModeIdByModel(depemp, "depemp").get("employee"));
    }
}
