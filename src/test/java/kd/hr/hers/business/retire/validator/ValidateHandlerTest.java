/*
 * Calls ValidateHandler.doValidate on a retirement apply bill, which returns an empty string when
 * nothing blocks it and otherwise one message naming the person and the blocking business. The
 * first test adds blocking rows one at a time and never removes the earlier ones. Each new message
 * therefore shows that its check runs before every check already triggered. The order found this
 * way is leaving, transfer, regularization, part-time in progress, pending part-time end, then an
 * existing retirement bill. The second test checks that an apostrophe in the name reaches the
 * message unchanged.
 */
package kd.hr.hers.business.retire.validator;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.testutil.Rows;

/** The retirement pre-checks, first failed check wins. */
class ValidateHandlerTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void theFirstFailedCheckNamesThePersonAndWhatIsInProgress() {
        Retiree ann = new Retiree("Ann", "A");
        assertEquals("", ValidateHandler.doValidate(ann.bill));

        Rows.put("hers_retireapplybill", "billno", "RA-OLD", "person", ann.person, "auditstatus", "B");
        assertEquals("检测到Ann已存在退休事务，单据编号为RA-OLD，不可重复发起", ValidateHandler.doValidate(ann.bill));

        // The pending-end message needs both the part-time relation with businessstatus 2 and an
        // end bill for the same employee; its date prints as yyyy-MM-dd.
        Rows.put("hers_empposorgrelhis", "employee", ann.employee, "datastatus", "0", "postype", 1020L, "businessstatus", "2");
        Rows.put("hers_parttimeendbill", "bemployee", ann.employee, "auditstatus", "C", "enddate", day("2024-05-31"));
        assertEquals("检测到Ann已有待生效的兼职终止事务，兼职终止日期2024-05-31，请先处理后，再发起退休申请",
                ValidateHandler.doValidate(ann.bill));

        Rows.put("hers_empposorgrelhis", "employee", ann.employee, "datastatus", "0", "postype", 1020L, "businessstatus", "1");
        assertEquals("检测到Ann已有进行中的兼职事务，请先处理后，再发起退休申请", ValidateHandler.doValidate(ann.bill));

        Rows.put("hers_empentrelhis", "employee", ann.employee, "datastatus", "0", "laborrelstatus", 10102020L);
        assertEquals("检测到Ann已有进行中的转正事务，请先处理后，再发起退休申请", ValidateHandler.doValidate(ann.bill));

        Rows.put("hers_empposorgrelhis", "employee", ann.employee, "datastatus", "0", "ce", 77L);
        Rows.put("hers_filechgred", "event", 77L, "pchgcls", "pchgcls_transferout");
        assertEquals("检测到Ann已有进行中的调动事务，请先处理后，再发起退休申请", ValidateHandler.doValidate(ann.bill));

        Rows.put("hers_empnonentrelhis", "preemployee", ann.employee, "laborreltype", 101020L, "datastatus", "0");
        assertEquals("检测到Ann已有进行中的离职事务，请先处理后，再发起退休申请", ValidateHandler.doValidate(ann.bill));
    }

    @Test
    void aNameWithAnApostropheIsShownAsWritten() {
        Retiree o = new Retiree("O'Neil", "A");
        Rows.put("hers_empnonentrelhis", "preemployee", o.employee, "laborreltype", 101020L, "datastatus", "0");
        assertEquals("检测到O'Neil已有进行中的离职事务，请先处理后，再发起退休申请", ValidateHandler.doValidate(o.bill));
    }
}
