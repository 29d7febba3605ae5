/*
 * Tests three kinds of transfer through PersonnelChangeService: intra-company, out of the company
 * and into another company. Each kind goes through single add and effect, batch add and effect,
 * discard and save-and-effect. Every bill is built by one helper, and each event is then looked up
 * from its bill id. The asserts compare the Staff's states() string per kind, the event status,
 * the change-record class and the org, company and end dates written to the main rows. The
 * intra-transfer test also checks that a batch holding one invalid bill is rejected.
 */
package kd.hr.hers.business.personnelchange.service;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Transfers inside the company, out of it and into another, single and batch. */
class TransferChangeTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Calls named(...) with the org ids (21, 33) and the position id (43) that every bill
        // points at.
        named("haos_adminorg", 21L, 33L);
        named("hbss_position", 43L);
    }

    /** A bill moving the staff to org 33, position 43 and job 54 from 2024-04-01 (last day 03-31). */
    private static DynamicObject bill(String entity, Staff staff) {
        // One bill shape serves all three transfer entities. The employee is the same before and
        // after the transfer, while acmpemp and adepemp are fresh ids, so the after-change company
        // and department rows are new bos. The effect and transfer-out date is 2024-04-01 and the
        // last work day is 2024-03-31.
        return load(entity, "billno", "T" + staff.person, "person", staff.person,
                "bemployee", staff.employee, "aemployee", staff.employee, "bcmpemp", staff.cmpemp,
                "bdepemp", staff.depemp, "acmpemp", ORM.Store.nextId(), "adepemp", ORM.Store.nextId(),
                "aadminorg", 33L, "acompany", 21L, "aposition", 43L, "bjob", 51L, "ajob", 54L, "ajobscm", 52L,
                "ajobhrbu", 53L, "isjobchange", true, "ptransferoutdate", day("2024-04-01"),
                "lastworkday", day("2024-03-31"), "effectdate", day("2024-04-01"));
    }

    private static List<Long> events(String eventEntity, DynamicObject... bills) {
        // Looks up each bill's event by bill id, in bill order, so get(1) is the second bill's
        // event.
        return Arrays.stream(bills).map(bill -> PersonnelChangeServiceHelper.getEventId(eventEntity, bill.getLong("id")))
                .collect(Collectors.toList());
    }

    /** The event entity and class of an event's change records. */
    private static String records(long eventId) {
        // Joins each change record of the event as "evententity/pchgcls" with commas. The asserts
        // expect exactly one record per event.
        return rows("hers_filechgred", "event", eventId).stream()
                .map(dy -> dy.getString("evententity") + "/" + dy.getString("pchgcls")).collect(Collectors.joining(","));
    }

    private static Date lastWorkDate(String hisEntity, long bo) {
        // Takes the lastworkdate of the bo's second row, which the test expects to be the ending
        // version.
        return rows(hisEntity, "bo", bo).get(1).getDate("lastworkdate");
    }

    @Test
    void intraTransferSingleAndBatch() {
        // After an intra transfer, the groups at positions 1, 2 and 6 keep a single row, and the
        // other four end with "2,1".
        String ended = "1 1 2,1 2,1 2,1 1 2,1";
        Staff a = new Staff();
        DynamicObject billA = bill("hers_intratransferbill", a);
        service.addNewHisForTransfer(billA);
        long eventA = events("hers_transferevent", billA).get(0);
        assertEquals("1 1 1,0 1,0 1,0 1 1,0", a.states());
        assertEquals("0/0", event("hers_transferevent", eventA));
        service.effectHisForTransfer(eventA, true);
        assertEquals(ended, a.states());
        assertEquals("1/1", event("hers_transferevent", eventA));
        // The new depemp bo takes org 33 from aadminorg, and the old depemp is ended on the bill's
        // last work day, 2024-03-31.
        assertEquals(33L, Rows.get("hers_depemp", billA.getLong("adepemp")).getLong("adminorg"));
        assertEquals(day("2024-03-31"), Rows.get("hers_depemp", a.depemp).getDate("enddate"));

        Staff b = new Staff();
        Staff c = new Staff();
        DynamicObject[] bills = {bill("hers_intratransferbill", b), bill("hers_intratransferbill", c)};
        service.batchAddNewHisForTransfer(bills);
        List<Long> events = events("hers_transferevent", bills);
        assertEquals(day("2024-03-31"), lastWorkDate("hers_depemphis", c.depemp));
        // The same event list is passed for all three list parameters.
        service.batchEffectHisForTransfer(events, events, events);
        assertEquals(ended, b.states());
        assertEquals(ended, c.states());
        assertEquals("1/1", event("hers_transferevent", events.get(1)));

        Staff d = new Staff();
        DynamicObject billD = bill("hers_intratransferbill", d);
        service.batchAddNewHisForTransfer(new DynamicObject[] {billD});
        List<Long> discarded = events("hers_transferevent", billD);
        // Discard takes three lists, like batch effect, and leaves the four changed groups at
        // "1,-1" and the event at "-1/-1".
        service.batchDiscardHisForTransfer(discarded, discarded, discarded);
        assertEquals("1 1 1,-1 1,-1 1,-1 1 1,-1", d.states());
        assertEquals("-1/-1", event("hers_transferevent", discarded.get(0)));

        Staff e = new Staff();
        DynamicObject billE = bill("hers_intratransferbill", e);
        // Save-and-effect adds and effects in one call, so the new depemp bo has a single row in
        // state "1".
        service.saveAndEffectHisForTransfer(billE);
        assertEquals(ended, e.states());
        assertEquals("1", states("hers_depemphis", billE.getLong("adepemp")));
        assertEquals(33L, Rows.get("hers_depemp", billE.getLong("adepemp")).getLong("adminorg"));
        assertEquals("1/1", event("hers_transferevent", events("hers_transferevent", billE).get(0)));

        Staff f = new Staff();
        DynamicObject[] endedPost = {bill("hers_intratransferbill", f), bill("hers_intratransferbill", e)};
        assertEquals("未找到该部门人员生效中版本！", assertThrows(KDBizException.class,
                () -> service.batchAddNewHisForTransfer(endedPost)).getMessage());
        assertEquals("1", states("hers_depemphis", f.depemp));
    }

    @Test
    void transferOutSingleAndBatch() {
        // Transfer out ends groups 2 to 5, and groups 1, 6 and 7 keep their single row.
        String ended = "1 2,1 2,1 2,1 2,1 1 1";
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject[] bills = {bill("hers_crosstransferbill", a), bill("hers_crosstransferbill", b)};
        service.batchAddNewHisForTransferOut(bills);
        List<Long> events = events("hers_transferoutevent", bills);
        assertEquals("0/0", event("hers_transferoutevent", events.get(0)));
        // Each transfer-out event gets exactly one change record, with class pchgcls_transferout.
        assertEquals("hers_transferoutevent/pchgcls_transferout", records(events.get(0)));
        assertEquals(day("2024-03-31"), lastWorkDate("hers_cmpemphis", b.cmpemp));
        service.batchEffectHisForTransferOut(events);
        assertEquals(ended, a.states());
        assertEquals(ended, b.states());
        assertEquals("1/1", event("hers_transferoutevent", events.get(1)));
        // A second transfer out for staff a is rejected once a's department row has been ended.
        assertEquals("无可以终止的部门人员！", assertThrows(KDBizException.class,
                () -> service.addNewHisForTransferOut(bill("hers_crosstransferbill", a))).getMessage());

        Staff c = new Staff();
        DynamicObject billC = bill("hers_crosstransferbill", c);
        service.addNewHisForTransferOut(billC);
        service.effectHisForTransferOut(events("hers_transferoutevent", billC).get(0));
        assertEquals(ended, c.states());
        assertEquals(day("2024-03-31"), Rows.get("hers_cmpemp", c.cmpemp).getDate("enddate"));
        Staff d = new Staff();
        DynamicObject billD = bill("hers_crosstransferbill", d);
        service.batchAddNewHisForTransferOut(new DynamicObject[] {billD});
        service.batchDiscardHisForTransferOut(events("hers_transferoutevent", billD));
        // Discarding a transfer out leaves the four changed groups at "1,-1".
        assertEquals("1 1,-1 1,-1 1,-1 1,-1 1 1", d.states());

        Staff e = new Staff();
        DynamicObject billE = bill("hers_crosstransferbill", e);
        service.saveAndEffectHisForTransferOut(billE);
        assertEquals(ended, e.states());
        assertEquals(day("2024-03-31"), Rows.get("hers_cmpemp", e.cmpemp).getDate("enddate"));
        assertEquals("1/1", event("hers_transferoutevent", events("hers_transferoutevent", billE).get(0)));
    }

    @Test
    void transferInSingleAndBatch() {
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject[] bills = {bill("hers_transferinbill", a), bill("hers_transferinbill", b)};
        service.batchAddNewHisForTransferIn(bills);
        List<Long> events = events("hers_transferinevent", bills);
        assertEquals("0/0", event("hers_transferinevent", events.get(0)));
        assertEquals("hers_transferinevent/pchgcls_transferin", records(events.get(0)));
        service.batchEffectHisForTransferIn(events, events, events);
        // Transfer in changes only the seventh group, and the new company row takes company 21
        // from acompany.
        assertEquals("1 1 1 1 1 1 2,1", b.states());
        assertEquals(21L, Rows.get("hers_cmpemp", bills[1].getLong("acmpemp")).getLong("company"));
        assertEquals("1/1", event("hers_transferinevent", events.get(1)));

        Staff c = new Staff();
        DynamicObject billC = bill("hers_transferinbill", c);
        service.addNewHisForTransferIn(billC);
        long eventC = events("hers_transferinevent", billC).get(0);
        assertEquals("hers_transferinevent/pchgcls_transferin", records(eventC));
        // After discard, the new cmpemp bo has only one row, in state "-1", and the staff's
        // seventh group reads "1,-1".
        service.discardHisForTransferIn(eventC, true);
        assertEquals("-1", states("hers_cmpemphis", billC.getLong("acmpemp")));
        assertEquals("1 1 1 1 1 1 1,-1", c.states());
        assertEquals("-1/-1", event("hers_transferinevent", eventC));

        Staff d = new Staff();
        DynamicObject billD = bill("hers_transferinbill", d);
        service.saveAndEffectHisForTransferIn(billD);
        assertEquals("1 1 1 1 1 1 2,1", d.states());
        assertEquals("1", states("hers_cmpemphis", billD.getLong("acmpemp")));
        assertEquals(21L, Rows.get("hers_cmpemp", billD.getLong("acmpemp")).getLong("company"));
        assertEquals("1/1", event("hers_transferinevent", events("hers_transferinevent", billD).get(0)));
    }
}
