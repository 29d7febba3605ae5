/*
 * Drives the retirement services through Retiree fixtures, with each test starting from
 * Rows.reset. One test effects a retirement from its manage bills and reads it back through three
 * lookups: the employee of an apply bill, the new file by id, and the manage bill of a person. The
 * other discards two apply bills in a single batch call. It expects each person's history rows,
 * event and file-info history to be marked -1.
 */
package kd.hr.hers.business.retire.service;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static kd.hr.hers.business.personnelchange.Staff.event;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.testutil.Rows;

/** The retirement's history rows, their discard, and the lookups on what it wrote. */
class RetireEventServiceTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void theRetiredFileAndItsBillsAreFoundAgain() {
        Retiree ann = new Retiree("Ann", "C");
        DynamicObject[] bills = Retiree.manageBills(ann);
        // The lookup runs before effectRetire, so the apply bill's primary key must already
        // resolve to Ann's employee.
        assertEquals(ann.employee, RetireServiceHelper.queryEmployeeIdBySelectedDataId((Long) ann.bill.getPkValue())
                .getLong("employee"));
        RetManageService.getInstance().effectRetire(bills);

        long newEmployee = ann.bill.getLong("newemployee");
        // The file history row tied to Ann's event by ce names, through bo, the file the effect
        // wrote; that id is what getRetireFileById is given.
        long newFile = rows("hers_ermanfilehis", "ce", ann.event).get(0).getLong("bo");
        List<Map<String, Object>> files = RetireChgOrgHelper.getInstance().getRetireFileById(List.of(newFile));
        assertEquals(List.of(Map.of("employee", newEmployee, "effectdate", day("2024-07-01"), "adminorg", 31L,
                "person", ann.person, "empnumber", "E" + ann.person)), files);
        assertEquals(bills[0].getString("billno"), RetireServiceHelper.getRetireManageBillId(ann.person).getString("billno"));
    }

    @Test
    void twoApplyBillsAreDiscardedAtOnce() {
        Retiree ann = new Retiree("Ann", "B");
        Retiree bob = new Retiree("Bob", "B");
        Retiree.manageBills(ann, bob);
        RetireEventService.batchDiscardRetire(new DynamicObject[] {ann.bill, bob.bill});
        for (Retiree retiree : List.of(ann, bob)) {
            assertEquals("1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1", retiree.staff.states());
            assertEquals("-1/-1", event("hers_retireevent", retiree.event));
            assertEquals("-1", rows("hers_retirefileinfohis", "ce", retiree.event).get(0).getString("datastatus"));
        }
    }
}
