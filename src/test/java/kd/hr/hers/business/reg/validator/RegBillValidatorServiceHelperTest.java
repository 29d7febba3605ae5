/*
 * Covers the checks run before a regularization bill: a pending transfer, quit bills and non-entry
 * history, other regularization bills by audit status, and a pending history version or workflow
 * instance for a bill. Each check returns the blocking employees, bill fields or a message, and
 * null or an empty result when nothing blocks.
 */
package kd.hr.hers.business.reg.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.reg.ReguarEventServiceHelper;
import kd.hr.hers.testutil.Rows;

/** The checks before a regularization bill: transfer, quit, other bills and pending regularization. */
class RegBillValidatorServiceHelperTest {
    private static final long E1 = 951L, E2 = 952L, E3 = 953L, P1 = 961L, P2 = 962L;

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Person names are seeded because the expected messages and maps show names, not ids.
        Rows.put("hers_person", "id", P1, "name", "张三");
        Rows.put("hers_person", "id", P2, "name", "李四");
    }

    @Test
    void anEmployeeInTransferOrQuitIsReported() {
        // Pending position history rows (datastatus "0") link through ce to change records; only
        // E1's change class is the transfer one, E2's is part-time.
        Rows.put("hers_empposorgrelhis", "employee", E1, "datastatus", "0", "ce", 31L);
        Rows.put("hers_filechgred", "event", 31L, "pchgcls", "pchgcls_transfer");
        Rows.put("hers_empposorgrelhis", "employee", E2, "datastatus", "0", "ce", 32L);
        Rows.put("hers_filechgred", "event", 32L, "pchgcls", "pchgcls_parttime");
        Rows.put("hers_basetransferbill", "bemployee", E1, "billno", "T1", "person", P1);
        assertEquals(List.of(E1), RegBillValidatorServiceHelper.batchValidatTransferByEmployee(List.of(E1, E2)));
        // The map is built from E1's transfer bill, with the person id replaced by the seeded
        // name.
        assertEquals(Map.of("billno", "T1", "person", "张三", "employee", E1),
                RegBillValidatorServiceHelper.validatorTransferByEmployee(List.of(E1, E2)));
        // E2's pending change is not a transfer, so no map is returned.
        assertNull(RegBillValidatorServiceHelper.validatorTransferByEmployee(List.of(E2)));

        // E2 has a quit bill in status "B" with quitstatus "1" and a pending non-entry history
        // row; E3 has a bill in status "C" with quitstatus "4".
        Rows.put("hers_quitapplybill_view", "bemployee", E2, "person", P2, "billno", "Q2", "auditstatus", "B", "quitstatus", "1");
        Rows.put("hers_quitapplybill_view", "bemployee", E3, "person", P2, "billno", "Q3", "auditstatus", "C", "quitstatus", "4");
        Rows.put("hers_empnonentrelhis", "preemployee", E2, "datastatus", "0");
        assertEquals("检测到李四已发生离职事务，单据编码为Q2，不可发起转正！", RegBillValidatorServiceHelper.getQuitMsg(List.of(E2)));
        // isQuited returns null for E2 but a message for E3, while getQuitMsg and validatExistQuit
        // both report E2.
        assertNull(RegBillValidatorServiceHelper.isQuited(List.of(E2)));
        assertEquals("该员工已离职", RegBillValidatorServiceHelper.isQuited(List.of(E3)));
        assertEquals(List.of(E2), RegBillValidatorServiceHelper.validatExistQuit(List.of(E1, E2)));
    }

    @Test
    void otherRegularizationBillsAndPendingRegularizationBlock() {
        // Three bills: R1 in status "A", R2 in "B", and R3 in "C" with regstatus "1040".
        Rows.put("hers_regapplysource", "bemployee", E1, "person", P1, "billno", "R1", "auditstatus", "A", "creator", 1L);
        Rows.put("hers_regapplysource", "bemployee", E2, "person", P2, "billno", "R2", "auditstatus", "B", "creator", 2L);
        Rows.put("hers_regapplysource", "bemployee", E3, "billno", "R3", "auditstatus", "C", "regstatus", "1040");
        // E3's bill does not block, so the message comes from E1's bill in status "A" alone.
        assertEquals("你已发起一张暂存单据，不可重复发起", RegBillValidatorServiceHelper.getRegMsg(
                RegBillValidatorServiceHelper.getExistRegBillByCondition(List.of(E1, E3), Collections.emptyList())));
        assertEquals("检测到李四存在其他的转正事务，单据编码为R2，不可重复发起！", RegBillValidatorServiceHelper.getRegMsg(
                RegBillValidatorServiceHelper.getExistRegBillByCondition(List.of(E2), Collections.emptyList())));
        // The extra filter excludes only billno "R0", so both bills remain, and with two employees
        // the message names no one.
        assertEquals("该员工已有流程中的单据不能发起转正", RegBillValidatorServiceHelper.getRegMsg(
                RegBillValidatorServiceHelper.getExistRegBillByCondition(List.of(E1, E2),
                        List.of(new QFilter("billno", "!=", "R0")))));
        // E3 alone finds no blocking bill, giving an empty array rather than null.
        assertEquals(0, RegBillValidatorServiceHelper.getExistRegBillByCondition(List.of(E3), Collections.emptyList()).length);

        Staff staff = new Staff();
        long bill = Rows.put("hers_regbasebill", "billno", "R4", "person", staff.person, "bemployee", staff.employee,
                "effectdate", Staff.day("2024-02-01"));
        // Before any pending history is written for the bill, no conflict is reported.
        assertNull(RegBillValidatorServiceHelper.validateSameEventConflict(List.of(staff.employee)));
        ReguarEventServiceHelper.addNewPersonFileBatch(new DynamicObject[] {Rows.get("hers_regbasebill", bill)});
        // Once a pending version exists, the conflict message is returned even though E1, also
        // passed, has none.
        assertEquals("该员工已有流程中的单据不能发起转正",
                RegBillValidatorServiceHelper.validateSameEventConflict(List.of(staff.employee, E1)));
        // Of the ids passed, only the bill with history comes back; 5L is dropped and a null
        // second argument is accepted.
        assertEquals(List.of(bill), RegBillValidatorServiceHelper.isHisExistsBatch(List.of(bill, 5L), null));
        assertFalse(RegBillValidatorServiceHelper.validatIsExistWf(String.valueOf(bill)));
        // A workflow instance whose business key is the bill id as a string makes the check true.
        Rows.put("wf_processinstance", "businesskey", String.valueOf(bill));
        assertTrue(RegBillValidatorServiceHelper.validatIsExistWf(String.valueOf(bill)));
    }
}
