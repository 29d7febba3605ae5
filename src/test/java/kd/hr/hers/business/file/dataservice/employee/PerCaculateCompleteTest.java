/*
 * Tests the batch that scores each person's file completeness against plan 1010, and the
 * statistics job that averages these scores per org and per item. All results are read back for HR
 * BU 100000. The setup puts one org under parent 7 with two persons: one with property, contact
 * and certificate rows, and one with only a partial property row. Each test runs the batch and
 * compares totals or statistics as integer maps.
 */
package kd.hr.hers.business.file.dataservice.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.dataservice.employee.percaculate.PerCaculateComplete;
import kd.hr.hers.business.file.dataservice.employee.percaculate.PerCaculateCompleteStatis;
import kd.hr.hers.testutil.Rows;

/** Batch scoring of the staff, then the statistics per org and per item. */
class PerCaculateCompleteTest {
    /**
     * The HR BU every query uses; the tests never put it, and the batch is expected to write its
     * results under it.
     */
    private static final List<Long> HRBU = List.of(100000L);
    private long org;
    private long full;
    private long partial;

    @BeforeEach
    void setUp() {
        Rows.reset();
        org = Rows.put("haos_adminorg", "name", "研发部", "parent", 7L);
        full = Rows.put("hers_person", "name", "张三");
        Rows.put("hers_pernontsprop", "person", full, "age", 30, "birthday", new Date());
        Rows.put("hers_percontact", "person", full, "phone", "13800000001");
        Rows.put("hers_percre", "person", full, "number", "110101");
        partial = Rows.put("hers_person", "name", "李四");
        Rows.put("hers_pernontsprop", "person", partial, "age", 40);
        for (long person : new long[] {full, partial}) {
            Rows.put("hers_empposorgrel", "person", person, "adminorg", org);
        }
    }

    /**
     * Maps each row's key field, as a string, to the integer part of a decimal field.
     * Collectors.toMap throws on a repeated key, so this also checks for one row per key.
     */
    private static Map<String, Integer> byKey(DynamicObject[] rows, String key, String value) {
        return Arrays.stream(rows).collect(Collectors.toMap(r -> r.getString(key), r -> r.getBigDecimal(value).intValue()));
    }

    @Test
    void staffScoresAndOrgAveragesAreSaved() {
        // Two runs still give 8 rows, 2 persons times 3 items plus a total each, so a rerun
        // replaces results rather than adding to them.
        new PerCaculateComplete().caculatePersonComplanData();
        new PerCaculateComplete().caculatePersonComplanData();
        DynamicObject[] results = QueryComResultData.queryComResultByHrbuAndAdmorg(HRBU, List.of(org), null);
        assertEquals(8, results.length);
        DynamicObject[] totals = Arrays.stream(results).filter(r -> r.getBoolean("istotal")).toArray(DynamicObject[]::new);
        // The totals fit the 60/20/20 weights: the full person scores 60 + 20 + 0 = 80, and the
        // partial one scores 60% of 60 = 36.
        assertEquals(Map.of(String.valueOf(full), 80, String.valueOf(partial), 36), byKey(totals, "person", "comresult"));

        new PerCaculateCompleteStatis().saveData();
        // Org statistics are queried by the parent org 7; they give one row that averages 80 and
        // 36 to 58 over 2 persons.
        DynamicObject[] orgStats = QueryResultorgstatisData.queryResultorgstatis(HRBU, List.of(7L));
        assertEquals(1, orgStats.length);
        assertEquals(new BigDecimal("58"), orgStats[0].getBigDecimal("comorgavg").stripTrailingZeros());
        assertEquals(2, orgStats[0].getInt("personcount"));
        assertEquals(1, QueryResultorgstatisData.queryResultorgstatisByHrbuAndAdminorg(HRBU, List.of(org)).length);

        DynamicObject[] itemStats = QueryResultitemstatisData.queryResultorgstatis(HRBU, List.of(org));
        // The per-item averages are (60 + 36) / 2 = 48 for base info, (20 + 0) / 2 = 10 for item
        // 6002, and 0 for item 6003.
        assertEquals(Map.of("1010", 48, "6002", 10, "6003", 0), byKey(itemStats, "comitem", "comavgitem"));
        // Pairs the plan's items with their statistics and keys the averages by item name.
        Map<String, Integer> average = QueryComResultData.getItemAvgCom(QueryCompleteItemData.queryCompleteItem(1010L), itemStats)
                .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().intValue()));
        assertEquals(Map.of("基本信息", 48, "证件信息", 10, "银行卡信息", 0), average);
        // Unlike the org statistics, the item statistics are found by the org itself, so the
        // parent 7 gives null.
        assertNull(QueryResultitemstatisData.queryResultorgstatis(HRBU, List.of(7L)));
        // An empty item list gives null rather than an empty list.
        assertNull(QueryComResultData.getItemAvgCom(List.of(), itemStats));
    }

    @Test
    void theBatchScoresWithThePlansSavedWeights() {
        HRBaseServiceHelper plans = new HRBaseServiceHelper("hers_completeplan");
        DynamicObject plan = plans.queryOne(1010L);
        for (DynamicObject item : plan.getDynamicObjectCollection("entryentity")) {
            // With 80/10/10 weights, the same coverage gives 80 + 10 = 90 for the full person and
            // 60% of 80 = 48 for the partial one.
            item.set("custompercent", new BigDecimal(item.getLong("completeitem") == 1010L ? "80.00" : "10.00"));
        }
        plans.saveOne(plan);
        new PerCaculateComplete().caculatePersonComplanData();
        DynamicObject[] totals = Arrays.stream(QueryComResultData.queryComResultByHrbuAndAdmorg(HRBU, List.of(org), null))
                .filter(r -> r.getBoolean("istotal")).toArray(DynamicObject[]::new);
        assertEquals(Map.of(String.valueOf(full), 90, String.valueOf(partial), 48), byKey(totals, "person", "comresult"));
    }

    @Test
    void aPlanItemThatNoLongerExistsIsSkipped() {
        // Item 6003 scored 0 for both persons, so removing it leaves the totals at 80 and 36.
        new HRBaseServiceHelper("hers_completeitem").deleteByFilter(new QFilter[] {new QFilter("id", "=", 6003L)});
        new PerCaculateComplete().caculatePersonComplanData();
        DynamicObject[] totals = Arrays.stream(QueryComResultData.queryComResultByHrbuAndAdmorg(HRBU, List.of(org), null))
                .filter(r -> r.getBoolean("istotal")).toArray(DynamicObject[]::new);
        assertEquals(Map.of(String.valueOf(full), 80, String.valueOf(partial), 36), byKey(totals, "person", "comresult"));
    }

    @Test
    void anItemsAverageKeepsItsFraction() {
        // Three stored averages of 1, 1 and 0 are expected to give 2/3 kept to six decimals,
        // 0.666667, rather than being rounded to a whole number.
        for (String v : new String[] {"1", "1", "0"}) {
            Rows.put("hers_resultitemstatis", "hrbu", 100000L, "adminorg", org, "comitem", 1010L, "comavgitem", new BigDecimal(v));
        }
        assertEquals(new BigDecimal("0.666667"), QueryComResultData.getItemAvgCom(QueryCompleteItemData.queryCompleteItem(1010L),
                QueryResultitemstatisData.queryResultorgstatis(HRBU, List.of(org))).get(0).getValue());
    }
}
