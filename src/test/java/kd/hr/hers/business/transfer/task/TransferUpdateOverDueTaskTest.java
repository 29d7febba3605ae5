/*
 * Seeds intra-company, cross-company and transfer-in bills whose planned dates are either long
 * past or far in the future, runs TransferUpdateOverDueTask once, and checks the three overdue
 * flags it leaves on each bill. setUp empties the in-memory store before each test, so only these
 * six rows exist when the task runs.
 */
package kd.hr.hers.business.transfer.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.testutil.Rows;

/** The scheduled task flags the bills whose planned transfer date has passed. */
class TransferUpdateOverDueTaskTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /** isoverdue, outisoverdue and inisoverdue of a bill, e.g. "1 1 0"; cross-out bills (1020) are saved as such. */
    static String flags(String entity, long id) {
        DynamicObject bill = Rows.get(entity, id);
        // Joining the three flags lets one assertion compare all of them; a bill missing from the
        // store gives null here, and the call throws.
        return bill.getInt("isoverdue") + " " + bill.getInt("outisoverdue") + " " + bill.getInt("inisoverdue");
    }

    @Test
    void billsPastTheirPlannedDateAreFlaggedOverdue() {
        Object past = DynamicObject.toDate("2024-01-01");
        // Year 2998 keeps these dates in the future on any realistic run day, so a row that uses
        // it is not flagged because of its own date.
        Object later = DynamicObject.toDate("2998-01-01");
        long intra = Rows.put("hers_intratransferbill", "transfertype", 1010L, "transferstatus", "0", "ptransferoutdate", past);
        long out = Rows.put("hers_crosstransferbill", "transfertype", 1020L, "transferstatus", "1", "ptransferoutdate", past);
        // Status "2" with a past date ends as "0 0 0", so the task leaves bills in that status
        // unflagged.
        long done = Rows.put("hers_intratransferbill", "transfertype", 1010L, "transferstatus", "2", "ptransferoutdate", past);
        long notYet = Rows.put("hers_crosstransferbill", "transfertype", 1020L, "transferstatus", "4", "ptransferoutdate", later);
        // This in-bill points at notYet, and its past in date alone turns notYet into "1 0 1",
        // since notYet's own out date is still ahead.
        long in = Rows.put("hers_transferinbill", "transferbill", notYet, "transferstatus", "1", "ptransferindate", past);
        // With a future in date, both this bill and the out bill it points at keep inisoverdue at
        // 0.
        long inLater = Rows.put("hers_transferinbill", "transferbill", out, "transferstatus", "0", "ptransferindate", later);

        new TransferUpdateOverDueTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1 1 1", flags("hers_intratransferbill", intra));
        assertEquals("1 1 0", flags("hers_crosstransferbill", out));
        assertEquals("0 0 0", flags("hers_intratransferbill", done));
        assertEquals("1 0 1", flags("hers_crosstransferbill", notYet));
        assertEquals(1, Rows.get("hers_transferinbill", in).getInt("isoverdue"));
        assertEquals(0, Rows.get("hers_transferinbill", inLater).getInt("isoverdue"));
    }
}
