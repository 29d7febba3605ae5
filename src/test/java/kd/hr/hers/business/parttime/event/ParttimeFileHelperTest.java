/*
 * Runs part-time apply and end bills from PartBills through ParttimeFileHelper and checks the
 * position history states, events, ER files and role links left in the row store. setUp clears the
 * store, makes a Staff person and seeds the part-time file type, position 42 and the named orgs.
 * Bills go through save after a submit or effect, because ids the helper writes, such as adepemp,
 * are read from the stored bill. Whether a bill takes effect at once or waits depends on its
 * effect date against today, which the tests place in the past or far in the future.
 */
package kd.hr.hers.business.parttime.event;

import static kd.hr.hers.business.parttime.PartBills.*;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Part-time bills submitted, effected, discarded, filed and ended through ParttimeFileHelper. */
class ParttimeFileHelperTest {
    private Staff staff;

    @BeforeEach
    void setUp() {
        Rows.reset();
        staff = new Staff();
        settings();
    }

    /**
     * First ER file row stored on the given depemp.
     */
    private static DynamicObject file(long depemp) {
        return rows("hers_ermanfile", "depemp", depemp).get(0);
    }

    @Test
    void submittedBillsAreResubmittedDiscardedOrEffectedWithTheirFile() {
        DynamicObject a = apply(staff, 32L, day("2099-03-01"));
        DynamicObject b = apply(staff, 33L, day("2099-03-01"));
        ParttimeFileHelper.batchSubmitParttime(new DynamicObject[] {a, b});
        a = save(APPLY, a);
        b = save(APPLY, b);
        long depA = a.getLong("adepemp");
        long depB = b.getLong("adepemp");
        // Submitting far-future bills leaves one pending "0" history version for each.
        assertEquals("0 0", states("hers_depemphis", depA) + " " + states("hers_depemphis", depB));

        // Resubmitting with a new org updates the pending version in place: still a single "0",
        // now with org 34.
        a.set("aadminorg", 34L);
        ParttimeFileHelper.batchSubmitParttime(new DynamicObject[] {a});
        assertEquals("0", states("hers_depemphis", depA));
        assertEquals(34L, rows("hers_empposorgrelhis", "depemp", depA).get(0).getLong("adminorg"));

        // Discarding marks both the history and the part-time event of b "-1".
        ParttimeFileHelper.batchDiscardParttime(new DynamicObject[] {b});
        assertEquals("-1", states("hers_depemphis", depB));
        assertEquals("-1", rows("hers_partbillevent", "sourcebill", b.getLong("id")).get(0).getString("status"));

        // Effecting and then filing turns the history active, carries org 34 into the current
        // depemp, and opens an ER file with cmpemp, org 53 from hrbu, affiliate org 31, group 71,
        // type 1020 matched through labor type 101010, and the effect date as start; a role link
        // for work role 61 is also added.
        ParttimeFileHelper.effectParttimeBill(a);
        ParttimeFileHelper.batchERManFile(a);
        assertEquals("1", states("hers_depemphis", depA));
        assertEquals(34L, Rows.get("hers_depemp", depA).getLong("adminorg"));
        DynamicObject file = file(depA);
        assertEquals(staff.cmpemp, file.getLong("cmpemp"));
        assertEquals("53 31 71", file.getLong("org") + " " + file.getLong("affiliateadminorg") + " " + file.getLong("empgroup"));
        assertEquals(1020L, file.getLong("filetype"));
        assertEquals(day("2099-03-01"), file.getDate("startdate"));
        assertEquals(staff.person, rows("hbss_personrolerel", "role", 61L).get(0).getLong("person"));
    }

    @Test
    void submitAndEffectFilesDueBillsAtOnceAndSchedulesLaterOnes() {
        DynamicObject due = apply(staff, 32L, day("2024-03-01"));
        DynamicObject later = apply(staff, 33L, day("2099-03-01"));
        // The past-dated bill is due and takes effect with an event effect date, while the
        // far-future one stays pending with none, so only one ER file exists.
        ParttimeFileHelper.batchSubmitAndEffectParttime(new DynamicObject[] {due, later});
        assertEquals("1", states("hers_depemphis", due.getLong("adepemp")));
        assertEquals("0", states("hers_depemphis", later.getLong("adepemp")));
        assertNotNull(due.getDate("eventeffectdate"));
        assertNull(later.getDate("eventeffectdate"));
        assertEquals(staff.cmpemp, file(due.getLong("adepemp")).getLong("cmpemp"));
        assertEquals(1, rows("hers_ermanfile").size());
    }

    @Test
    void endEndsDueBillsWithTheirFileAndApplyBillWhileLaterOnesWaitOrAreDiscarded() {
        DynamicObject a = apply(staff, 32L, day("2024-03-01"));
        DynamicObject b = apply(staff, 33L, day("2024-03-01"));
        ParttimeFileHelper.batchSubmitAndEffectParttime(new DynamicObject[] {a, b});
        a = save(APPLY, a);
        b = save(APPLY, b);
        DynamicObject endA = end(a, day("2024-06-01"));
        DynamicObject endB = end(b, day("2099-06-01"));
        // Only end A is mapped to the start event of apply A.
        Map<Long, Long> startEvents = new HashMap<>();
        startEvents.put(endA.getLong("id"), PersonnelChangeServiceHelper.getEventId("hers_partbillevent", a.getLong("id")));
        ParttimeFileHelper.batchEndParttime(startEvents, new DynamicObject[] {endA, endB});
        // End A is due and finishes with status "1", while end B waits at "0"; A's history gains
        // an ended version "2" after its active "1", and B's gains a pending "0".
        assertEquals("1 0", endA.getString("partendstatus") + " " + endB.getString("partendstatus"));
        assertEquals("2,1", states("hers_depemphis", a.getLong("adepemp")));
        assertEquals("1,0", states("hers_depemphis", b.getLong("adepemp")));
        DynamicObject fileA = file(a.getLong("adepemp"));
        // A's file ends with status "-1" on the day before its end takes effect; apply A turns
        // "2", apply B's status stays blank, and the role link is disabled.
        assertEquals("-1 " + day("2024-05-31"), fileA.getString("status") + " " + fileA.getDate("enddate"));
        assertEquals("1", file(b.getLong("adepemp")).getString("status"));
        assertEquals("2", Rows.get(APPLY, a.getLong("id")).getString("businessstatus"));
        assertEquals("", Rows.get(APPLY, b.getLong("id")).getString("businessstatus"));
        assertEquals("0", rows("hbss_personrolerel", "role", 61L).get(0).getString("enable"));

        endB = save(END, endB);
        // Discarding the waiting end bill sets audit status E and end status "-1", and B's pending
        // history version becomes "-1".
        ParttimeFileHelper.batchDiscardEndParttime(new DynamicObject[] {endB});
        DynamicObject stored = Rows.get(END, endB.getLong("id"));
        assertEquals("E -1", stored.getString("auditstatus") + " " + stored.getString("partendstatus"));
        assertEquals("1,-1", states("hers_depemphis", b.getLong("adepemp")));
    }
}
