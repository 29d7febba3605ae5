/*
 * Runs the scheduled retirement confirm task once over four manage bills, each set up for one
 * case. Ann's has status 2 and a past date, Bob's has status 1, Cid's is dated 2999, and Dan's
 * apply bill is discarded beforehand. Only Ann's bill moves to 3, together with her seven history
 * rows and her file. Bob's, Cid's and Dan's bills keep their status, and Cid's and Dan's files
 * stay at 1.
 */
package kd.hr.hers.business.retire.task;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.business.retire.service.RetireEventService;
import kd.hr.hers.testutil.Rows;

/** The scheduled run effects each confirmed manage bill that is due, one by one. */
class RetireConfirmTaskTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void dueConfirmedBillsTakeEffectAndAFailingOneIsLeftAsItWas() {
        Retiree ann = new Retiree("Ann", "C");
        Retiree bob = new Retiree("Bob", "C");
        Retiree cid = new Retiree("Cid", "C");
        Retiree dan = new Retiree("Dan", "C");
        DynamicObject[] bills = Retiree.manageBills(ann, bob, cid, dan);
        for (DynamicObject bill : bills) {
            bill.set("mretirestatus", bill.getLong("person") == bob.person ? "1" : "2");
            bill.set("retiredate", day(bill.getLong("person") == cid.person ? "2999-01-01" : "2024-07-01"));
        }
        // Saved so the stored bills carry the new status and date when the task runs.
        new HRBaseServiceHelper("hers_retiremanagebill").save(bills);
        // Dan's apply bill is discarded, so his manage bill has no pending event to effect
        RetireEventService.batchDiscardRetire(new DynamicObject[] {dan.bill});

        new RetireConfirmTask().execute(RequestContext.get(), new HashMap<>());

        // Statuses are reread from storage in bill order Ann, Bob, Cid, Dan; Bob's 1 and Cid's
        // undue 2 are left as they were.
        assertEquals("3 1 2 2", Stream.of(bills).map(b -> Rows.get("hers_retiremanagebill", (Long) b.getPkValue())
                .getString("mretirestatus")).collect(Collectors.joining(" ")));
        assertEquals(List.of("2,1 2,1 2,1 2,1 2,1 2,1 2,1", "1,0 1,0 1,0 1,0 1,0 1,0 1,0", "1,-1 1,-1 1,-1 1,-1 1,-1 1,-1 1,-1"),
                List.of(ann.staff.states(), cid.staff.states(), dan.staff.states()));
        assertEquals("-1 1 1", Stream.of(ann, cid, dan).map(r -> Rows.get("hers_ermanfile", r.file).getString("status"))
                .collect(Collectors.joining(" ")));
    }
}
