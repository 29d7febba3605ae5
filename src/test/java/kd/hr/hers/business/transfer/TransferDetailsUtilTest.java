/*
 * Logs operations on transfer bills through TransferDetailsUtil and checks both tables it fills.
 * hers_transferdetails gets one row per logged operation, and hers_transfersummary keeps one row
 * per operator and bill. A summary counts the operations, keeps the earliest time, and takes its
 * person count and type from the latest call or, for batches, from the bill. Operation G removes
 * the bill's summaries for every operator and adds no detail row.
 */
package kd.hr.hers.business.transfer;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.testutil.Rows;

/** Each operation on a transfer bill is logged, and counted once per operator and bill. */
class TransferDetailsUtilTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void operationsAreLoggedAndCountedPerOperatorAndBill() {
        Date first = new Date(1000L);
        TransferDetailsUtil.logDetails(7L, "A", first, 501L, 3, 1010L);
        TransferDetailsUtil.logDetailsNotran(7L, "B", new Date(), 501L, 2, 1010L);
        TransferDetailsUtil.logDetails(8L, "B", new Date(), 501L, 2, 1010L);
        assertEquals(3, rows("hers_transferdetails", "billid", 501L).size());
        DynamicObject summary = rows("hers_transfersummary", "billid", 501L, "operator", 7L).get(0);
        // Operator 7 logged twice, with person counts 3 and then 2, so opnum is 2 and the later
        // count of 2 is kept.
        assertEquals("2/2/1010", summary.getInt("opnum") + "/" + summary.getInt("billpersonnum") + "/"
                + summary.getLong("transfertype"));
        assertEquals(first, summary.getDate("earlyoptime"));
        assertEquals(2, rows("hers_transfersummary", "billid", 501L).size());

        long bill = Rows.put("hers_intratransferbill", "transfertype", 1020L);
        DynamicObject[] bills = {Rows.get("hers_intratransferbill", bill)};
        TransferDetailsUtil.batchLogDetails(7L, "A", first, bills);
        TransferDetailsUtil.batchLogDetails(7L, "C", new Date(), bills);
        // The second detail row takes its type, 1020, from the bill itself.
        assertEquals(1020L, rows("hers_transferdetails", "billid", bill).get(1).getLong("transfertype"));
        assertEquals(2, rows("hers_transfersummary", "billid", bill).get(0).getInt("opnum"));

        TransferDetailsUtil.logDetails(7L, "G", new Date(), 501L, 0, 0L);
        TransferDetailsUtil.batchLogDetails(7L, "G", new Date(), bills);
        assertEquals("0 0 3", rows("hers_transfersummary", "billid", 501L).size() + " " + rows("hers_transfersummary", "billid", bill).size()
                + " " + rows("hers_transferdetails", "billid", 501L).size());
    }
}
