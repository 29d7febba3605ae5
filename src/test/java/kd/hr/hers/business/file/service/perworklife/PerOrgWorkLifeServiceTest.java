/*
 * Exercises the batch recomputation of org-level work-life records from stored posting rows under
 * each calculation rule. setUp writes postings for two persons, each posting becoming a
 * department, a company and a group row; rule() rewrites the stored rule row, and results() reads
 * hers_perorgworklife back as compact strings. Tests run calculateAllOrgWorkLifeByRule and compare
 * those strings with values since() computes from today, so expected lengths move with the run
 * date.
 */
package kd.hr.hers.business.file.service.perworklife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class PerOrgWorkLifeServiceTest {
    /**
     * Org ids of the group, the company and two departments; posting() links every department row
     * to company C and group G.
     */
    static final long G = 1L, C = 2L, D1 = 3L, D2 = 4L;

    @BeforeEach
    void setUp() {
        Rows.reset();
        // person 41 entered in 2015, left at the end of 2017 and entered again in 2020; person 42 entered in 2019
        posting(41L, 1L, "2015-01-01", "2017-12-31", "-1", D1, "3");
        posting(41L, 2L, "2020-01-01", "9999-12-31", "1", D2, "1");
        posting(42L, 3L, "2019-01-01", "9999-12-31", "1", D1, "2");
    }

    /** Department, company and group rows of one posting, as the work-life service writes them. */
    static void posting(long person, long event, String start, String end, String status, long dept, String length) {
        // Pairs each org type code with its org, so one posting yields three rows that share
        // person, event, dates, status and length.
        long[][] orgs = {{1040L, dept}, {1020L, C}, {1010L, G}};
        for (long[] org : orgs) {
            Rows.put("hers_perworkinglife", "person", person, "event", event, "adminorgtypestd", org[0], "adminorg", org[1],
                    "startdate", PersonWorkLifeServiceTest.d(start), "enddate", PersonWorkLifeServiceTest.d(end),
                    "posstatus", status, "sourceop", "1", "servicelength", new BigDecimal(length));
        }
    }

    static void rule(String rule) {
        // Edits the existing rule row 12000001 instead of adding one, so the rule the service
        // reads changes to the value passed here.
        DynamicObject row = Rows.get("hers_workliferule", 12000001L);
        row.set("calculaterule", rule);
        new HRBaseServiceHelper("hers_workliferule").saveOne(row);
    }

    /** "person/dept" -> "posstatus dep com group" of the stored org work-life records. */
    static Map<String, String> results() {
        Map<String, String> found = new TreeMap<>();
        for (DynamicObject dy : new HRBaseServiceHelper("hers_perorgworklife").query(new QFilter[0])) {
            // Key is person/adminorg, e.g. "41/3" for person 41 in D1; the value keeps each
            // BigDecimal's scale, so 3 and 3.00 print differently.
            found.put(dy.getLong("person") + "/" + dy.getLong("adminorg"), dy.getString("posstatus") + " " + dy.getBigDecimal("depservicelength")
                    + " " + dy.getBigDecimal("comservicelength") + " " + dy.getBigDecimal("groupservicelength"));
        }
        return found;
    }

    static BigDecimal since(String start) {
        // Whole days from start to today divided by 365, rounded half up to two places; 730 days
        // gives 2.00.
        return new BigDecimal(ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.now()))
                .divide(new BigDecimal("365"), 2, BigDecimal.ROUND_HALF_UP);
    }

    @Test
    void lastEntryRuleCountsCompanyAndGroupFromThePersonsLatestEntry() {
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        Map<String, String> found = results();
        String now2020 = since("2020-01-01").toString();
        // Person 41's latest entry is 2020, so company and group count from then even on the
        // stopped D1 record, whose department length is 3.00.
        assertEquals("-1 3.00 " + now2020 + " " + now2020, found.get("41/" + D1));
        assertEquals("1 " + now2020 + " " + now2020 + " " + now2020, found.get("41/" + D2));
        String now2019 = since("2019-01-01").toString();
        assertEquals("1 " + now2019 + " " + now2019 + " " + now2019, found.get("42/" + D1));
    }

    @Test
    void anOrgHeldAgainRunsToTodayWhicheverRowIsReadFirst() {
        // person 44 like person 41, but the effective posting is stored before the stopped one
        posting(44L, 5L, "2020-01-01", "9999-12-31", "1", D2, "1");
        posting(44L, 4L, "2015-01-01", "2017-12-31", "-1", D1, "3");
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        String now2020 = since("2020-01-01").toString();
        // D2 still runs to today although the stopped D1 posting of person 44 is read after it.
        assertEquals("1 " + now2020 + " " + now2020 + " " + now2020, results().get("44/" + D2));
    }

    @Test
    void firstAndTotalRulesAndNoRule() {
        // Rule "2" counts company and group from the first entry in 2015 on both of person 41's
        // records, while D2's department length still starts in 2020.
        rule("2");
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        String now2015 = since("2015-01-01").toString();
        assertEquals("-1 3.00 " + now2015 + " " + now2015, results().get("41/" + D1));
        assertEquals("1 " + since("2020-01-01") + " " + now2015 + " " + now2015, results().get("41/" + D2));

        // Rule "3" adds the stored lengths: person 41's 3 and 1 give 4 for company and group, D1
        // and D2 keep their own 3 and 1, and person 42 has 2 throughout.
        rule("3");
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        assertEquals("-1 3 4 4", results().get("41/" + D1));
        assertEquals("1 1 4 4", results().get("41/" + D2));
        assertEquals("1 2 2 2", results().get("42/" + D1));

        // With the rule row deleted the run still completes and three records remain.
        new HRBaseServiceHelper("hers_workliferule").delete(new Object[] {12000001L});
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        assertEquals(3, results().size());
    }

    @Test
    void aRunWhoseTaskFailsThrowsAndKeepsTheEarlierRunsRecords() {
        PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule();
        assertEquals(3, results().size());
        // a person with postings but no entry row: the last-entry task cannot place them and fails
        Rows.put("hers_perworkinglife", "person", 43L, "event", 9L, "adminorgtypestd", 1040L, "adminorg", D1, "sourceop", "2",
                "startdate", PersonWorkLifeServiceTest.d("2021-01-01"), "enddate", PersonWorkLifeServiceTest.d("9999-12-31"), "posstatus", "1");
        // The failing run throws KDException, and the three records from the first run are still
        // there afterwards.
        assertThrows(KDException.class, () -> PerOrgWorkLifeService.getInstance().calculateAllOrgWorkLifeByRule());
        assertEquals(3, results().size());
    }
}
