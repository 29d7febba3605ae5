/*
 * Ends one person's employment with a quit bill. The quit touches all seven record chains that
 * Staff creates, plus any part-time department and position rows. Adding appends a pending version
 * to each chain and creates a new employee bo. Redating moves the pending endings, effecting
 * settles them, and discarding marks them -1.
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
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Ending employment by a quit bill through PersonnelChangeService. */
class QuitChangeTest {
    /**
     * Old version 2 and new version 1, for each of the seven Staff chains in the order states()
     * uses.
     */
    private static final String ENDED = "2,1 2,1 2,1 2,1 2,1 2,1 2,1";
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Each bill gets a fresh aemployee id, which becomes the bo of the employee row the quit
     * writes.
     */
    private static DynamicObject bill(Staff staff, long quitType) {
        return load("hers_quitapplybill", "billno", "Q" + staff.person,
                "person", staff.person, "bemployee", staff.employee, "aemployee", ORM.Store.nextId(), "badminorg", 31L,
                "prequittype", quitType, "expectquitdate", day("2024-05-01"), "lastworkdate", day("2024-04-30"));
    }

    private static long eventOf(DynamicObject bill) {
        return PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", bill.getLong("id"));
    }

    @Test
    void quitIsAddedRedatedEffectedDiscardedOrSavedEffective() {
        Staff a = new Staff();
        // Adds a second, non-primary department row and position row, so the quit has two rows to
        // end in each of those chains.
        long partTime = a.effective("hers_depemp", "employee", a.employee, "cmpemp", a.cmpemp, "adminorg", 32L,
                "postype", 1020L, "isprimary", "0");
        a.effective("hers_empposorgrel", "employee", a.employee, "depemp", partTime, "adminorg", 32L, "company", 21L,
                "postype", 1020L, "position", 42L, "isprimary", "0");
        DynamicObject billA = bill(a, 0L);
        service.addNewHisForQuit(billA);
        long eventA = eventOf(billA);
        assertEquals("1,0 1,0 1,0 1,0 1,0 1,0 1,0", a.states());
        assertEquals("0", states("hers_employeehis", billA.getLong("aemployee")));
        assertEquals("0/0", event("hers_quitbillevent", eventA));

        // Redating touches only the versions written by this event, found by ce equal to the event
        // id.
        service.modifyEffectDateForQuit(eventA, day("2024-05-30"), day("2024-06-01"));
        for (String his : new String[] {"hers_depemphis", "hers_empposorgrelhis"}) {
            List<DynamicObject> endings = rows(his, "ce", eventA);
            assertEquals(2, endings.size());
            for (DynamicObject ending : endings) {
                // The end date is the day before the new effect date, bsed is that effect date,
                // and lastworkdate is the first date passed.
                assertEquals(List.of(day("2024-05-31"), day("2024-06-01"), day("2024-05-30")),
                        List.of(ending.getDate("enddate"), ending.getDate("bsed"), ending.getDate("lastworkdate")));
            }
        }
        service.effectHisForQuit(eventA);
        assertEquals(ENDED, a.states());
        assertEquals("1/1", event("hers_quitbillevent", eventA));
        assertEquals("2", Rows.get("hers_employee", a.employee).getString("businessstatus"));
        // The new employee row starts on the redated effect date.
        assertEquals(day("2024-06-01"), Rows.get("hers_employee", billA.getLong("aemployee")).getDate("startdate"));
        // Once the employment has ended, a second quit for the same person is refused.
        assertEquals("无可以终止的企业人员！", assertThrows(KDBizException.class,
                () -> service.addNewHisForQuit(bill(a, 0L))).getMessage());

        Staff b = new Staff();
        DynamicObject billB = bill(b, 0L);
        service.addNewHisForQuit(billB);
        long eventB = eventOf(billB);
        service.discardHisForQuit(eventB);
        // Discarding leaves the old versions at 1 and marks each pending version -1.
        assertEquals("1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1", b.states());
        assertEquals("-1/-1", event("hers_quitbillevent", eventB));

        Staff c = new Staff();
        DynamicObject billC = bill(c, 103010L);
        service.saveAndEffectHisForQuit(billC);
        assertEquals(ENDED, c.states());
        // With quit type 103010, the entry relation ends with status 30103010; bill a used type 0.
        assertEquals(30103010L, Rows.get("hers_empentrel", c.entrel).getLong("laborrelstatus"));
        assertEquals("1/1", event("hers_quitbillevent", PersonnelChangeServiceHelper.getEventId("hers_quitbillevent",
                billC.getLong("id"))));
    }
}
