package kd.hr.hers.business.personnelchange.servicehelper;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** P1: event and state lookups of PersonnelChangeServiceHelper over the change flows' rows. */
class PersonnelChangeServiceHelperTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();
    private Staff a;
    private Staff b;

    @BeforeEach
    void setUp() {
        Rows.reset();
        a = new Staff();
        b = new Staff();
    }

    @Test
    void quitLookupsFollowThePendingAndEffectiveQuit() {
        long bill = Rows.put("hers_quitapplybill", "billno", "Q1", "person", a.person, "bemployee", a.employee,
                "aemployee", ORM.Store.nextId(), "expectquitdate", day("2024-05-01"), "lastworkdate", day("2024-04-30"));
        service.addNewHisForQuit(Rows.get("hers_quitapplybill", bill));
        long event = PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", bill);
        assertTrue(PersonnelChangeServiceHelper.isQuit(a.employee));
        assertFalse(PersonnelChangeServiceHelper.isQuit(b.employee));
        assertEquals(Map.of(a.employee, true, b.employee, false),
                PersonnelChangeServiceHelper.batchValidateEmpExistsQuit(List.of(a.employee, b.employee)));
        assertEquals(event, PersonnelChangeServiceHelper.getQuitEvent(a.employee));
        assertEquals(List.of(a.employee), List.copyOf(PersonnelChangeServiceHelper.batchGetQuit(List.of(a.employee, b.employee)).keySet()));
        assertEquals(Staff.rows("hers_cmpemphis", new kd.bos.orm.query.QFilter("bo", "=", a.cmpemp)).get(0).getLong("id"),
                PersonnelChangeServiceHelper.getPreviousEffectVersion("hers_cmpemphis", event).getLong("id"));
        assertFalse(PersonnelChangeServiceHelper.isQuitPerson(a.person));

        service.effectHisForQuit(event);
        assertTrue(PersonnelChangeServiceHelper.isQuitPerson(a.person));
        assertEquals(event, PersonnelChangeServiceHelper.getQuitPersonEventId(a.person));
        assertEquals(Map.of(a.person, false, b.person, true),
                PersonnelChangeServiceHelper.batchValidatePerInService(List.of(a.person, b.person), day("2024-06-01")));
    }

    @Test
    void regularAndTransferLookupsSeeTheirPendingChanges() {
        long bill = Rows.put("hers_regbasebill", "billno", "R1", "person", a.person, "bemployee", a.employee,
                "effectdate", day("2024-02-01"));
        service.addNewHisForRegular(new DynamicObject[] {Rows.get("hers_regbasebill", bill)});
        assertTrue(PersonnelChangeServiceHelper.isRegular(a.employee));
        assertEquals(PersonnelChangeServiceHelper.getEventId("hers_regbillevent", bill),
                PersonnelChangeServiceHelper.getRegularEvent(a.employee));
        assertEquals(Map.of(a.employee, true, b.employee, false),
                PersonnelChangeServiceHelper.batchValidateEmpExistsScheduleRegular(List.of(a.employee, b.employee)));

        service.addNewHisForTransfer(Rows.get("hers_intratransferbill", Rows.put("hers_intratransferbill",
                "billno", "T1", "person", b.person, "bemployee", b.employee, "aemployee", b.employee, "bdepemp", b.depemp,
                "acmpemp", b.cmpemp, "adepemp", ORM.Store.nextId(), "aadminorg", 33L, "acompany", 21L, "aposition", 43L,
                "ptransferoutdate", day("2024-04-01"), "effectdate", day("2024-04-01"))));
        assertTrue(PersonnelChangeServiceHelper.isTransferByEmployee(b.employee));
        assertFalse(PersonnelChangeServiceHelper.isTransferByEmployee(a.employee));
        assertEquals("T1", PersonnelChangeServiceHelper.getDuringTransferBillNo(b.employee));
    }

    @Test
    void eventsOfABillSkipDiscardedOnesAndMustMatchTheEntries() {
        long first = Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 1L, "status", "0");
        long second = Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 2L, "status", "1");
        Rows.put("hers_transferevent", "sourcebill", 5L, "sourcebillentry", 3L, "status", "-1");
        assertArrayEquals(new Long[] {first, second},
                PersonnelChangeServiceHelper.getEventIds("hers_transferevent", 5L, new Long[] {1L, 2L}));
        assertEquals(Map.of(1L, first, 2L, second),
                PersonnelChangeServiceHelper.getEntryEvent("hers_transferevent", 5L, new long[] {1L, 2L}));
        assertEquals(second, PersonnelChangeServiceHelper.getEventId("hers_transferevent", 5L, 2L));
        assertThrows(KDBizException.class,
                () -> PersonnelChangeServiceHelper.getEventIds("hers_transferevent", 5L, new long[] {1L, 3L}));
    }
}
