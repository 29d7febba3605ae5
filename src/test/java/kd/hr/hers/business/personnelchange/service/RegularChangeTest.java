/*
 * Regularizes employees through PersonnelChangeService. It adds two bills in one batch and effects
 * their events together. It then discards a third person's bill and saves and effects a
 * replacement. Reading back the entry relation chain shows that adding appends a pending version,
 * effecting turns the old version to 2 and the new one to 1, and discarding marks the pending one
 * -1.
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

/** Regularization of employees on probation through PersonnelChangeService. */
class RegularChangeTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    private static DynamicObject bill(Staff staff) {
        return load("hers_regbasebill", "billno", "R" + staff.person,
                "person", staff.person, "bemployee", staff.employee, "effectdate", day("2024-02-01"));
    }

    private static long eventOf(DynamicObject bill) {
        return PersonnelChangeServiceHelper.getEventId("hers_regbillevent", bill.getLong("id"));
    }

    @Test
    void regularizationIsAddedEffectedDiscardedOrSavedEffective() {
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject billA = bill(a);
        DynamicObject billB = bill(b);
        // Both bills go in one call, and each person gets their own pending entry relation
        // version.
        service.addNewHisForRegular(new DynamicObject[] {billA, billB});
        Long[] events = PersonnelChangeServiceHelper.getRegEventIds("hers_regbillevent",
                new Long[] {billA.getLong("id"), billB.getLong("id")});
        assertEquals("1,0", states("hers_empentrelhis", b.entrel));
        assertEquals("0/0", event("hers_regbillevent", events[0]));

        service.effectHisForRegular(events);
        assertEquals("2,1", states("hers_empentrelhis", a.entrel));
        assertEquals("2,1", states("hers_empentrelhis", b.entrel));
        assertEquals("1/1", event("hers_regbillevent", events[1]));
        DynamicObject current = Rows.get("hers_empentrel", a.entrel);
        // The current entry relation moves from Staff's labor relation status 10102010 to
        // 10102020, and regulardate is set to the bill's effect date.
        assertEquals(10102020L, current.getLong("laborrelstatus"));
        assertEquals(day("2024-02-01"), current.getDate("regulardate"));
        // Regularizing a again is refused once its change is effective.
        assertEquals("无可以转正的员工！", assertThrows(KDBizException.class,
                () -> service.addNewHisForRegular(new DynamicObject[] {bill(a)})).getMessage());

        Staff c = new Staff();
        DynamicObject billC = bill(c);
        service.addNewHisForRegular(new DynamicObject[] {billC});
        long eventC = eventOf(billC);
        service.discardHisForRegular(eventC);
        assertEquals("1,-1", states("hers_empentrelhis", c.entrel));
        assertEquals("-1/-1", event("hers_regbillevent", eventC));

        // A discarded bill does not block a new bill for the same person.
        DynamicObject billD = bill(c);
        service.saveAndEffectHisForRegular(new DynamicObject[] {billD});
        // The original version goes to 2, the discarded one keeps -1, and the new one is 1.
        assertEquals("2,-1,1", states("hers_empentrelhis", c.entrel));
        assertEquals("1/1", event("hers_regbillevent", eventOf(billD)));
    }
}
