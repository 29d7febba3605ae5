/*
 * Checks the lookups that regularization bills rely on, against rows seeded through Rows: ER files
 * by person, entry relations and labor relation statuses by employee, apply bills filtered by
 * audit status, and an employee's regular status. A single test seeds each table just before
 * calling the helper that reads it, so later steps reuse E1, E2, P1 and P2.
 */
package kd.hr.hers.business.reg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

/** The files, entry relations, apply bills and statuses that the regularization bills look up. */
class RegBillLookupTest {
    private static final long E1 = 901L, E2 = 902L, P1 = 911L, P2 = 912L;

    @BeforeEach
    void setUp() {
        // Resets the seeded rows between tests so the sizes and counts asserted below see only
        // this test's data.
        Rows.reset();
    }

    @Test
    void lookupsFindTheRowsOfTheGivenEmployees() {
        // The file type is marked primary and given one assignment row, then saved so that both
        // files below can refer to its id.
        DynamicObject type = new HRBaseServiceHelper("hers_erfiletype").generateEmptyDynamicObject();
        type.set("isprimary", "1");
        DynamicObject assign = type.getDynamicObjectCollection("erfiletypeassign").addNew();
        assign.set("laborreltypecls", 1010L);
        assign.set("labrelstatusprd", 1020L);
        new HRBaseServiceHelper("hers_erfiletype").saveOne(type);
        long pos = Rows.put("hers_empposorgrel", "position", 41L, "adminorg", 31L);
        long file = Rows.put("hers_ermanfile", "person", P1, "employee", E1, "org", 5L, "status", "1",
                "filetype", type.getLong("id"), "empposrel", pos);
        // P2's file has status "0", and the map is expected to hold one entry, so only P1's file
        // with status "1" comes back.
        Rows.put("hers_ermanfile", "person", P2, "employee", E2, "status", "0", "filetype", type.getLong("id"));
        Map<Long, Object> files = RegBillServiceHelper.getERFileRel(List.of(P1, P2));
        assertEquals(1, files.size());
        Map<?, ?> first = (Map<?, ?>) files.get(P1);
        // Position 41 and admin org 31 are not set on the file itself; they are expected to come
        // from the position relation the file links through empposrel.
        assertEquals(file + "/5/41/31/" + E1, first.get("id") + "/" + first.get("org") + "/" + first.get("position")
                + "/" + first.get("adminorg") + "/" + first.get("employee"));

        Rows.put("hers_empentrel", "employee", E1, "person", P1, "laborrelstatus", 10102010L);
        Rows.put("hers_empentrel", "employee", E2, "person", P2);
        assertEquals(1, RegBillServiceHelper.getEmpentrelByEmployee(List.of(E1)).length);
        // E2's entry relation has no laborrelstatus, and the expected map keeps its key with an
        // empty string rather than dropping it.
        assertEquals(Map.of(String.valueOf(E1), "10102010", String.valueOf(E2), ""),
                RegPeronalBillHelper.queryLaborRelStatusByEmployeeId(List.of(E1, E2)));

        Rows.put("hers_regapplysource", "bemployee", E1, "auditstatus", "A", "regcategory", 1L);
        Rows.put("hers_regapplysource", "bemployee", E1, "auditstatus", "C");
        // The second argument compares audit status: "=" with an empty value returns both of E1's
        // bills, and "!=" with "C" leaves only the bill in status "A".
        assertEquals(2, RegPeronalBillHelper.queryRegApplyInfo(E1, "=", "").length);
        assertEquals(1, RegPeronalBillHelper.queryRegApplyInfo(E1, "!=", "C").length);
        // E2 has no apply bill, and the expected result is an empty string, not null.
        assertEquals("", RegPeronalBillHelper.queryRegularStatus(E2));
    }
}
