/*
 * Exercises the services that record regularization progress: the per-employee process row updated
 * on ask, regularization, exam and exam reminder; the status copied onto probation rows and their
 * current history; and the traces logged for single and batch regularizations. Employees and
 * persons are passed as parallel lists, E1 with P1 and E2 with P2.
 */
package kd.hr.hers.business.reg;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.testutil.Rows;

/** The regularization process of each employee, its probation statuses and the traces. */
class RegProcessTraceServiceHelperTest {
    private static final long E1 = 801L, E2 = 802L, P1 = 811L, P2 = 812L;

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Joins one field of every row of the entity, in the order Rows returns them, so the expected
     * strings list rows in the order they were seeded or created.
     */
    private static String statuses(String entity, String field) {
        return rows(entity).stream().map(dy -> dy.getString(field)).collect(Collectors.joining(","));
    }

    @Test
    void statusesReachTheProcessAndEveryProbationRowOfTheBatch() {
        // Each employee gets a probation row and a current history row (datastatus "1") tied to it
        // through bo.
        for (long employee : new long[] {E1, E2}) {
            long bo = Rows.put("hers_empprobation", "employee", employee, "regstatus", "1010");
            Rows.put("hers_empprobationhis", "bo", bo, "employee", employee, "datastatus", "1", "regstatus", "1010");
        }
        // An extra history row of E1 with datastatus "-2" and no bo; the expected "1020,1020,1010"
        // shows its status is left at "1010" while the current rows change.
        Rows.put("hers_empprobationhis", "employee", E1, "datastatus", "-2", "regstatus", "1010");
        RegProcessServiceHelper.updateWhenAsk(E1, P1, "2");
        RegProcessServiceHelper.updateWhenRegBatch(List.of(E1, E2), List.of(P1, P2), true, "1020");
        RegProcessServiceHelper.updateWhenExamBatch(List.of(E1, E2), List.of(P1, P2), "3");
        RegProcessServiceHelper.updateWhenExamRemindBatch(List.of(E1, E2), List.of(P1, P2));

        List<DynamicObject> processes = rows("hers_regprocess");
        // Four update calls leave two process rows, one per employee, so the later calls are
        // expected to update the rows already present rather than add new ones.
        assertEquals(2, processes.size());
        assertEquals(P2, processes.get(1).getLong("person"));
        // E1's process row carries the result of every call: ask status from updateWhenAsk, "1020"
        // from the regularization batch, "3" from the exam batch and the reminder flag.
        assertEquals("2/1020/3/true", processes.get(0).getString("askstatus") + "/" + processes.get(0).getString("regstatus")
                + "/" + processes.get(0).getString("examstatus") + "/" + processes.get(0).getBoolean("isexamremind"));
        assertEquals("1020,1020", statuses("hers_empprobation", "regstatus"));
        assertEquals("3,3", statuses("hers_empprobation", "examstatus"));
        assertEquals("1020,1020,1010", statuses("hers_empprobationhis", "regstatus"));
        assertEquals("1020", RegPeronalBillHelper.queryRegularStatus(E2));
    }

    @Test
    void everyRegularizationLeavesATrace() {
        assertFalse(RegTraceServiceHelper.isExistTrace(E1));
        RegTraceServiceHelper.logRegular(E1, P1, 1L, "1010");
        RegTraceServiceHelper.logBatchRegular(List.of(E1, E2), List.of(P1, P2), 1L, "1070");
        // The person list is empty while the employee list is not, yet a trace is still expected
        // for E1, giving the third "1070".
        RegTraceServiceHelper.logBatchRegular(List.of(E1), List.of(), 1L, "1070");
        assertTrue(RegTraceServiceHelper.isExistTrace(E2));
        assertEquals("1010,1070,1070", statuses("hers_regtrace", "type"));
        // The person on E2's trace is P2, taken from the same position in the person list.
        assertEquals(P2, rows("hers_regtrace", "bemployee", E2).get(0).getLong("person"));
    }
}
