/*
 * Tests the lookup helpers of PersonnelChangeServiceHelper against state created through
 * PersonnelChangeService. Each test starts from cleared rows, two fresh staffs and the named org
 * and position ids. The quit test checks which lookups already see a pending quit and which see it
 * only after effect. The regular and transfer test checks that pending bills are found by
 * employee. The last test seeds event rows directly to check how events are looked up by bill and
 * entry.
 */
package kd.hr.hers.business.personnelchange.servicehelper;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.testutil.Rows;

/** Event and state lookups of PersonnelChangeServiceHelper over the change flows' rows. */
class PersonnelChangeServiceHelperTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();
    private Staff a;
    private Staff b;

    @BeforeEach
    void setUp() {
        // Rows are cleared before the staffs are created, so a and b always get fresh ids.
        Rows.reset();
        named("haos_adminorg", 21L, 33L);
        named("hbss_position", 43L);
        a = new Staff();
        b = new Staff();
    }

    @Test
    void quitLookupsFollowThePendingAndEffectiveQuit() {
        // Rows.put returns the id of the stored bill, and the service receives the bill as read
        // back through Rows.get.
        long bill = Rows.put("hers_quitapplybill", "billno", "Q1", "person", a.person, "bemployee", a.employee,
                "aemployee", ORM.Store.nextId(), "expectquitdate", day("2024-05-01"), "lastworkdate", day("2024-04-30"));
        service.addNewHisForQuit(Rows.get("hers_quitapplybill", bill));
        long event = getEventId("hers_quitbillevent", bill);
        // A pending quit is enough for isQuit and batchValidateEmpExistsQuit, while isQuitPerson
        // stays false until the quit is effected.
        assertTrue(isQuit(a.employee));
        assertFalse(isQuit(b.employee));
        assertEquals(Map.of(a.employee, true, b.employee, false),
                batchValidateEmpExistsQuit(List.of(a.employee, b.employee)));
        assertEquals(event, getQuitEvent(a.employee));
        assertEquals(a.cmpemp, getPreviousEffectVersion("hers_cmpemphis", event).getLong("bo"));
        assertFalse(isQuitPerson(a.person));

        service.effectHisForQuit(event);
        assertTrue(isQuitPerson(a.person));
        assertEquals(event, getQuitPersonEventId(a.person));
        // Checked on 2024-06-01, after a's expected quit date of 2024-05-01: a is no longer in
        // service, and b still is.
        assertEquals(Map.of(a.person, false, b.person, true),
                batchValidatePerInService(List.of(a.person, b.person), day("2024-06-01")));
    }

    @Test
    void regularAndTransferLookupsSeeTheirPendingChanges() {
        DynamicObject bill = load("hers_regbasebill", "billno", "R1", "person", a.person, "bemployee", a.employee,
                "effectdate", day("2024-02-01"));
        service.addNewHisForRegular(new DynamicObject[] {bill});
        assertTrue(isRegular(a.employee));
        assertEquals(getEventId("hers_regbillevent", bill.getLong("id")),
                getRegularEvent(a.employee));
        assertEquals(Map.of(a.employee, true, b.employee, false),
                batchValidateEmpExistsScheduleRegular(List.of(a.employee, b.employee)));

        // This transfer bill for b sets no last work day and no job fields. The transfer is still
        // seen as pending for b but not for a.
        service.addNewHisForTransfer(load("hers_intratransferbill", "billno", "T1", "person", b.person,
                "bemployee", b.employee, "aemployee", b.employee, "bdepemp", b.depemp,
                "acmpemp", b.cmpemp, "adepemp", ORM.Store.nextId(), "aadminorg", 33L, "acompany", 21L, "aposition", 43L,
                "ptransferoutdate", day("2024-04-01"), "effectdate", day("2024-04-01")));
        assertTrue(isTransferByEmployee(b.employee));
        assertFalse(isTransferByEmployee(a.employee));
        assertEquals("T1", getDuringTransferBillNo(b.employee));
    }

    @Test
    void eventsOfABillSkipDiscardedOnesAndMustMatchTheEntries() {
        // Bill 5 has events on entries 1, 2 and 3 with statuses "0", "1" and "-1". The lookups
        // return the first two in entry order, and asking for entry 3 throws.
        long first = Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 1L, "status", "0");
        long second = Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 2L, "status", "1");
        Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 3L, "status", "-1");
        assertArrayEquals(new Long[] {first, second},
                getEventIds("hers_transferevent", 5L, new Long[] {1L, 2L}));
        assertEquals(Map.of(1L, first, 2L, second),
                getEntryEvent("hers_transferevent", 5L, new long[] {1L, 2L}));
        assertEquals(second, getEventId("hers_transferevent", 5L, 2L));
        assertThrows(KDBizException.class,
                () -> getEventIds("hers_transferevent", 5L, new long[] {1L, 3L}));
    }
}
