/*
 * Covers QuitDataOperationService end to end with Staff fixtures, whose states() string summarizes
 * seven history records as status pairs. syncPersonFileData writes pending history from submitted
 * apply bills and re-dates it on resubmit. effectPersonFile and effectPersonFileByBillId end that
 * history and, except for the rehire case, create a quit file. The disCard methods void the
 * history. syncData turns apply bills into transaction bills, each with collaboration rows or an
 * immediate quit file.
 */
package kd.hr.hers.business.quit.service;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Effect a quit, void quit history, apply bill to transaction bill, history on (re)submit. */
class QuitDataOperationServiceTest {
    /**
     * The states() string for a staff member whose quit was submitted but has not taken effect.
     */
    private static final String PENDING = "1,0 1,0 1,0 1,0 1,0 1,0 1,0";
    /**
     * The states() string once the quit has taken effect; after a discard the pairs read "1,-1"
     * instead.
     */
    private static final String ENDED = "2,1 2,1 2,1 2,1 2,1 2,1 2,1";
    private final QuitDataOperationService service = QuitDataOperationService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
        RequestContext.set(new RequestContext());
        // One primary file type row with priority 1 is seeded for every test.
        Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 101020L, "priority", 1L);
    }

    /**
     * lastworkdate is one day (86400000 ms) before the expected quit date. For 2024-05-01 that is
     * midnight of 2024-04-30, and aemployee is a fresh id.
     */
    private static DynamicObject apply(Staff staff, String quitDate) {
        return load("hers_quitapplybill", "billno", "Q" + staff.person, "person", staff.person, "bemployee", staff.employee,
            "aemployee", ORM.Store.nextId(), "badminorg", 31L, "expectquitdate", day(quitDate),
            "lastworkdate", new Date(day(quitDate).getTime() - 86400000L));
    }

    /** The transaction bill of a submitted apply bill. */
    private static long transact(Staff staff, DynamicObject apply) {
        // Stands in for the transaction bill that submission would create: effective 2024-06-01,
        // with 2024-05-31 as the last work day.
        return Rows.put("hers_quittransactionbill", "apply", apply.getLong("id"), "billno", "T" + staff.person,
            "person", staff.person, "bemployee", staff.employee, "aemployee", apply.getLong("aemployee"), "badminorg", 31L,
            "effectdate", day("2024-06-01"), "actuallastworkdate", day("2024-05-31"), "entrydate", START, "org", 1001L);
    }

    private static long eventOf(DynamicObject apply) {
        // Finds the id of the quit event created for the apply bill.
        return PersonnelChangeServiceHelper.getEventId("hers_quitbillevent", apply.getLong("id"));
    }

    @Test
    void submittedQuitsAreRedatedOnResubmitAndEffectedWithAQuitFile() {
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject applyA = apply(a, "2024-05-01");
        DynamicObject applyB = apply(b, "2024-05-01");
        // One call handles both bills, and each staff member gets pending history; the event's
        // statuses read "0/0".
        service.syncPersonFileData(new DynamicObject[] {applyA, applyB});
        assertEquals(PENDING, a.states());
        assertEquals(PENDING, b.states());
        long event = eventOf(applyA);
        assertEquals("0/0", event("hers_quitbillevent", event));

        // Resubmitting with a later quit date re-dates the records already written for the same
        // event instead of adding new ones.
        applyA.set("expectquitdate", day("2024-06-01"));
        service.syncPersonFileData(new DynamicObject[] {applyA});
        DynamicObject ending = rows("hers_depemphis", "ce", event).get(0);
        // The history ends the day before the new quit date, 2024-05-31.
        assertEquals(day("2024-05-31"), ending.getDate("enddate"));
        DynamicObject entrel = rows("hers_empentrelhis", "ce", event).get(0);
        // The entry-relation history ends on 2024-05-31, and its successor version starts on
        // 2024-06-01.
        assertEquals(day("2024-05-31") + " " + day("2024-06-01"), entrel.getDate("enddate") + " " + entrel.getDate("bsed"));
        DynamicObject record = rows("hers_filechgred", "event", event).get(0);
        // The change record is tagged as a quit that came from an apply bill.
        assertEquals("pchgcls_quit hers_quitapplybill", record.getString("pchgcls") + " " + record.getString("billsource"));

        long bill = transact(a, applyA);
        // Contact, credential, person number and gender rows give the quit file something to copy.
        Rows.put("hers_percontact", "person", a.person, "phone", "139");
        Rows.put("hers_percre", "person", a.person, "number", "X1");
        Rows.put("hers_person", "id", a.person, "number", "A1");
        Rows.put("hers_pernontsprop", "person", a.person, "gender", "2");
        // Effecting by transaction bill touches only staff a; b stays pending and the event moves
        // to "1/1".
        assertTrue(service.effectPersonFileByBillId(bill, a.employee));
        assertEquals(ENDED, a.states());
        assertEquals(PENDING, b.states());
        assertEquals("1/1", event("hers_quitbillevent", event));
        DynamicObject file = rows("hers_quitfile", "quitbill", bill).get(0);
        // The quit file copies the apply bill number and the gender row "2"; jobhrbu and the
        // service length come from the fixture's data.
        assertEquals("Q" + a.person + " 2 53 4", file.getString("quitapplynumber") + " " + file.getString("gender") + " "
            + file.getString("jobhrbu") + " " + file.getBigDecimal("entservicelen").intValue());
        assertEquals("139", rows("hers_quitfilecontact", "quitfile", file.getLong("id")).get(0).getString("phone"));
        assertEquals(1, rows("hers_quitfilepercre", "quitfile", file.getLong("id")).size());
        // The contact is copied into hers_quitfilecontact, and the original hers_percontact row
        // stays, so there is still exactly one.
        assertEquals(1, rows("hers_percontact").size());
        // The after-quit org version for the apply bill's aemployee becomes active.
        assertEquals("1", rows("hers_aftadminorghis", "employee", applyA.getLong("aemployee")).get(0).getString("datastatus"));
        // Bill id 0 matches no bill, so the call returns false.
        assertFalse(service.effectPersonFileByBillId(0L, a.employee));
        // Effecting by event id alone ends b's history too.
        service.effectPersonFile(eventOf(applyB));
        assertEquals(ENDED, b.states());
    }

    @Test
    void quitHistoryIsVoidedByTransactionBillApplyBillOrInBatch() {
        Staff[] staff = {new Staff(), new Staff(), new Staff(), new Staff()};
        DynamicObject[] applies = new DynamicObject[4];
        long[] bills = new long[4];
        for (int i = 0; i < 4; i++) {
            applies[i] = apply(staff[i], "2024-05-01");
            bills[i] = transact(staff[i], applies[i]);
        }
        // All four apply bills are submitted in one call before any is voided.
        service.syncPersonFileData(applies);
        // The event id is read before the discard so it can be checked afterwards.
        long voided = eventOf(applies[1]);
        // bills[0] is voided by transaction bill id, applies[1] by apply bill id, and bills[2] and
        // bills[3] below in one batch; every path is expected to give the same "1,-1" states.
        service.disCardPersonFileByTranId(bills[0]);
        service.disCardPersonFileByApplyId(applies[1].getLong("id"));
        assertEquals("1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1", staff[0].states());
        assertEquals("-1/-1", event("hers_quitbillevent", voided));

        service.disCardPersonFileBatch(new Long[] {bills[2], bills[3]});
        for (int i = 2; i < 4; i++) {
            assertEquals("1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1", staff[i].states());
            // For batch-voided staff the event is looked up by its source apply bill id.
            assertEquals("-1/-1", event("hers_quitbillevent", rows("hers_quitbillevent", "sourcebill", applies[i].getLong("id")).get(0).getLong("id")));
        }
    }

    @Test
    void applyBillsBecomeTransactionBillsWithCollaboratorsOrAQuitFile() {
        Staff a = new Staff();
        DynamicObject apply = apply(a, "2024-05-01");
        // applytype "1" with org 1001 sends the bill down the collaboration path.
        apply.set("applytype", "1");
        apply.set("org", 1001L);
        // Two sub-entries with sublinkstatus "1" and "0"; only the "1" entry, named IT1, becomes a
        // collaboration row.
        for (String status : new String[] {"1", "0"}) {
            DynamicObject entry = new DynamicObject(null);
            entry.set("sublinkstatus", status);
            entry.set("sublinktransactor_id", 701L);
            entry.set("sublinkname", "IT" + status);
            apply.getDynamicObjectCollection("quitapplysubentry").add(entry);
        }
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hers_quitapplybill").saveOne(apply);
        service.syncData(new DynamicObject[] {apply});
        // syncData also moves the apply bill to quitstatus "2".
        assertEquals("2", Rows.get("hers_quitapplybill", apply.getLong("id")).getString("quitstatus"));
        DynamicObject bill = rows("hers_quittransactionbill", "apply", apply.getLong("id")).get(0);
        // The transaction bill starts at auditstatus "A" and copies the person, employee and
        // expected quit date.
        assertEquals("A " + a.person + " " + a.employee, bill.getString("auditstatus") + " " + bill.getLong("person")
            + " " + bill.getLong("bemployee"));
        assertEquals(day("2024-05-01"), bill.getDate("expectquitdate"));
        DynamicObject colla = rows("hers_quitcolla", "quittransactentry", bill.getLong("id")).get(0);
        // The collaboration row takes its name and transactor from the sub-entry and its org from
        // the apply bill.
        assertEquals("IT1 701 1001", colla.getString("collalinkname") + " " + colla.getLong("transactor") + " " + colla.getLong("org"));

        Staff b = new Staff();
        DynamicObject offline = apply(b, "2024-05-01");
        // applytype "3" with quitstatus "4" and an effect date gives a transaction bill that is
        // already audited ("C"), has a quit file and has no collaboration rows.
        for (Object[] value : new Object[][] {{"applytype", "3"}, {"quitstatus", "4"}, {"prequittype", 101010L},
            {"effectdate", day("2024-05-01")}, {"org", 1001L}}) {
            offline.set((String) value[0], value[1]);
        }
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hers_quitapplybill").saveOne(offline);
        Rows.put("hers_percontact", "person", b.person, "phone", "138");
        Rows.put("hers_percre", "person", b.person, "number", "X2");
        service.syncData(new DynamicObject[] {offline});
        DynamicObject offlineBill = rows("hers_quittransactionbill", "apply", offline.getLong("id")).get(0);
        assertEquals("C", offlineBill.getString("auditstatus"));
        assertEquals(1, rows("hers_quitfile", "quitbill", offlineBill.getLong("id")).size());
        assertTrue(rows("hers_quitcolla", "quittransactentry", offlineBill.getLong("id")).isEmpty());
    }

    @Test
    void aRehireQuitTakesEffectWithoutAQuitFile() {
        Staff a = new Staff();
        DynamicObject apply = apply(a, "2024-05-01");
        service.syncPersonFileData(new DynamicObject[] {apply});
        long bill = transact(a, apply);
        DynamicObject tran = Rows.get("hers_quittransactionbill", bill);
        // With prequittype 104010 set on the transaction bill and saved, effecting still ends all
        // history but creates no quit file.
        tran.set("prequittype", 104010L);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hers_quittransactionbill").saveOne(tran);
        Rows.put("hers_percontact", "person", a.person, "phone", "139");
        Rows.put("hers_percre", "person", a.person, "number", "X1");
        assertTrue(service.effectPersonFileByBillId(bill, a.employee));
        assertEquals(ENDED, a.states());
        assertTrue(rows("hers_quitfile", "quitbill", bill).isEmpty());
    }
}
