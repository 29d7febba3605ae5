/*
 * Exercises the part-time lookups against one Staff record. It first reads the primary position
 * and the entry relation, and finds no invalid position. Next it reads the rows that a submitted
 * and effected apply bill leaves behind. Last, it generates an end bill from a plain map and finds
 * it again through its part-time department row.
 */
package kd.hr.hers.business.parttime.service;

import static kd.hr.hers.business.parttime.PartBills.*;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.parttime.event.ParttimeFileHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** The part-time lookups and the approved end bill made for another flow. */
class ParttimeServiceHelperTest {
    private Staff staff;

    @BeforeEach
    void setUp() {
        Rows.reset();
        staff = new Staff();
        settings();
    }

    @Test
    void lookupsFindThePrimaryAndPartTimeRecordsAndTheGeneratedEndBill() {
        assertEquals(staff.depemp, ParttimeServiceHelper.getEmpposorgrel(staff.employee).getLong("depemp"));
        assertNull(ParttimeServiceHelper.getEmpposorgrelInvalid(staff.employee));
        // 101010 is the labor relation type that Staff writes on its entry relation row.
        assertEquals(101010L, ParttimeServiceHelper.getEmpentrel(staff.employee).getLong("laborreltype"));

        DynamicObject bill = apply(staff, 32L, day("2024-03-01"));
        ParttimeFileHelper.batchSubmitAndEffectParttime(new DynamicObject[] {bill});
        // Reading the bill back from the store picks up adepemp, the part-time department row that
        // the effect created.
        long depemp = save(APPLY, bill).getLong("adepemp");
        assertEquals(32L, ParttimeServiceHelper.getPartEmpposorgrel(depemp).getLong("adminorg"));
        assertEquals("1", ParttimeServiceHelper.getPartEmpposorgrelHis(depemp).getString("datastatus"));
        // 53 is the hrbu on the job row that Staff creates.
        assertEquals(53L, ParttimeServiceHelper.getParttimeErManFile(depemp).getLong("org"));
        assertEquals("C", ParttimeServiceHelper.queryAuditStatusByBillIds(Collections.singletonList(bill.getLong("id")))
                .get(0).getString("auditstatus"));

        Map<String, Object> info = new HashMap<>();
        info.put("person", staff.person);
        info.put("employee", staff.employee);
        info.put("depemp", depemp);
        info.put("bposition", 42L);
        info.put("enddate", day("2024-06-30"));
        info.put("lastworkdate", day("2024-06-30"));
        // The map carries only ids and dates; the generated bill's bdepemp equals the map's depemp
        // entry.
        DynamicObject endBill = ParttimeServiceHelper.genParttimeEndBill(info);
        assertEquals(depemp, endBill.getLong("bdepemp"));
        save(END, endBill);
        DynamicObject found = ParttimeServiceHelper.getParttimeEndBill(depemp);
        assertEquals(endBill.getLong("id"), found.getLong("id"));
        // The effect date comes out one day after the map's end date.
        assertEquals(day("2024-07-01"), found.getDate("effectdate"));
    }
}
