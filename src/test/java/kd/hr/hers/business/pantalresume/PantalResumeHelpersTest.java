/*
 * Checks the personal resume helpers, which read a person's performance, position ability and
 * salary adjustment rows and turn them into lists, counts and display values. Each test seeds its
 * own rows after setUp clears the store, including rows of another person or position that must be
 * left out. The map built by getPerformanceData is also the input to the count and trend helpers.
 */
package kd.hr.hers.business.pantalresume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.chart.BarSeries;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.hr.hers.testutil.Rows;

class PantalResumeHelpersTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Midnight timestamp of the given day, the form in which the date columns are stored.
     */
    private static Timestamp d(String day) {
        return Timestamp.valueOf(day + " 00:00:00");
    }

    @Test
    void performanceListsCountsAndTrend() {
        long prgA = Rows.put("hers_apprasialprg", "name", "2021 plan");
        long prgB = Rows.put("hers_apprasialprg", "name", "2022 plan");
        Rows.put("hers_performancerec_data", "personid", 7L, "apprasialprgid", prgA, "startdate", d("2021-01-05"),
                "enddate", d("2021-12-31"), "rtgnum", new BigDecimal("3.141"), "rtglevel", "a");
        Rows.put("hers_performancerec_data", "personid", 7L, "apprasialprgid", prgB, "startdate", d("2022-02-01"),
                "enddate", d("2022-12-31"), "rtgnum", new BigDecimal("2"), "rtglevel", "s");
        Rows.put("hers_performancerec_data", "personid", 8L, "apprasialprgid", prgB, "startdate", d("2022-02-01"),
                "enddate", d("2022-12-31"), "rtgnum", new BigDecimal("5"), "rtglevel", "c");
        // Person 8's record is left out; start dates lose zero padding, and 3.141 shows as 3.15
        // while 2 shows as 2.00, so scores are rounded up to two places.
        Map<String, List<String>> data = PerformanceHelper.getPerformanceData("7");
        assertEquals("[2021 plan, 2022 plan][2021-1, 2022-2][3.15, 2.00]", "" + data.get("apprasialprgid") + data.get("startDate") + data.get("rtgnum"));
        // Levels are counted in upper case whatever the stored case, and B and C appear with zero.
        assertEquals("{A=1, B=0, C=0, S=1}", new java.util.TreeMap<>(PerformanceHelper.getPerformanceCalculatedData(data)).toString());
        // The newest score, 2.00, is below the earlier 3.15, so the trend is a decrease.
        assertEquals("降低", PerformanceHelper.getpEntryEvaluationCondition(data));
        // A person with no records gets an empty map.
        assertEquals(0, PerformanceHelper.getPerformanceData("9").size());
    }

    @Test
    void trendComparesTheNewestRecordWhateverTheStoredOrder() {
        long prg = Rows.put("hers_apprasialprg", "name", "plan");
        Rows.put("hers_performancerec_data", "personid", 7L, "apprasialprgid", prg, "startdate", d("2022-02-01"),
                "enddate", d("2022-12-31"), "rtgnum", new BigDecimal("2"), "rtglevel", "s");
        Rows.put("hers_performancerec_data", "personid", 7L, "apprasialprgid", prg, "startdate", d("2021-01-05"),
                "enddate", d("2021-12-31"), "rtgnum", new BigDecimal("3"), "rtglevel", "a");
        // The later record is stored first here, yet it is still the one compared: 2 against 3
        // gives a decrease.
        assertEquals("降低", PerformanceHelper.getpEntryEvaluationCondition(PerformanceHelper.getPerformanceData("7")));
    }

    @Test
    void abilitiesOfThePersonsPosition() {
        long post = Rows.put("hbss_position", "name", "Engineer");
        long other = Rows.put("hbss_position", "name", "Manager");
        long depemp = Rows.put("hers_depemp", "position", post);
        long depemp2 = Rows.put("hers_depemp", "position", other);
        long skill = Rows.put("hers_rtgitem", "name", "Coding");
        long good = Rows.put("hers_rtgrole", "name", "Good");
        long great = Rows.put("hers_rtgrole", "name", "Great");
        Rows.put("hers_potabilimodel_data", "personid", 7L, "depempid", depemp, "rtgitemid", skill, "roleid", good, "rtg", "80");
        Rows.put("hers_potabilimodel_data", "personid", 7L, "depempid", depemp, "rtgitemid", skill, "roleid", great, "rtg", "95");
        Rows.put("hers_potabilimodel_data", "personid", 7L, "depempid", depemp2, "rtgitemid", skill, "roleid", good, "rtg", "60");
        // Only records of the Engineer position's depemp count, so the Manager row's 60 is left
        // out; scores are grouped by item name, then by role name.
        Map<String, Map<String, String>> abilities = PostAbilityHelper.getPostAbilityDate("7", String.valueOf(post));
        assertEquals("{Good=80, Great=95}", new java.util.TreeMap<>(abilities.get("Coding")).toString());
        // One combo item for each position the person holds, with the position id as value and its
        // name as caption.
        List<ComboItem> posts = PostAbilityHelper.getInitEmpPost("7");
        assertEquals(2, posts.size());
        assertEquals("Engineer", posts.stream().filter(item -> item.getValue().equals(String.valueOf(post))).findFirst().get().getCaption().getLocaleValue());
    }

    @Test
    void salaryAdjustmentsNewestFirstAndDisplayHelpers() {
        long onboard = Rows.put("hers_salaryadjreason", "name", "Onboarding");
        long promote = Rows.put("hers_salaryadjreason", "name", "Promotion");
        Rows.put("hers_salaryadjrec_data", "personid", 7L, "salaryadjreasonid", onboard, "effectivedate", d("2014-10-01"), "adjrange", new BigDecimal("32"));
        Rows.put("hers_salaryadjrec_data", "personid", 7L, "salaryadjreasonid", promote, "effectivedate", d("2016-03-15"), "adjrange", new BigDecimal("-5.5"));
        // The later adjustment comes first; the range gets an explicit sign and two decimals, so
        // 32 shows as +32.00% and -5.5 as -5.50%, and dates lose zero padding.
        assertEquals(Arrays.asList(Arrays.asList("Promotion", "-5.50%", "2016-3-15"), Arrays.asList("Onboarding", "+32.00%", "2014-10-1")),
                SalaryAnalysisHelper.getSalaryAdjustmentData("7"));

        Label label = new Label("label");
        Image img = new Image("img");
        // Value "1" sets the higher text and the higher icon.
        SalaryAnalysisHelper.labelHigherOrLowerJudgement(label, img, "1");
        assertEquals("高于/icons/pc/other/higher.png", label.getText() + img.getUrl());
        BarSeries series = new BarSeries("s");
        // The series takes the stack name and a single data point of the given value.
        SalaryAnalysisHelper.createHistogramStack(series, "#fff", 3);
        assertEquals("stack[3]", series.getStack() + series.getData());
    }

    /** The months between, in years; a month count past today's month must count back. */
    @Test
    void yearDistanceIsTheMonthsBetweenInYears() throws Exception {
        LocalDate now = LocalDate.now();
        for (int month = 1; month <= 12; month++) {
            // The start is three years back, in each month in turn; with today in month 5 and a
            // start in month 8, months = 36 + 5 - 8 = 33, so 2.75 years.
            LocalDate in = LocalDate.of(now.getYear() - 3, month, 1);
            long months = (now.getYear() - in.getYear()) * 12L + now.getMonthValue() - month;
            // A tolerance of 0.051 admits a result rounded to one decimal, such as 2.8 for 2.75.
            assertEquals(months / 12.0, Double.parseDouble(SalaryAnalysisHelper.yearDistanceCalcuate(in.toString())), 0.051, in.toString());
        }
    }
}
