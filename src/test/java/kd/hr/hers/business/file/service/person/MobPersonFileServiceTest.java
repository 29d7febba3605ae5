/*
 * Tests the lookups behind the mobile person file cards. setUp gives two persons history, service
 * length, org relations and education versions, plus one open bill for person 1. Each card reads
 * the latest versions of one entity, resolves base data to names and counts items. Pending
 * versions (datastatus "0") and a discarded one ("-1") are seeded beside the effective ones. The
 * change bill queries split a bill's entries of one entity into new and modified records by
 * operateclassify.
 */
package kd.hr.hers.business.file.service.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hers.business.file.servicehelper.MobPersonFileServiceHelper;
import kd.hr.hers.testutil.Rows;

class MobPersonFileServiceTest {
    /**
     * Id of person 1's bill in status A; person 2's bill is in status C.
     */
    private long bill;

    @BeforeEach
    void setUp() {
        Rows.reset();
        for (long p = 1; p <= 2; p++) {
            Rows.put("hers_personhis", "bo", p, "name", "P" + p, "datastatus", "1", "islastversion", "1");
            // servicelength 3.45 and workyear 5.55 are read back rounded to one decimal.
            Rows.put("hers_empentrel", "person", p, "servicelength", new BigDecimal("3.45"), "startdate", DynamicObject.toDate("2020-01-01"));
            Rows.put("hers_perserlen", "person", p, "workyear", new BigDecimal("5.55"));
            // The primary relation runs to a far end date, and the other one ended before it
            // began. Both count as items, but only the primary one supplies company and service
            // years.
            Rows.put("hers_emporgrelallhis", "person", p, "isprimary", "1", "datastatus", "1", "company", new OrmLocaleValue("ACME"),
                "startdate", DynamicObject.toDate("2018-03-01"), "enddate", DynamicObject.toDate("2199-12-31"));
            Rows.put("hers_emporgrelallhis", "person", p, "isprimary", "0", "datastatus", "1", "company", new OrmLocaleValue("Old"),
                "startdate", DynamicObject.toDate("2015-03-01"), "enddate", DynamicObject.toDate("2018-02-28"));
        }
        // Person 1's only trait version is pending, and its record is bo 7.
        Rows.put("hers_pertsprophis", "person", 1L, "bo", 7L, "marriagestatus", 2L, "datastatus", "0", "islastversion", "1");
        // Record 10 has an effective and a pending version. Record 11 is not the highest degree,
        // and record 12 is discarded.
        edu(10L, "1", "Physics", true, "2009-09-01");
        edu(10L, "0", "Physics 2", true, "2009-09-01");
        edu(11L, "1", "Maths", false, "2015-09-01");
        edu(12L, "-1", "Gone", true, "2020-09-01");
        bill = Rows.put("hers_empfilechangebill", "person", 1L, "auditstatus", "A");
        Rows.put("hers_empfilechangebill", "person", 2L, "auditstatus", "C");
        // A new record 13 (class 0), absent from the history rows, and a change to record 10
        // (class 1).
        Rows.put("hers_educationexpentry", "billno", bill, "bo", 13L, "operateclassify", "0", "major", "Art", "ishighestdegree", false);
        Rows.put("hers_educationexpentry", "billno", bill, "bo", 10L, "operateclassify", "1", "major", "Physics 3");
        long type = Rows.put("hbss_hobbytype", "name", "Sport");
        Rows.put("hbss_hobby", "name", "Run", "hobbytype", type);
        Rows.put("hbss_hobby", "name", "Swim", "hobbytype", type);
    }

    /**
     * Adds an education version of person 1 for record bo with the given datastatus, major,
     * highest-degree flag and admission date. Each version gets its own diploma and school rows,
     * named BSc and MIT.
     */
    private static void edu(long bo, String status, String major, boolean highest, String admission) {
        Rows.put("hers_pereduexphis", "person", 1L, "bo", bo, "datastatus", status, "islastversion", "1", "major", major,
            "ishighestdegree", highest, "admissiondate", DynamicObject.toDate(admission), "education", named("hbss_diploma", "BSc"),
            "graduateschool", named("hbss_graduateschool", "MIT"));
    }

    /** A base data row whose name is a text in each language, as the host keeps it. */
    private static long named(String entity, String name) {
        return Rows.put(entity, "name", new OrmLocaleValue(name));
    }

