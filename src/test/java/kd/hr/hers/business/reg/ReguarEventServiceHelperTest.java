/*
 * Drives approved regularization bills through the entry relation history: adding a pending
 * version per bill, moving it when the effect date changes, discarding it, and making it effective
 * directly, by event id or through the scheduled task. Staff supplies each employee's effective
 * rows, and states renders the status values of one entry relation's history rows as a comma list.
 * Every test seeds probation first, because effecting a bill is expected to write the real regular
 * date, number, comment and category onto probation and its history.
 */
package kd.hr.hers.business.reg;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Approved regularization bills applied to the file, directly and by the scheduled task. */
class ReguarEventServiceHelperTest {
    private static final String BILL = "hers_regbasebill";
    private static final String EVENT = "hers_regbillevent";

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Comment 71 and category 72 are the ids bill() references; the probation assertion
        // expects their names, not the ids, to be copied.
        Rows.put("hbss_regcomment", "id", 71L, "name", "良好");
        Rows.put("hbss_regcategory", "id", 72L, "name", "按期转正");
    }

    /** A person on probation with an effective probation row; gives the probation bo. */
    private static long probation(Staff staff) {
        // The effective probation row carries regstatus "1020", the same status bill() puts on the
        // bill.
        return staff.effective("hers_empprobation", "employee", staff.employee, "regstatus", "1020");
    }

    private static DynamicObject bill(Staff staff, Date effectDate, String auditStatus) {
        // The bill number is "R" plus the person id, so the probation assertion can rebuild the
        // expected number.
        return load(BILL, "billno", "R" + staff.person, "person", staff.person, "bemployee", staff.employee,
                "effectdate", effectDate, "regstatus", "1020", "auditstatus", auditStatus, "regcomment", 71L, "regcategory", 72L);
    }

    private static long eventOf(DynamicObject bill) {
        // Reads the event that was created for the bill; unboxing the map value into a long throws
        // NullPointerException when the bill has no event yet.
        return ReguarEventServiceHelper.getRegEventIdByBillId(List.of(bill.getLong("id"))).get(bill.getLong("id"));
    }

    @Test
    void billsOfTwoEmployeesAreAddedMovedAndEffected() {
        Staff a = new Staff();
        Staff b = new Staff();
        long probationA = probation(a);
        probation(b);
        DynamicObject billA = bill(a, day("2024-02-01"), "C");
        DynamicObject billB = bill(b, day("2024-02-01"), "C");
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {billA, billB});
        // Adding the bill keeps the effective version "1" and appends a pending version "0".
        assertEquals("1,0", states("hers_empentrelhis", a.entrel));

        billA.set("effectdate", day("2024-03-01"));
        ReguarEventServiceHelper.updatePersonFileBatch(new DynamicObject[] {billA});
        // The pending row tied to the bill's event through ce takes the new effect date as its
        // bsed.
        assertEquals(day("2024-03-01"), rows("hers_empentrelhis", "ce", eventOf(billA)).get(0).getDate("bsed"));

        ReguarEventServiceHelper.effectPersonFileBatch(new DynamicObject[] {billA, billB});
        // Effecting turns the old version into "2" and the pending one into "1", for each bill of
        // the batch.
        assertEquals("2,1", states("hers_empentrelhis", a.entrel));
        assertEquals("2,1", states("hers_empentrelhis", b.entrel));
        assertEquals("1/1", event(EVENT, eventOf(billB)));
        DynamicObject current = Rows.get("hers_empentrel", a.entrel);
        assertEquals(10102020L, current.getLong("laborrelstatus"));
        // The regular date is March, the moved date, not February, showing the update step reached
        // the entry relation.
        assertEquals(day("2024-03-01"), current.getDate("regulardate"));
        DynamicObject prob = Rows.get("hers_empprobation", probationA);
        assertEquals(day("2024-03-01") + "/R" + a.person + "/良好/按期转正", prob.getDate("realregulardate") + "/"
                + prob.getString("number") + "/" + prob.getString("regcomment") + "/" + prob.getString("regcategory"));
        // The probation history row of the probation bo records the bill's event in ce.
        assertEquals(eventOf(billA), rows("hers_empprobationhis", "bo", probationA).get(0).getLong("ce"));
    }

    @Test
    void billsAreDiscardedSavedAndEffectedOrEffectedByEvent() {
        Staff c = new Staff();
        Staff d = new Staff();
        probation(c);
        long probationD = probation(d);
        DynamicObject billC = bill(c, day("2024-02-01"), "C");
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {billC});
        long eventC = eventOf(billC);
        ReguarEventServiceHelper.discardRegPersonFileBatch(new DynamicObject[] {billC});
        // Discarding marks the pending version "-1", and the event is expected to read "-1/-1".
        assertEquals("1,-1", states("hers_empentrelhis", c.entrel));
        assertEquals("-1/-1", event(EVENT, eventC));
        // A new bill for the same employee is added and effected in one call: the old version
        // becomes "2", the discarded "-1" stays, and a third row "1" is appended.
        ReguarEventServiceHelper.saveAndEffectPersonFile(new DynamicObject[] {bill(c, day("2024-02-01"), "C")});
        assertEquals("2,-1,1", states("hers_empentrelhis", c.entrel));

        // The effect date lies far ahead, yet effecting by event id still applies it and writes
        // that date as the real regular date.
        DynamicObject billD = bill(d, day("2099-02-01"), "C");
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {billD});
        ReguarEventServiceHelper.effectPersonFileByEvent(eventOf(billD));
        assertEquals("2,1", states("hers_empentrelhis", d.entrel));
        assertEquals(day("2099-02-01"), Rows.get("hers_empprobation", probationD).getDate("realregulardate"));

        Staff quitting = new Staff();
        // An existing pending version "0" on the entry relation makes adding a bill throw with the
        // message below.
        Rows.put("hers_empentrelhis", "bo", quitting.entrel, "employee", quitting.employee, "datastatus", "0");
        assertEquals("已存在待生效的数据版本！", assertThrows(KDBizException.class, () -> ReguarEventServiceHelper
                .addNewPersonFileBatch(new DynamicObject[] {bill(quitting, day("2024-02-01"), "C")})).getMessage());
    }

    @Test
    void scheduledTaskEffectsTheApprovedBillsDueToday() {
        // Truncated to the day so the bill's effect date matches the day the task is expected to
        // pick.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        Staff a = new Staff();
        Staff b = new Staff();
        long probationA = probation(a);
        probation(b);
        DynamicObject billA = bill(a, today, "C");
        // Bill B has audit status "B", unlike A's "C"; the task leaves it untouched: regstatus
        // stays "1020", history stays "1,0" and no trace is written.
        DynamicObject billB = bill(b, today, "B");
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {billA, billB});

        new RegularizationTaskServerHelper().execute(RequestContext.get(), new HashMap<>());
        // The task sets bill A's regstatus to "1040", and queryRegularStatus reports the same
        // value for the employee.
        assertEquals("1040/1020", Rows.get(BILL, billA.getLong("id")).getString("regstatus") + "/"
                + Rows.get(BILL, billB.getLong("id")).getString("regstatus"));
        assertEquals("2,1", states("hers_empentrelhis", a.entrel));
        assertEquals("1,0", states("hers_empentrelhis", b.entrel));
        assertEquals("1040", RegPeronalBillHelper.queryRegularStatus(a.employee));
        assertEquals(today, Rows.get("hers_empprobation", probationA).getDate("realregulardate"));
        assertTrue(RegTraceServiceHelper.isExistTrace(a.employee));
        assertFalse(RegTraceServiceHelper.isExistTrace(b.employee));
    }

    @Test
    void aBillWithoutPendingHistoryIsReportedByEmployee() {
        Staff a = new Staff();
        Staff b = new Staff();
        probation(a);
        probation(b);
        DynamicObject billA = bill(a, day("2024-02-01"), "C");
        DynamicObject billB = bill(b, day("2024-02-01"), "C");
        // Only bill A gets a pending version, so updating both throws a message naming b's
        // employee.
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {billA});
        assertEquals("存在无法转正的企业人员：" + b.employee, assertThrows(KDBizException.class,
                () -> ReguarEventServiceHelper.updatePersonFileBatch(new DynamicObject[] {billA, billB})).getMessage());
    }

    @Test
    void aFailingScheduledRunReportsTheFailureAndChangesNoBill() {
        Staff a = new Staff();
        probation(a);
        DynamicObject billA = bill(a, HRDateTimeUtils.truncateDate(new Date()), "C"); // no pending version to effect
        // With no pending version the task throws, and bill A's regstatus is still "1020".
        assertThrows(KDException.class,
                () -> new RegularizationTaskServerHelper().execute(RequestContext.get(), new HashMap<>()));
        assertEquals("1020", Rows.get(BILL, billA.getLong("id")).getString("regstatus"));
    }
}
