/*
 * Builds manage bills for two retirees from their submitted apply bills, then makes the retirement
 * effective through them. The checks cover the manage and apply bill statuses, each Staff history
 * table, the retirement event, the ER file and its history, the role relation and the new
 * employee's admin org.
 */
package kd.hr.hers.business.retire.service;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static kd.hr.hers.business.personnelchange.Staff.event;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.testutil.Rows;

/** Manage bills made from apply bills, and the retirement taking effect through them. */
class RetManageServiceTest {
    /**
     * Seven "2,1" groups: the expected staff.states() once the retirement takes effect.
     */
    private static final String ENDED = "2,1 2,1 2,1 2,1 2,1 2,1 2,1";

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /** "file status/ended by the retirement event, role enable/end date, admin org of the new employee". */
    static String after(Retiree retiree) {
        // The file history row's lee is compared with the retiree's event, to see which event
        // ended it.
        DynamicObject fileHis = rows("hers_ermanfilehis", "bo", retiree.file).get(0);
        DynamicObject role = rows("hbss_personrolerel", "employee", retiree.employee).get(0);
        // The admin org history is read by the new employee id from the apply bill, not the old
        // employee.
        DynamicObject org = rows("hers_aftadminorghis", "employee", retiree.bill.getLong("newemployee")).get(0);
        return Rows.get("hers_ermanfile", retiree.file).getString("status") + "/" + (fileHis.getLong("lee") == retiree.event) + ","
                + role.getString("enable") + "/" + role.getDate("enddate") + "," + org.getLong("affiliateadminorg");
    }

    @Test
    void twoManageBillsAreMadeAndTakeEffect() {
        Retiree ann = new Retiree("Ann", "C");
        Retiree bob = new Retiree("Bob", "C");
        for (Retiree retiree : List.of(ann, bob)) {
            // An enabled role relation for each employee, so the test can see it switched off with
            // an end date.
            Rows.put("hbss_personrolerel", "role", 3L, "employee", retiree.employee, "enable", "1");
        }
        DynamicObject[] bills = Retiree.manageBills(ann, bob);
        // Digits are removed from the bill number so only its prefix is checked; each manage bill
        // links to its apply bill and person, with mretirestatus "1" and creator "1".
        assertEquals(List.of(ann.bill.getPkValue() + "/" + ann.person + "/RETIREMANAGEBILL/1/1",
                bob.bill.getPkValue() + "/" + bob.person + "/RETIREMANAGEBILL/1/1"), List.of(bills).stream()
                .map(b -> String.join("/", b.getString("retireapplyid"), b.getString("person"), b.getString("billno").replaceAll("\\d", ""),
                        b.getString("mretirestatus"), b.getString("creator"))).collect(Collectors.toList()));
        // Manage bills come back in the same order as the retirees passed.
        assertEquals(ann.bill.getLong("newemployee"), bills[0].getLong("newemployee"));

        RetManageService.getInstance().effectRetire(bills);
        // After effect, the manage bill reads "3" and its apply bill's retirestatus "2".
        assertEquals("3/2", Rows.get("hers_retiremanagebill", (Long) bills[1].getPkValue()).getString("mretirestatus")
                + "/" + Rows.get("hers_retireapplybill", (Long) bob.bill.getPkValue()).getString("retirestatus"));
        assertEquals(ENDED, ann.staff.states());
        assertEquals(ENDED, bob.staff.states());
        assertEquals("1/1", event("hers_retireevent", ann.event));
        // File status "-1"; history ended by the retirement event; role enable "0" with end date
        // equal to the apply bill's last work date; admin org 31 from baffiliateadminorg.
        assertEquals("-1/true,0/" + day("2024-06-30") + ",31", after(ann));
    }
}
