/*
 * Seeds working-life rows for persons 5 and 6, with start dates counted back from today. It then
 * checks group years and department-or-company years under the default rule and under rules "1" to
 * "3" passed to the constructor. Person 6's 9.00-year row must never show up in person 5's
 * results.
 */
package kd.hr.hers.business.worklife;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hers.testutil.Rows;

class GetPersonWorkingLifeServiceTest {
    /**
     * Dates relative to today keep the expected year counts the same on any run day.
     */
    private static final LocalDate NOW = LocalDate.now();

    @BeforeEach
    void setUp() {
        Rows.reset();
        // stored newest first, so only an ordered query reads them oldest first
        put(5L, 1010L, 100L, NOW.minusYears(1), "1", "1.00");
        put(5L, 1010L, 100L, NOW.minusYears(3), "1", "0.50");
        put(5L, 1010L, 100L, NOW.minusYears(6), "-1", "2.00");
        put(5L, 1040L, 300L, NOW.minusYears(2), "1", "0.25");
        put(6L, 1010L, 100L, NOW.minusYears(9), "1", "9.00");
    }

    private static void put(long person, long type, long org, LocalDate start, String status, String length) {
        Rows.put("hers_perworkinglife", "person", person, "adminorgtypestd", type, "adminorg", org,
                "startdate", Timestamp.valueOf(start.atStartOfDay()), "posstatus", status, "servicelength", new BigDecimal(length));
    }

    @Test
    void eachRuleReadsThePersonsRowsInStartOrder() {
        // 1.00 matches the newest row, both its length and its one year since start. Rule 2's 6.00
        // is the oldest start, six years back. 3.50 equals the three org-100 lengths
        // 1.00+0.50+2.00, without the org-300 row's 0.25. assertEquals uses BigDecimal.equals, so
        // scale counts too.
        assertEquals(new BigDecimal("1.00"), new GetPersonWorkingLifeService().caculateGroupYears(5L));
        assertEquals(new BigDecimal("6.00"), new GetPersonWorkingLifeService("2").caculateGroupYears(5L));
        assertEquals(new BigDecimal("3.50"), new GetPersonWorkingLifeService("3").caculateGroupYears(5L));
        assertEquals(new BigDecimal("3.50"), new GetPersonWorkingLifeService("3").caculateDepOrComYears(5L, 100L));
        assertEquals(new BigDecimal("1.00"), new GetPersonWorkingLifeService("1").caculateDepOrComYears(5L, 100L));
        assertEquals(new BigDecimal("2.00"), new GetPersonWorkingLifeService("2").caculateDepOrComYears(5L, 300L));
    }

    @Test
    void missingIdsOrRowsGiveZero() {
        // Org id 0, person 0 and person 7, who has no rows, must each give BigDecimal.ZERO at
        // scale 0; 0.00 would fail.
        assertEquals(BigDecimal.ZERO, new GetPersonWorkingLifeService().caculateDepOrComYears(5L, 0L));
        assertEquals(BigDecimal.ZERO, new GetPersonWorkingLifeService().caculateGroupYears(0L));
        assertEquals(BigDecimal.ZERO, new GetPersonWorkingLifeService("2").caculateGroupYears(7L));
    }
}
