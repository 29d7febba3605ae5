/*
 * Checks the person lookups that read the tables PersonTables.load() fills: the personal-info and
 * superior queries of PersonInfoService, the basic-info and filter searches of two service
 * helpers, and the quit-bill lookup for employees being transferred. The quit test adds its own
 * entry-history rows and a saved bill on top of those tables before it queries.
 */
package kd.hr.hers.business.file.service.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.dataservice.person.PersonTables;
import kd.hr.hers.business.file.service.PersonInfoSearchServiceHelper;
import kd.hr.hers.business.file.servicehelper.PersonFileMServiceHelper;
import kd.hr.hers.business.file.servicehelper.PersonnelEventServiceHelper;
import kd.hr.hers.testutil.Rows;

class PersonInfoServiceTest {
    @BeforeEach
    void setUp() {
        PersonTables.load();
    }

    @Test
    void personInfoOfAnEmployeeAndOfAPerson() {
        // Results are maps keyed by upper-case column names, and employee 902 yields an empty map,
        // not null, so isEmpty() can be called on it directly.
        Map<String, Object> info = PersonInfoService.getInstance().queryPersonInfoByEmployeeId(901L);
        assertEquals("Alice", info.get("PERSONNAME"));
        assertEquals("ACME", info.get("COMPANYNAME"));
        assertEquals("On duty", info.get("LABORSTATUNAME"));
        assertTrue(PersonInfoService.getInstance().queryPersonInfoByEmployeeId(902L).isEmpty());
        assertEquals("Manager", PersonInfoService.getInstance().querySuperiorLeadersInfo(501L).get(0).get("SUPJOBNAME"));
        assertEquals("Coder", PersonFileMServiceHelper.getPersonBasicInfo(501L).get("POSITIONNAME"));
        assertTrue(PersonFileMServiceHelper.getPersonBasicInfo(503L).isEmpty());
    }

    @Test
    void searchFiltersActivePrimaryPositionsAndNamesTheCompany() {
        Map<String, Object> filter = new HashMap<>();
        filter.put("gender", "女");
        filter.put("company", "ACME");
        List<Map<String, String>> found = PersonInfoSearchServiceHelper.getPersonInfoByFilterString(filter);
        // The search returns rows in no asserted order, so the names are sorted before they are
        // compared.
        assertEquals(List.of("Alice", "Eve"), found.stream().map(r -> r.get("pername")).sorted().collect(Collectors.toList()));
        Map<String, String> alice = found.stream().filter(r -> "E001".equals(r.get("pernumber"))).findFirst().get();
        assertEquals("Dev", alice.get("adminorg"));
        assertEquals("ACME", alice.get("company"));
        assertEquals("3.5", alice.get("entservicelen"));
        assertEquals("已转正", alice.get("regular"));
        // Adding a minimum age of 30 and an education value to the same filter narrows the two
        // earlier matches to E001 alone.
        filter.put("ageFrom", "30");
        filter.put("education", "本科");
        assertEquals(List.of("E001"), PersonInfoSearchServiceHelper.getPersonInfoByFilterString(filter).stream()
            .map(r -> r.get("pernumber")).collect(Collectors.toList()));
        // A null filter is accepted and returns four rows.
        assertEquals(4, PersonInfoSearchServiceHelper.getPersonInfoByFilterString(null).size());
    }

    @Test
    void quitBillsOfEmployeesWithPendingQuitHistory() {
        // Writes one entry-relation history row per employee 101 to 104; only 103 gets
        // laborrelstatus 1010 and only 104 gets datastatus "1", so each of those two differs from
        // 101 and 102 in exactly one field.
        for (long emp = 101; emp <= 104; emp++) {
            Rows.put("hers_empentrelhis", "employee", emp, "laborrelstatus", emp == 103 ? 1010L : 1020L,
                "datastatus", emp == 104 ? "1" : "0");
        }
        HRBaseServiceHelper bills = new HRBaseServiceHelper("hers_quitapplybill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        DynamicObject entry = new HRBaseServiceHelper("quitbillentry").generateEmptyDynamicObject();
        entry.set("person", 101L);
        bill.getDynamicObjectCollection("quitbillentry").add(entry);
        // The entry for person 101 is added to the bill's collection before saveOne, so the saved
        // bill is the one the lookup can find for 101, and its id is read from the object saveOne
        // returns.
        long billId = ((DynamicObject) bills.saveOne(bill)).getLong("id");
        Map<Long, Object> quits = PersonnelEventServiceHelper.getQuitPersonWhenTransfer(new long[] {101, 102, 103, 104});
        // Two of the four employees come back; 101 maps to the saved bill, and 102, which no bill
        // names, gives null.
        assertEquals(2, quits.size());
        assertEquals(billId, ((DynamicObject) quits.get(101L)).getLong("id"));
        assertNull(quits.get(102L));
    }
}
