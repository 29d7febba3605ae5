/*
 * Drives TransferFileHelper through the life of intra, cross-out and transfer-in bills built on
 * Staff fixtures. It checks the history rows, files, events and bill statuses the helper leaves.
 * bill() fills the after-transfer fields with fixed ids and dates, pair() links a cross-out bill
 * and its transfer-in bill both ways before saving them, and the small readers reread stored rows
 * or take the first match. The tests cover submit-and-effect with due and undue dates and a cross
 * pair that waits until both sides are audited and due. They also cover resubmission rewriting
 * pending history, revoke against abandon, and the row generators and event lookups.
 */
package kd.hr.hers.business.transfer.event;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Transfer bills submitted, taking effect, resubmitted, revoked and abandoned. */
class TransferFileHelperTest {
    static final String INTRA = "hers_intratransferbill";
    static final String OUT = "hers_crosstransferbill";
    static final String IN = "hers_transferinbill";
    /** Staff.states() after an intra transfer took effect, while it waits, and after a cross pair took effect. */
    static final String INTRA_ENDED = "1 1 2,1 2,1 2,1 1 2,1";
    static final String INTRA_PENDING = "1 1 1,0 1,0 1,0 1 1,0";
    static final String CROSS_ENDED = "1 2,1 2,1 2,1 2,1 1 2,1";
    static final Date DUE = day("2024-04-01");
    static final Date LATER = day("2998-01-01");

    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.put("hers_erfiletype", "id", 1010L, "isprimary", "1", "laborreltype", 101010L, "priority", 1L);
    }

    /** A bill moving the staff to org 33, company 22, position 43 and job 54, out and in on DUE. */
    static DynamicObject bill(String entity, Staff s, long type, Object... more) {
        // Before-ids come from the staff; the job goes from 51 to 54, lastworkday 2024-03-31 is
        // the day before DUE, and auditstatus defaults to C.
        DynamicObject bill = load(entity, "billno", "T" + s.person, "person", s.person, "bemployee", s.employee,
                "bcmpemp", s.cmpemp, "bdepemp", s.depemp, "transfertype", type, "auditstatus", "C",
                "aadminorg", 33L, "acompany", 22L, "aposition", 43L, "bjob", 51L, "ajob", 54L, "ajobscm", 52L,
                "ajobhrbu", 53L, "isjobchange", true, "ptransferoutdate", DUE, "ptransferindate", DUE,
                "lastworkday", day("2024-03-31"));
        // The extras are name/value pairs set after the defaults, so they override them; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return bill;
    }

    /** A saved cross-out bill (index 0) and its linked transfer-in bill (index 1). */
    static DynamicObject[] pair(Staff s, String outAudit, String inAudit, Date inDate) {
        DynamicObject out = bill(OUT, s, 1020L, "auditstatus", outAudit);
        // The in bill links back to the out bill by id before either is saved, so load must
        // already have given both bills their ids.
        DynamicObject in = bill(IN, s, 1030L, "auditstatus", inAudit, "ptransferindate", inDate,
                "transferbill", out.getLong("id"));
        out.set("transferinbill", in.getLong("id"));
        // Both bills are saved only after the two links are set, so the stored rows point at each
        // other.
        return new DynamicObject[] {save(OUT, out), save(IN, in)};
    }

    static DynamicObject save(String entity, DynamicObject bill) {
        new HRBaseServiceHelper(entity).saveOne(bill);
        return bill;
    }

    static DynamicObject[] both(DynamicObject... bills) {
        return bills;
    }

    static long eventOf(String eventEntity, DynamicObject bill) {
        // Takes the first event row whose sourcebill is this bill; one throws
        // IndexOutOfBoundsException when there is none.
        return one(eventEntity, "sourcebill", bill.getLong("id")).getLong("id");
    }

    static String status(String entity, DynamicObject bill) {
        // Reads transferstatus from the stored row, not from the object the test holds.
        return Rows.get(entity, bill.getLong("id")).getString("transferstatus");
    }

    static DynamicObject one(String entity, String field, Object value) {
        return rows(entity, field, value).get(0);
    }

    @Test
    void intraBillsAreSubmittedAndTheDueOnesTakeEffect() {
        Staff a = new Staff();
        Staff b = new Staff();
        Rows.put("hbss_personrolerel", "role", 11L, "person", a.person, "enable", "1");
        DynamicObject billA = bill(INTRA, a, 1010L);
        // a holds role 11 before the transfer, which the effect is expected to disable, and is to
        // be granted role 12 on the after side.
        billA.getDynamicObjectCollection("bworkroleentry").addNew().set("bworkrole", 11L);
        billA.getDynamicObjectCollection("aworkroleentry").addNew().set("aworkrole", 12L);
        DynamicObject billB = bill(INTRA, b, 1010L, "ptransferoutdate", LATER);
        // billB's out date is LATER, so the call submits both bills but effects only billA: billA
        // reaches status 2 and billB waits at 4.
        TransferFileHelper.batchSubmitAndEffectTransfer(both(billA, billB));

        assertEquals(INTRA_ENDED, a.states());
        assertEquals("1/1", event("hers_transferevent", eventOf("hers_transferevent", billA)));
        assertEquals("2 4", billA.getString("transferstatus") + " " + billB.getString("transferstatus"));
        assertEquals(33L, Rows.get("hers_depemp", billA.getLong("adepemp")).getLong("adminorg"));
        DynamicObject file = one("hers_ermanfile", "employee", a.employee);
        assertEquals(billA.getLong("adepemp"), file.getLong("depemp"));
        assertEquals(DUE, file.getDate("startdate"));
        assertEquals("0", one("hbss_personrolerel", "role", 11L).getString("enable"));
        assertEquals(a.employee, one("hbss_personrolerel", "role", 12L).getLong("employee"));

        assertEquals(INTRA_PENDING, b.states());
        // effectTransfer takes billB into effect even though its out date is still LATER.
        TransferFileHelper.effectTransfer(billB);
        assertEquals(INTRA_ENDED, b.states());
        assertEquals("1/1", event("hers_transferevent", eventOf("hers_transferevent", billB)));
    }

    @Test
    void aLinkedCrossPairTakesEffectOnceBothBillsAreAuditedAndDue() {
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject[] pairA = pair(a, "C", "B", DUE);
        DynamicObject[] pairB = pair(b, "C", "B", LATER);
        DynamicObject[] outs = {pairA[0], pairB[0]};
        // The in bills are still at audit status B, so neither pair can take effect and both out
        // bills only reach status 1.
        TransferFileHelper.batchSubmitEffectTransferOut(outs);
        assertEquals("1 1", outs[0].getString("transferstatus") + " " + outs[1].getString("transferstatus"));
        // Saved so the stored out bills hold status 1 before their in bills are submitted.
        new HRBaseServiceHelper(OUT).save(outs);
        DynamicObject[] ins = {Rows.get(IN, pairA[1].getLong("id")), Rows.get(IN, pairB[1].getLong("id"))};
        Arrays.stream(ins).forEach(in -> in.set("auditstatus", "C"));
        TransferFileHelper.batchSubmitEffectTransferIn(ins);

        // a: both bills audited and due, so both take effect; b waits for its transfer-in date
        assertEquals(CROSS_ENDED, a.states());
        // The out bill object was not passed to the in-bill submission, so its new status 2 can
        // only be seen in storage.
        assertEquals("2 2", ins[0].getString("transferstatus") + " " + status(OUT, outs[0]));
        // Pair A's new company relation points to company 22 and becomes the cmpemp of a's file.
        assertEquals(22L, Rows.get("hers_cmpemp", ins[0].getLong("acmpemp")).getLong("company"));
        assertEquals(ins[0].getLong("acmpemp"), one("hers_ermanfile", "employee", a.employee).getLong("cmpemp"));
        assertEquals("1/1", event("hers_transferoutevent", eventOf("hers_transferoutevent", outs[0])));
        assertEquals("1 1,0 1,0 1,0 1,0 1 1,0", b.states());
        assertEquals("4 4", ins[1].getString("transferstatus") + " " + status(OUT, outs[1]));
        // doEffectCrossBill effects pair B directly from the stored out bill and its in bill,
        // although the in date is still LATER.
        TransferFileHelper.doEffectCrossBill(Rows.get(OUT, outs[1].getLong("id")), ins[1]);
        assertEquals(CROSS_ENDED, b.states());

        // the transfer-in bill submitted first; once the out bill is audited, both wait as "4"
        Staff c = new Staff();
        DynamicObject[] pairC = pair(c, "B", "C", LATER);
        TransferFileHelper.batchSubmitEffectTransferIn(both(pairC[1]));
        assertEquals("1", pairC[1].getString("transferstatus"));
        save(IN, pairC[1]).set("auditstatus", "C");
        pairC[0].set("auditstatus", "C");
        TransferFileHelper.batchSubmitEffectTransferOut(both(pairC[0]));
        assertEquals("4 4", pairC[0].getString("transferstatus") + " " + status(IN, pairC[1]));
    }

    /** The change records of a bill: event entity/class, and their data status. */
    static String records(DynamicObject bill) {
        // One entry per hers_filechgred row of the bill, in stored order, joined by commas.
        return rows("hers_filechgred", "bill", bill.getLong("id")).stream()
                .map(dy -> dy.getString("evententity") + "/" + dy.getString("pchgcls") + "/" + dy.getString("datastatus"))
                .collect(Collectors.joining(","));
    }

    static DynamicObjectCollection of(DynamicObject bill) {
        // Wraps one bill in a new collection, because the update helpers below take a
        // DynamicObjectCollection rather than an array.
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.add(bill);
        return bills;
    }

    @Test
    void aResubmittedBillRewritesItsPendingHistory() {
        Staff a = new Staff();
        DynamicObject intra = bill(INTRA, a, 1010L, "ptransferoutdate", LATER);
        TransferFileHelper.batchSubmitTransfer(both(intra));
        // The bill is stored with the first submission's values. Audit status G and the new org,
        // out date and last work day are then set on the held object only.
        save(INTRA, intra).set("auditstatus", "G");
        intra.set("aadminorg", 34L);
        intra.set("ptransferoutdate", day("2024-05-01"));
        intra.set("lastworkday", day("2024-04-30"));
        // Resubmitting rewrites the pending rows with org 34 and takes them into effect, the new
        // out date no longer being LATER.
        TransferFileHelper.batchSubmitAndEffectTransfer(both(intra));
        assertEquals(INTRA_ENDED, a.states());
        assertEquals(34L, Rows.get("hers_depemp", intra.getLong("adepemp")).getLong("adminorg"));
        // The staff's old department relation ends on the new last work day, 2024-04-30.
        assertEquals(day("2024-04-30"), Rows.get("hers_depemp", a.depemp).getDate("enddate"));

        Staff b = new Staff();
        DynamicObject in = bill(IN, b, 1030L, "ptransferindate", day("2998-04-01"));
        TransferFileHelper.batchSubmitTransferCrossIn(both(in));
        in.set("aadminorg", 35L);
        in.set("acompany", 21L);
        in.set("ptransferindate", day("2998-07-01"));
        // Updates the pending history of the already submitted in bill in place: the rows keep
        // datastatus 0 and take org 35, company 21 and the 2998-07-01 start.
        TransferFileHelper.batchUpdateHisForTransferIn(of(in));
        assertEquals(35L, one("hers_depemphis", "bo", in.getLong("adepemp")).getLong("adminorg"));
        DynamicObject cmp = one("hers_cmpemphis", "bo", in.getLong("acmpemp"));
        assertEquals("21 0 " + day("2998-07-01"), cmp.getLong("company") + " " + cmp.getString("datastatus") + " " + cmp.getDate("startdate"));
        assertEquals("hers_transferinevent/pchgcls_transferin/0", records(in));

        Staff c = new Staff();
        DynamicObject out = bill(OUT, c, 1020L);
        TransferFileHelper.batchSubmitTransferCrossOut(both(out));
        out.set("lastworkday", day("2024-03-15"));
        TransferFileHelper.batchUpdateHisForTransferOut(of(out));
        // Index 1 is the second company-relation history row of c's relation, and it carries the
        // new last work date.
        assertEquals(day("2024-03-15"), rows("hers_cmpemphis", "bo", c.cmpemp).get(1).getDate("lastworkdate"));
        assertEquals("hers_transferoutevent/pchgcls_transferout/0", records(out));
    }

    @Test
    void revokeDiscardsThePendingHistoryAndAbandonOnlyEndsTheEvent() {
        Staff a = new Staff();
        Staff b = new Staff();
        DynamicObject[] intra = {bill(INTRA, a, 1010L), bill(INTRA, b, 1010L)};
        TransferFileHelper.batchSubmitTransfer(intra);
        // Revoke and abandon are applied to one bill each, so their effects can be told apart
        // below.
        TransferFileHelper.batchRevokeTransferIntra(both(intra[0]));
        TransferFileHelper.batchAbandonTransferIntra(both(intra[1]));
        // Revoke sets every pending history row of a to -1 and the event to -1/-1, while abandon
        // leaves b's rows pending and only sets its event to -1/0.
        assertEquals("1 1 1,-1 1,-1 1,-1 1 1,-1", a.states());
        assertEquals("-1/-1", event("hers_transferevent", eventOf("hers_transferevent", intra[0])));
        assertEquals(INTRA_PENDING, b.states());
        assertEquals("-1/0", event("hers_transferevent", eventOf("hers_transferevent", intra[1])));

        Staff c = new Staff();
        Staff d = new Staff();
        DynamicObject[] outs = {bill(OUT, c, 1020L), bill(OUT, d, 1020L)};
        TransferFileHelper.batchSubmitTransferCrossOut(outs);
        // The operation name decides the outcome: invalidexternal discards c's pending rows as a
        // revoke does, while abandon leaves d's at 0 and only ends the event.
        TransferFileHelper.batchAbandonTransferCrossOut(both(outs[0]), "invalidexternal");
        TransferFileHelper.batchAbandonTransferCrossOut(both(outs[1]), "abandon");
        assertEquals("1 1,-1 1,-1 1,-1 1,-1 1 1", c.states());
        assertEquals("1 1,0 1,0 1,0 1,0 1 1", d.states());
        assertEquals("-1/0", event("hers_transferoutevent", eventOf("hers_transferoutevent", outs[1])));

        DynamicObject in = bill(IN, new Staff(), 1030L);
        TransferFileHelper.batchSubmitTransferCrossIn(both(in));
        TransferFileHelper.batchRevokeTransferCrossIn(both(in));
        assertEquals("-1", states("hers_cmpemphis", in.getLong("acmpemp")));
        assertEquals("-1/-1", event("hers_transferinevent", eventOf("hers_transferinevent", in)));

        // Each invalid call logs an invalidexternal operation under the bill's entity, in call
        // order.
        TransferFileHelper.invokeInvalidOp(intra[1].getLong("id"));
        TransferFileHelper.batchInvokeCrossoutInvalidOp(Arrays.asList(outs[1].getLong("id")));
        TransferFileHelper.batchInvokeCrossinInvalidOp(Arrays.asList(in.getLong("id")));
        assertEquals(INTRA + "," + OUT + "," + IN, rows("bos_operationlog", "operation", "invalidexternal")
                .stream().map(dy -> dy.getString("entity")).collect(Collectors.joining(",")));
    }

    @Test
    void theNewHistoryRowsAndTheEventsOfABillFollowFromIt() {
        Staff s = new Staff();
        // The after-side employee, company relation 71 and department relation 72 are given
        // directly, and the bill carries an inspection deadline.
        DynamicObject bill = bill(IN, s, 1030L, "aemployee", s.employee, "acmpemp", 71L, "adepemp", 72L,
                "isinspection", true, "inspectdeadline", day("2024-07-01"));
        // The id 9 passed in becomes the row's ce; bo is the bill's acmpemp 71, and company is its
        // acompany 22.
        DynamicObject cmp = TransferWriteFileHelper.generateCmpemp(bill, 9L, new HRBaseServiceHelper("hers_cmpemphis"));
        assertEquals("71 22 9 0", cmp.getLong("bo") + " " + cmp.getLong("company") + " " + cmp.getLong("ce") + " "
                + cmp.getString("datastatus"));
        assertEquals(DUE, cmp.getDate("startdate"));
        bill.set("aposition", null);
        bill.set("bposition", 42L);
        // With aposition null, the department relation takes the before position 42.
        DynamicObject dep = TransferWriteFileHelper.generateDepemp(bill, 9L, new HRBaseServiceHelper("hers_depemphis"));
        assertEquals("72 71 33 42", dep.getLong("bo") + " " + dep.getLong("cmpemp") + " " + dep.getLong("adminorg") + " "
                + dep.getLong("position"));
        DynamicObject pos = TransferWriteFileHelper.generateEmppos(bill, 9L, new HRBaseServiceHelper("hers_empposorgrelhis"));
        // depemp and job follow the bill's adepemp 72 and ajob 54.
        assertEquals("72 54 1010", pos.getLong("depemp") + " " + pos.getLong("job") + " " + pos.getLong("postype"));
        DynamicObject all = TransferWriteFileHelper.generateEmpPosAll(bill, 9L, new HRBaseServiceHelper("hers_emporgrelallhis"));
        // endprobation takes the bill's inspectdeadline, 2024-07-01.
        assertEquals(day("2024-07-01"), all.getDate("endprobation"));
        DynamicObject job = TransferWriteFileHelper.generateJobRel(bill, 9L, new HRBaseServiceHelper("hers_empjobrelhis"));
        assertEquals("54 52 53", job.getLong("job") + " " + job.getLong("jobscm") + " " + job.getLong("hrbu"));
        bill.set("ajob", null);
        // Without an after job, no job relation row is generated and null is returned.
        assertNull(TransferWriteFileHelper.generateJobRel(bill, 9L, new HRBaseServiceHelper("hers_empjobrelhis")));

        HRBaseServiceHelper events = new HRBaseServiceHelper("hers_transferinevent");
        long older = Rows.put("hers_transferinevent", "sourcebill", bill.getLong("id"), "sourceentity", IN, "status", "0",
                "createtime", new Date(1000L));
        long newer = Rows.put("hers_transferinevent", "sourcebill", bill.getLong("id"), "sourceentity", IN, "status", "0",
                "createtime", new Date(2000L));
        // Of the two status-0 events of the bill, getEvent returns the newer by createtime.
        assertEquals(newer, TransferEventHelper.getEvent(bill.getLong("id"), "0", events, IN).getLong("id"));
        TransferEventHelper.changeEventState(bill.getLong("id"), "0", "1", events, IN);
        assertEquals("1", Rows.get("hers_transferinevent", newer).getString("status"));
        // Only the older event is still at status 0 after the change, so it is the first one
        // returned.
        assertEquals(older, TransferEventHelper.getEventsByBills(Arrays.asList(bill.getLong("id")), "0", events, IN)[0]
                .getLong("id"));
        // Events also match on sourceentity, so the same bill id under OUT finds none.
        assertNull(TransferEventHelper.getEvent(bill.getLong("id"), "0", events, OUT));
    }
}
