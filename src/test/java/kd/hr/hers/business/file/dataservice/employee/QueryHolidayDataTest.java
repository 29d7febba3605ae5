/*
 * Tests the leave charts: filtering person 1's leaves by a chosen year ("0" for this year, "1" for
 * last year), counting days per month and per category, and filling a line chart and a pie chart.
 * Dates are built from the current year, so the fixtures always fall in this year or the previous
 * one, and one leave spans the new year.
 */
package kd.hr.hers.business.file.dataservice.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class QueryHolidayDataTest {
    private static final int YEAR = LocalDate.now().getYear();

    /**
     * Sets the category name through the dotted key "category.name", so no category row is needed.
     */
    private static void leave(long person, String category, String start, String end, int days) {
        Rows.put("hers_leave", "person", person, "category.name", category, "leavelength", new BigDecimal(days),
            "startdate", DynamicObject.toDate(start), "enddate", DynamicObject.toDate(end));
    }

    /**
     * Adds person 1 to the year filter, so person 2's sick leave never appears.
     */
    private static DynamicObject[] leaves(String showYear) {
        return new HRBaseServiceHelper("hers_leave").query(new QFilter[] {QueryHolidayData.gatherFilterByYear(showYear),
            new QFilter("person", "=", 1L)});
    }

    @BeforeEach
    void setUp() {
        Rows.reset();
        leave(1L, "Annual", YEAR + "-03-05", YEAR + "-03-07", 3);
        leave(1L, "Sick", YEAR + "-04-28", YEAR + "-06-02", 36);
        leave(1L, "Annual", (YEAR - 1) + "-12-30", YEAR + "-01-02", 4);
        leave(1L, "Annual", (YEAR - 1) + "-06-01", (YEAR - 1) + "-06-03", 3);
        leave(2L, "Sick", YEAR + "-03-01", YEAR + "-03-02", 2);
    }

    @Test
    void chartsShowTheDaysOfTheChosenYearByMonthAndCategory() {
        DynamicObject[] thisYear = leaves("0");
        Map<Integer, Integer> months = QueryHolidayData.getMonthDays(thisYear, "0");
        // Leave that spans months or years is split by the days in each month: April 28 to June 2
        // gives 3, 31 and 2, and December 30 to January 2 gives 2 to January here and 2 to last
        // December. Months without leave are left out of the map.
        assertEquals(Map.of(1, 2, 3, 3, 4, 3, 5, 31, 6, 2), months);
        // Annual is 3 + 2 = 5 because only the cross-year leave's days in this year count; sick is
        // 3 + 31 + 2 = 36. An empty year argument gives the same result as "0".
        assertEquals(Map.of("Annual", 5, "Sick", 36), QueryHolidayData.getCategoryDays(thisYear, ""));

        PointLineChart line = new PointLineChart("linechart");
        QueryHolidayData.showPointLineChart(line, months);
        // The expected axis maximum is 35 for a top month of 31, and 5 when there is no data.
        assertEquals(35, line.getYAxis().getMax());
        assertEquals(12, line.getXAxis().getCategorys().length);
        // The line has one point per month, with 0 for months that have no leave.
        assertEquals("2,0,3,3,31,2,0,0,0,0,0,0", line.getSeries().get(0).getData().stream()
            .map(v -> String.valueOf(v.getValue())).collect(Collectors.joining(",")));
        PieChart pie = new PieChart("piechart");
        QueryHolidayData.showPieChart(pie, QueryHolidayData.getCategoryDays(thisYear, "0"));
        // The slices add up to 5 + 36 = 41 days.
        assertEquals(41, pie.getSeries().get(0).getData().stream().mapToInt(v -> v.getValue().intValue()).sum());

        DynamicObject[] lastYear = leaves("1");
        assertEquals(Map.of(6, 3, 12, 2), QueryHolidayData.getMonthDays(lastYear, "1"));
        PointLineChart empty = new PointLineChart("linechart");
        QueryHolidayData.showPointLineChart(empty, QueryHolidayData.getMonthDays(new DynamicObject[0], "0"));
        assertEquals(5, empty.getYAxis().getMax());
    }

    @Test
    void leaveEndingOnLastNewYearsEveStaysInLastYear() {
        // A leave ending on last December 31 is expected only in last year's categories, where
        // Annual is 3 in June plus 2 in December = 5.
        leave(1L, "Personal", (YEAR - 1) + "-12-29", (YEAR - 1) + "-12-31", 3);
        assertEquals(Map.of("Annual", 5, "Sick", 36), QueryHolidayData.getCategoryDays(leaves("0"), "0"));
        assertEquals(Map.of("Annual", 5, "Personal", 3), QueryHolidayData.getCategoryDays(leaves("1"), "1"));
    }
}
