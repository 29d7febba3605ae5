/*
 * Walks part-time start and end bills through PersonnelChangeService against a Staff record. It
 * reads back the his versions of the part-time department row, and the event status with its
 * change records. Adding writes a pending version and an event at 0; effecting turns them to 1 and
 * an earlier version to 2; discarding turns them to -1. The saveAndEffect methods do both steps in
 * one call, and ending needs a version that is still left to end.
 */
package kd.hr.hers.business.personnelchange.service;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Part-time start and end through PersonnelChangeService. */
class ParttimeChangeTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();
    private Staff staff;

    @BeforeEach
    void setUp() {
        Rows.reset();
        staff = new Staff();
        // Names the orgs and the position that the bills refer to.
        named("haos_adminorg", 21L, 32L, 33L, 34L, 35L);
        named("hbss_position", 42L);
    }

    private DynamicObject startBill(long org) {
        // The org id is reused in billno and aadminorg, so each call makes a distinct bill.
        return load("hers_baseparttimebill", "billno", "PT" + org,
                "person", staff.person, "primaryemployee", staff.employee, "primarycmpemp", staff.cmpemp,
                "aadminorg", org, "acompany", 21L, "aposition", 42L, "bjob", 51L, "effectdate", day("2024-03-01"));
    }

    private DynamicObject endBill(long depemp) {
        return load("hers_parttimeendbill", "billno", "PE", "person",
                staff.person, "bdepemp", depemp, "effectdate", day("2024-06-01"), "lastworkdate", day("2024-05-31"));
    }

    private long eventOf(String eventEntity, DynamicObject bill) {
        return PersonnelChangeServiceHelper.getEventId(eventEntity, bill.getLong("id"));
    }

    @Test
    void startIsAddedEffectedDiscardedOrSavedEffective() {
        DynamicObject bill = startBill(32L);
        // Adding fills adepemp on the bill with the new department row's bo, which the next lines
        // read.
        service.addNewHisForParttime(bill);
        long event = eventOf("hers_partbillevent", bill);
        long depemp = bill.getLong("adepemp");
        assertEquals("0", states("hers_depemphis", depemp));
        assertEquals("0/0", event("hers_partbillevent", event));

        service.effectHisForParttime(event);
        assertEquals("1", states("hers_depemphis", depemp));
        assertEquals("1/1", event("hers_partbillevent", event));
        assertEquals(32L, Rows.get("hers_depemp", depemp).getLong("adminorg"));
        // The part-time row carries postype 1020, while Staff's primary rows have 1010.
        assertEquals(1020L, Rows.get("hers_depemp", depemp).getLong("postype"));

        DynamicObject second = startBill(33L);
        service.addNewHisForParttime(second);
        long discarded = eventOf("hers_partbillevent", second);
        service.discardHisForParttime(discarded);
        // A new bo discarded before effect has only its one version, now -1.
        assertEquals("-1", states("hers_depemphis", second.getLong("adepemp")));
        assertEquals("-1/-1", event("hers_partbillevent", discarded));

        DynamicObject third = startBill(34L);
        service.saveAndEffectHisForParttime(third);
        assertEquals("1", states("hers_depemphis", third.getLong("adepemp")));
        assertEquals(34L, Rows.get("hers_depemp", third.getLong("adepemp")).getLong("adminorg"));
    }

    @Test
    void endIsAddedDiscardedEffectedAndRefusedWhenNothingIsLeftToEnd() {
        DynamicObject start = startBill(32L);
        service.saveAndEffectHisForParttime(start);
        long depemp = start.getLong("adepemp");
        DynamicObject first = endBill(depemp);
        service.addNewHisForEndParttime(first);
        // The end writes a second, pending version after the effective one.
        assertEquals("1,0", states("hers_depemphis", depemp));
        service.discardHisForEndParttime(eventOf("hers_endpartevent", first));
        assertEquals("1,-1", states("hers_depemphis", depemp));

        DynamicObject second = endBill(depemp);
        service.addNewHisForEndParttime(second);
        long event = eventOf("hers_endpartevent", second);
        assertEquals("0/0", event("hers_endpartevent", event));
        service.effectHisForEndParttime(event);
        // Effecting the second end bill marks the old version 2, leaves the discarded one at -1
        // and appends a 1.
        assertEquals("2,-1,1", states("hers_depemphis", depemp));
        assertEquals("1/1", event("hers_endpartevent", event));
        DynamicObject current = Rows.get("hers_depemp", depemp);
        // The current row ends on the bill's last work date, which is the day before its effect
        // date.
        assertEquals(day("2024-05-31"), current.getDate("enddate"));
        assertEquals("2", current.getString("businessstatus"));

        // With the row already ended, nothing is left to end; the service throws and writes no
        // further version.
        KDBizException refused = assertThrows(KDBizException.class, () -> service.addNewHisForEndParttime(endBill(depemp)));
        assertEquals("无可以终止的部门人员！", refused.getMessage());
        assertEquals("2,-1,1", states("hers_depemphis", depemp));

        DynamicObject other = startBill(35L);
        service.saveAndEffectHisForParttime(other);
        service.saveAndEffectHisForEndParttime(endBill(other.getLong("adepemp")));
        // saveAndEffect skips the pending step, so only two versions result.
        assertEquals("2,1", states("hers_depemphis", other.getLong("adepemp")));
    }
}