    @Test
    @SuppressWarnings("unchecked")
    void mobileCardsSummariseThePersonsLatestRecords() {
        Map<String, Object> base = MobPersonFileServiceHelper.getAllBaseInfoFeilds(1L);
        Map<String, DynamicObject> fields = (Map<String, DynamicObject>) base.get("baseinfofields");
        assertEquals("P1", fields.get("hers_personhis").getString("name"));
        // The trait card returns the pending version under its record's id 7. It also lists
        // hers_pertsprophis as an entity with a pending version.
        assertEquals(7L, fields.get("hers_pertsprophis").getLong("id"));
        assertEquals(List.of("hers_pertsprophis"), base.get("schedulehisentity"));

        Map<String, Object> entrel = MobPersonFileServiceHelper.queryEmpEntrelInfo(2L);
        // One decimal with halves rounded up: 3.45 gives 3.5 (not 3.4) and 5.55 gives 5.6.
        assertEquals(new BigDecimal("3.5"), entrel.get("servicelength"));
        assertEquals(new BigDecimal("5.6"), entrel.get("workyear"));
        Map<String, Object> job = MobPersonFileServiceHelper.queryLatestEmpPosOrgRelInfo(2L);
        assertEquals("ACME", job.get("company"));
        // Service years are whole years from the primary relation's start year to the current
        // year; itemnum counts both relations.
        assertEquals(LocalDate.now().getYear() - 2018, job.get("serviceyeaelength"));
        assertEquals(2, job.get("itemnum"));
        // A person with no rows gives an empty map, not null.
        assertTrue(MobPersonFileServiceHelper.queryLatestEmpPosOrgRelInfo(3L).isEmpty());

        Map<String, Object> edu = MobPersonFileServiceHelper.queryEduInfo(1L);
        // The pending version Physics 2 of record 10 is shown, with its diploma and school by
        // name.
        assertEquals("Physics 2/BSc/MIT", edu.get("major") + "/" + edu.get("education") + "/" + edu.get("graduateschool"));
        assertEquals(3, edu.get("itemnum"));
        // Each later card is seeded just before its query, and each shows base data fields by
        // name.
        Rows.put("hers_empcontracthis", "person", 1L, "datastatus", "1", "islastversion", "1", "partya", named("hbss_enterprise", "ACME"),
            "contractterm", named("hbss_contractterm", "Fixed"));
        Map<String, Object> contract = MobPersonFileServiceHelper.queryEmpContractInfo(1L);
        assertEquals("ACME/Fixed", contract.get("partya") + "/" + contract.get("contractterm"));
        Rows.put("hers_perocpqualhis", "person", 1L, "bo", 20L, "datastatus", "1", "islastversion", "1",
            "qualification", named("hbss_ocpqual", "CPA"), "qualevel", named("hbss_qualevel", "Senior"));
        Map<String, Object> qual = MobPersonFileServiceHelper.queryPerOcpQualInfo(1L);
        assertEquals("CPA/Senior", qual.get("qualification") + "/" + qual.get("qualevel"));
        Rows.put("hers_empproexphis", "person", 1L, "bo", 21L, "datastatus", "1", "islastversion", "1",
            "projecttype", named("hbss_projecttype", "R&D"));
        assertEquals("R&D", MobPersonFileServiceHelper.queryEmpProExpInfo(1L).get("projecttype"));
        // Person 2 has no education versions, so the card is empty.
        assertTrue(MobPersonFileServiceHelper.queryEduInfo(2L).isEmpty());
        Map<String, Object> hobbies = (Map<String, Object>) MobPersonFileServiceHelper.queryBaseHobbyInfo().get("hobbydata");
        // The single hobby type maps to a record whose hobbies list holds both hobbies.
        assertEquals(2, ((List<?>) ((Map<String, Object>) hobbies.values().iterator().next()).get("hobbies")).size());
    }

    @Test
    void pendingChangeBillOfThePerson() {
        // Person 1's bill is in status A and is found; person 2's only bill is at C and gives
        // null.
        assertEquals(bill, MobPersonFileServiceHelper.queryChangeBillNo(1L));
        assertNull(MobPersonFileServiceHelper.queryChangeBillNo(2L));
        // For person 1's bill, the education entries split into one new record (13, class 0) and
        // one modified record (10, class 1).
        Map<String, Object> ids = MobPersonFileServiceHelper.queryChangeBillDiffStatusIdMap(0L, 1L, "hers_pereduexphis",
            "hers_educationexpentry");
        assertEquals(1, ((List<?>) ids.get("new")).size());
        assertEquals(1, ((List<?>) ids.get("modify")).size());
        // Both entry records come back as changed ids.
        assertEquals(2, MobPersonFileServiceHelper.queryModifyEntityIds(1L, "hers_pereduexphis", "hers_educationexpentry").size());
        // the person's own versions are matched by their bo, the person
        Rows.put("hers_personhis", "bo", 1L, "name", "P1b", "datastatus", "0", "islastversion", "0");
        // A modify entry for record 1 is added to the same bill, and record 1 now has two
        // personhis rows; two ids are expected.
        Rows.put("hers_personentry", "billno", bill, "bo", 1L, "operateclassify", "1");
        assertEquals(2, MobPersonFileServiceHelper.queryModifyEntityIds(1L, "hers_personhis", "hers_personentry").size());
    }
}
