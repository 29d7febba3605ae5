/*
 * Runs the scheduled part-time tasks over bills in the store and checks which bills take effect or
 * end. Bills are created with a far-future date so that submitting them does not effect them.
 * Their effect date is then moved to today and saved, which makes them due when the task runs. The
 * effect task must skip a bill whose audit status was overwritten, and running the end task twice
 * must end a due bill only once.
 */
package kd.hr.hers.business.parttime.task;

import static kd.hr.hers.business.parttime.PartBills.*;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.parttime.event.ParttimeFileHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** The scheduler's timed effects of part-time apply and end bills. */
class ParttimeTaskHelperTest {
    /**
     * Truncated to the start of the day so that assertEquals on stored dates does not fail on the
     * time of day.
     */
    private static final Date TODAY = HRDateTimeUtils.truncateDate(new Date());
    private Staff staff;

    @BeforeEach
    void setUp() {
        Rows.reset();
        staff = new Staff();
        settings();
    }

    @Test
    void effectTaskEffectsApprovedBillsThatAreDueOnly() {
        DynamicObject approved = apply(staff, 32L, day("2099-03-01"));
        DynamicObject inApproval = apply(staff, 33L, day("2099-03-01"));
        ParttimeFileHelper.batchSubmitParttime(new DynamicObject[] {approved, inApproval});
        approved.set("effectdate", TODAY);
        inApproval.set("effectdate", TODAY);
        // This bill has the same due date as the approved one, so the audit status alone explains
        // the different outcome.
        inApproval.set("auditstatus", "D");
        save(APPLY, approved);
        save(APPLY, inApproval);

        ParttimeTaskHelper.executeEffectTask();
        assertEquals("1", states("hers_depemphis", approved.getLong("adepemp")));
        assertEquals("0", states("hers_depemphis", inApproval.getLong("adepemp")));
        assertEquals(TODAY, rows("hers_ermanfile").get(0).getDate("startdate"));
        // Exactly one hers_ermanfile row exists, so the skipped bill created none.
        assertEquals(1, rows("hers_ermanfile").size());
    }

    @Test
    void endTaskEndsABillDueTodayOnceAndLeavesLaterOnesPending() {
        DynamicObject a = apply(staff, 32L, day("2024-03-01"));
        DynamicObject b = apply(staff, 33L, day("2024-03-01"));
        ParttimeFileHelper.batchSubmitAndEffectParttime(new DynamicObject[] {a, b});
        DynamicObject dueToday = end(save(APPLY, a), day("2099-06-01"));
        DynamicObject later = end(save(APPLY, b), day("2099-06-01"));
        ParttimeFileHelper.batchEndParttime(Collections.emptyMap(), new DynamicObject[] {dueToday, later});
        dueToday.set("effectdate", TODAY);
        save(END, dueToday);
        save(END, later);

        ParttimeTaskHelper.executeEndEffectTask();
        // The second run changes nothing: the due bill keeps a single ending version ("2,1")
        // rather than gaining a third.
        ParttimeTaskHelper.executeEndEffectTask();
        assertEquals("1", Rows.get(END, dueToday.getLong("id")).getString("partendstatus"));
        assertEquals("0", Rows.get(END, later.getLong("id")).getString("partendstatus"));
        assertEquals("2,1", states("hers_depemphis", a.getLong("adepemp")));
        // The later bill's end version stays pending at 0, beside the effective 1.
        assertEquals("1,0", states("hers_depemphis", b.getLong("adepemp")));
        assertEquals("-1", rows("hers_ermanfile", "depemp", a.getLong("adepemp")).get(0).getString("status"));
        assertEquals("2", Rows.get(APPLY, a.getLong("id")).getString("businessstatus"));
        // The person-role row for role 61 is switched off when the part-time post ends.
        assertEquals("0", rows("hbss_personrolerel", "role", 61L).get(0).getString("enable"));
    }
}
