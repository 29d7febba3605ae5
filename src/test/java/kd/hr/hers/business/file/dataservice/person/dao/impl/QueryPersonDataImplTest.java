/*
 * Checks the chart aggregation of QueryPersonInfoImpl and the per-person lookups of
 * QueryPersonDataImpl against the fixture tables that PersonTables.load sets up before each test.
 * The chart map holds its counts and first-row values as strings, and an org, a period or null
 * parameters narrow or widen which employees are counted. The lookups return maps keyed by the
 * names the tests read.
 */
package kd.hr.hers.business.file.dataservice.person.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hers.business.file.dataservice.person.PersonTables;

class QueryPersonDataImplTest {
    private final QueryPersonDataImpl data = new QueryPersonDataImpl();

    @BeforeEach
    void setUp() {
        // Loads the fixture tables before every test; each expected value below comes from those
        // rows.
        PersonTables.load();
    }

    @Test
    void chartDataCountsEmployeesOfTheOrgCreatedInThePeriod() {
        Map<String, Object> params = new HashMap<>();
        params.put("bdorganscope", "152");
        // With bdorganscope 152 only that org's employees are counted. Its single employee yields
        // count "1" and first-row values such as age "29".
        Map<String, Object> all = new QueryPersonInfoImpl().queryPersonInfo(params);
        assertEquals("1", all.get("count"));
        assertEquals("2", all.get("gender1"));
        assertEquals("29", all.get("age1"));
        assertEquals("Bachelor", all.get("educationname1"));
        assertEquals("G5", all.get("jobgradename1"));
        // The one-day period of 2024-05-01 together with org 152 matches nobody, the period alone
        // matches one employee, and null parameters match both employees in the fixture.
        params.put("dtstartdate", "2024-05-01");
        params.put("dtenddate", "2024-05-01");
        assertEquals("0", new QueryPersonInfoImpl().queryPersonInfo(params).get("count"));
        params.remove("bdorganscope");
        assertEquals("1", new QueryPersonInfoImpl().queryPersonInfo(params).get("count"));
        assertEquals("2", new QueryPersonInfoImpl().queryPersonInfo(null).get("count"));
    }

    @Test
    void aJobGradeNamedInTwoLanguagesCountsItsEmployeeOnce() {
        // A second name for job grade 141 under en_US must not duplicate the employee in the join:
        // the count stays "1" and the name reported is still G5.
        PersonTables.row("T_HJMS_JOBGRADE_L(FJOBGRADEID,FLOCALEID,FNAME)", 141, "en_US", "Grade 5");
        Map<String, Object> chart = new QueryPersonInfoImpl().queryPersonInfo(new HashMap<>(Map.of("bdorganscope", "152")));
        assertEquals("1", chart.get("count"));
        assertEquals("G5", chart.get("jobgradename1"));
    }

    @Test
    void perPersonLookupsGiveEveryValueUnderItsOwnName() {
        Map<String, Object> base = data.queryPersonBaseInfo(501L, "zh_CN");
        assertEquals("Alice", base.get("personName"));
        assertEquals("2", base.get("personGender"));
        assertEquals("HR BU", base.get("adminOrgName"));
        assertEquals("Lead", base.get("superiorName"));
        assertEquals("l.png", base.get("SUPERIORHEADIMAGE"));
        // A person without a base record gives an empty map, not null.
        assertTrue(data.queryPersonBaseInfo(503L, "zh_CN").isEmpty());

        Map<String, Object> tag = data.queryPersonTagInfo(501L, "zh_CN");
        // BigDecimal.equals compares scale, so the expected value must be "3.50"; "3.5" would
        // fail.
        assertEquals(new BigDecimal("3.50"), tag.get("ENTSERVICELEN"));
        assertEquals("1", tag.get("BUSSSTATUS"));
        assertEquals(41L, tag.get("WORKPLACE"));

        Map<String, Object> edu = data.queryWorkContactEduInfo(501L, "zh_CN");
        // The age comes back as a Long, so the expected value is 30L, not int 30.
        assertEquals(30L, edu.get("personage"));
        assertEquals(new BigDecimal("6.00"), edu.get("serviceyeaelength"));
        assertEquals("Manager", edu.get("lastjob"));
    }
}
