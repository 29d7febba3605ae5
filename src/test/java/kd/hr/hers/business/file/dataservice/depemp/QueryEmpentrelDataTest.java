/*
 * Tests the employment lookups by person or employee: the primary org relation, labour contracts,
 * employment relations and the field operation history. Two persons are set up the same way with
 * values offset by their id, and person 1 gets extra history rows to test which one counts.
 */
package kd.hr.hers.business.file.dataservice.depemp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.file.dataservice.employee.QueryDepempData;
import kd.hr.hers.business.file.dataservice.employee.QueryLaborcontractData;
import kd.hr.hers.testutil.Rows;

class QueryEmpentrelDataTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
        // Each person p gets a non-primary relation in org 20+p and a primary one in org 10+p, two
        // contracts, two employment relations under employee 100+p (the newer with status 2, the
        // older with status 1) and one status-0 history row.
        for (long p = 1; p <= 2; p++) {
            Rows.put("hers_empposorgrel", "person", p, "isprimary", "0", "adminorg", 20 + p);
            Rows.put("hers_empposorgrel", "person", p, "isprimary", "1", "adminorg", 10 + p);
            Rows.put("hers_empcontract", "person", p, "contractnumber", "C" + p, "startdate", "2020-01-01");
            Rows.put("hers_empcontract", "person", p, "contractnumber", "D" + p, "startdate", "2023-01-01");
            Rows.put("hers_empentrel", "person", p, "employee", 100 + p, "startdate", "2023-03-01", "laborrelstatus", 2L);
            Rows.put("hers_empentrel", "person", p, "employee", 100 + p, "startdate", "2018-03-01", "laborrelstatus", 1L);
            Rows.put("hers_fieldoperationhis", "person", p, "number", "page" + p, "fieldstatus", 0, "modifytime", "2024-01-0" + p);
        }
        // Person 1 also gets a later status-0 row on page9 and an even later status-1 row on
        // page8.
        Rows.put("hers_fieldoperationhis", "person", 1L, "number", "page9", "fieldstatus", 0, "modifytime", "2024-02-01");
        Rows.put("hers_fieldoperationhis", "person", 1L, "number", "page8", "fieldstatus", 1, "modifytime", "2024-03-01");
    }

    @Test
    void employmentLookupsGiveThePersonsRows() {
        // Person 2's primary relation is in org 12; person 3 has no relation and gives null.
        assertEquals(12L, QueryDepempData.queryDepempInfo("adminorg", 2L).getLong("adminorg"));
        assertNull(QueryDepempData.queryDepempInfo("adminorg", 3L));
        assertEquals(2, QueryLaborcontractData.queryLaborcontractInfo(1L).length);
        // Of person 2's contracts, the one starting on 2023-01-01 is D2.
        assertEquals("D2", QueryLaborcontractData.queryLaborcontractDateInfo(2L,
            DynamicObject.toDate("2023-01-01")).getString("contractnumber"));
        // Employee 101 has two relations; the newer one, starting 2023-03-01 with status 2, is
        // expected.
        assertEquals(2L, QueryEmpentrelData.queryEmpentrelByEmp(101L).getLong("laborrelstatus"));
        // 2024-02-01 is expected rather than the later 2024-03-01, so the status-1 row is not
        // counted.
        assertEquals(DynamicObject.toDate("2024-02-01"), FieldOpHisServiceHelper.queryModifyDate(1L));
        assertTrue(FieldOpHisServiceHelper.isPageChanged(2L, "page2"));
        // Page8 has only a status-1 row, so it is not reported as changed.
        assertFalse(FieldOpHisServiceHelper.isPageChanged(1L, "page8"));
        // the batch lookup keeps the newest entry of each employee like the single one
        Map<Long, DynamicObject> rows = QueryEmpentrelData.queryEmpentrelByEmps(Arrays.asList(101L, 102L, 103L));
        // Employee 103 has no relation and is left out of the map instead of mapping to null.
        assertEquals(2, rows.size());
        assertEquals(2L, rows.get(101L).getLong("laborrelstatus"));
        assertEquals(2L, rows.get(102L).getLong("laborrelstatus"));
    }
}
