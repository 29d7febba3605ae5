/*
 * Tests the retirement flow of PersonnelChangeService against rows that are cleared before each
 * test. One test runs a full sequence: add, update and effect a retirement, reject a second
 * retirement, discard one, retire a staff whose job-relation rows were deleted, and batch-effect
 * two events. Each step checks the Staff's states() string, the status of the event row and the
 * dates copied from the bill into the history rows.
 */
package kd.hr.hers.business.personnelchange.service;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Retirement through PersonnelChangeService. */
class RetireChangeTest {
    /**
     * The states() string the test expects after a retirement takes effect: all seven groups read
     * "2,1".
     */
    private static final String ENDED = "2,1 2,1 2,1 2,1 2,1 2,1 2,1";
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();

    @BeforeEach
    void setUp() {
        // Clears all stored rows so that ids and states from an earlier test cannot change the
        // expected strings.
        Rows.reset();
    }

    private static DynamicObject bill(Staff staff) {
        // Each bill gets a fresh newemployee id from ORM.Store.nextId(), so the retirement writes
        // to its own new employee bo. The retire date is 2024-07-01 and the last work day is the
        // day before.
        return load("hers_retireapplybill", "billno", "RT" + staff.person,
                "person", staff.person, "employee", staff.employee, "newemployee", ORM.Store.nextId(), "adminorg", 31L,
                "retiredate", day("2024-07-01"), "lastworkdate", day("2024-06-30"));
    }

    private static String versions(String hisEntity, long eventId) {
        // Reads datastatus from the first row of hisEntity whose ce field equals the event.
        return rows(hisEntity, "ce", eventId).get(0).getString("datastatus");
    }

    @Test
    void retirementIsAddedUpdatedEffectedDiscardedAndBatchEffected() {
        Staff a = new Staff();
        long partTime = a.effective("hers_depemp", "employee", a.employee, "cmpemp", a.cmpemp, "adminorg", 32L,
                "postype", 1020L, "isprimary", "0");
        DynamicObject billA = bill(a);
        long eventA = service.addNewHisForRetire(billA);
        assertEquals("1,0 1,0 1,0 1,0 1,0 1,0 1,0", a.states());
        assertEquals("0", versions("hers_ermanfilehis", eventA));
        assertEquals("0/0", event("hers_retireevent", eventA));

        // The dates move a month later and update must carry them into the pending rows. The
        // retire file gets 2024-08-01, the new employee's startdate and bsed become 2024-08-01,
        // and each depemp ending row keeps START with enddate 2024-07-31 and bsed 2024-08-01.
        billA.set("retiredate", day("2024-08-01"));
        billA.set("lastworkdate", day("2024-07-31"));
        service.updateHisForRetire(billA);
        DynamicObject retireFile = rows("hers_retirefileinfohis", "ce", eventA).get(0);
        assertEquals(day("2024-08-01"), retireFile.getDate("retiredate"));
        assertEquals(billA.getLong("newemployee"), retireFile.getLong("employee"));
        DynamicObject newEmployee = rows("hers_employeehis", "bo", billA.getLong("newemployee")).get(0);
        assertEquals(List.of(day("2024-08-01"), day("2024-08-01")), List.of(newEmployee.getDate("startdate"),
                newEmployee.getDate("bsed")));
        for (long depemp : new long[] {a.depemp, partTime}) {
            // The test expects the second row of each depemp bo to be the ending version that
            // update rewrites.
            DynamicObject ending = rows("hers_depemphis", "bo", depemp).get(1);
            assertEquals(List.of(START, day("2024-07-31"), day("2024-08-01")), List.of(ending.getDate("startdate"),
                    ending.getDate("enddate"), ending.getDate("bsed")));
        }
        service.effectHisForRetire(eventA);
        assertEquals(day("2024-07-31"), Rows.get("hers_cmpemp", a.cmpemp).getDate("enddate"));
        assertEquals(ENDED, a.states());
        assertEquals("2,1", states("hers_depemphis", partTime));
        assertEquals("1", versions("hers_ermanfilehis", eventA));
        assertEquals("1/1", event("hers_retireevent", eventA));
        assertEquals("2", Rows.get("hers_cmpemp", a.cmpemp).getString("businessstatus"));
        // After the retirement takes effect, the staff's company row has an enddate and
        // businessstatus "2", and a new retirement bill for the same staff is rejected with this
        // message.
        assertEquals("无可以终止的公司人员！", assertThrows(KDBizException.class,
                () -> service.addNewHisForRetire(bill(a))).getMessage());

        Staff b = new Staff();
        long eventB = service.addNewHisForRetire(bill(b));
        service.discardHisForRetireApplyBill(eventB);
        assertEquals("1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1", b.states());
        assertEquals("-1", versions("hers_ermanfilehis", eventB));
        assertEquals("-1/-1", event("hers_retireevent", eventB));

        Staff noJob = new Staff();
        // Deletes every job-relation history row of noJob. Add and update still succeed, and the
        // company history is left with one effective row and one pending row.
        ORM.Store.deleteWhere("hers_empjobrelhis", new QFilter[] {new QFilter("bo", "=", noJob.jobrel)});
        DynamicObject billNoJob = bill(noJob);
        service.addNewHisForRetire(billNoJob);
        service.updateHisForRetire(billNoJob);
        assertEquals("1,0", states("hers_cmpemphis", noJob.cmpemp));

        Staff c = new Staff();
        Staff d = new Staff();
        List<Long> events = List.of(service.addNewHisForRetire(bill(c)), service.addNewHisForRetire(bill(d)));
        // Batch effect over the two events must leave both staffs in the same ENDED state that
        // single effect gives.
        service.batchEffectHisForRetire(events);
        assertEquals(ENDED, c.states());
        assertEquals(ENDED, d.states());
        assertEquals("1/1", event("hers_retireevent", events.get(1)));
    }
}
