/*
 * Tests the per-entity services that end rows for employees, job relations, department rows,
 * posts, org relations and enterprise relations. It also tests ChgOrgService, which adds dated org
 * versions. Input comes either as maps carrying employee or depemp, an event id and two dates, or
 * as direct calls with ids and dates. The tests check that batches write one ending row per event,
 * that a batch containing a row with nothing left to end is rejected while the valid rows are left
 * unchanged, and how an org version dated before the effective one is placed.
 */
package kd.hr.hers.business.personnelchange.service.attach.perchg;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** The per-entity services that end and add rows, and the org-after-change service. */
class PerchgServicesTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    private static Map<String, Object> change(long employee, long event) {
        // Builds a change map with a change date of 2024-01-01 and a last work date of 2023-12-31.
        // The ending row's enddate is taken from lastworkdate.
        return Map.of("employee", employee, "event", event, "personnelchangedate", day("2024-01-01"),
                "lastworkdate", day("2023-12-31"));
    }

    @Test
    void employeesAreEndedInBatchesAndMissingRowsAreReported() {
        Staff a = new Staff();
        Staff b = new Staff();
        // Batch add writes one pending ending row per map, under that map's event. The row for
        // event 6 carries b's employee as bo and 2023-12-31 as enddate.
        EmployeeService.getInstance().batchAddNewEndEmployeeDataHis(List.of(change(a.employee, 5L), change(b.employee, 6L)));
        assertEquals("1,0", states("hers_employeehis", a.employee));
        DynamicObject ending = rows("hers_employeehis", "ce", 6L).get(0);
        assertEquals(b.employee, ending.getLong("bo"));
        assertEquals(day("2023-12-31"), ending.getDate("enddate"));

        Staff c = new Staff();
        // Save-and-effect ends c's employee at once ("2,1"). The single add for c then fails with
        // the expected business error.
        EmployeeService.getInstance().batchSaveAndEffectEndEmployeeDataHis(List.of(change(c.employee, 7L)));
        assertEquals("2,1", states("hers_employeehis", c.employee));
        assertEquals("无可以终止的企业人员！", assertThrows(KDBizException.class,
                () -> EmployeeService.getInstance().addNewEndEmployeeDataHis(c.employee, day("2023-12-31"), day("2024-01-01"), 8L))
                .getMessage());
        // Employee 99 has no rows, yet this batch does not throw, and c's job relation stays at
        // its single row.
        EmpJobRelService.getInstance().batchSaveAndEffectEndEmpJobRelDataHis(List.of(change(99L, 9L)));
        assertEquals("1", states("hers_empjobrelhis", c.jobrel));
    }

    @Test
    void pendingEndsAreRedatedPerEventEvenWhenAnEventHasNone() {
        Staff a = new Staff();
        // Creates a pending end for a's depemp under event 5, dated 2024-03-31 and 2024-04-01.
        DepEmpService.getInstance().addNewEndDepEmpDataHisByDepEmp(a.depemp, day("2024-03-31"), day("2024-04-01"), 5L);
        Map<String, Object> dates = Map.of(PersonnelChangeAttachService.LAST_WORK_DATE, day("2024-04-29"),
                PersonnelChangeAttachService.PERSONNEL_CHANGE_DATE, day("2024-04-30"));
        // Event 6 has no pending row. The call still succeeds, and only event 5's row is re-dated
        // to 2024-04-29 / 2024-04-30 while staying pending.
        DepEmpService.getInstance().batchUpdateHis(new DynamicObjectCollection(), List.of(5L, 6L), Map.of(5L, dates, 6L, dates));
        DynamicObject ending = rows("hers_depemphis", "ce", 5L).get(0);
        assertEquals(day("2024-04-29"), ending.getDate("enddate"));
        assertEquals(day("2024-04-30"), ending.getDate("bsed"));
        assertEquals("1,0", states("hers_depemphis", a.depemp));
    }

    @Test
    void batchEndsByPostRejectAPostAlreadyEndedAsTheSingleFormsDo() {
        Staff a = new Staff();
        Staff b = new Staff();
        EmpPosOrgRelService pos = EmpPosOrgRelService.getInstance();
        EmpOrgRelAllService all = EmpOrgRelAllService.getInstance();
        // b's post rows are ended beforehand through the single "ForPri" forms, so the batch below
        // holds one post that has nothing left to end.
        pos.saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(b.depemp, day("2023-12-31"), day("2024-01-01"), 5L);
        all.saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri(b.depemp, day("2023-12-31"), day("2024-01-01"), 5L);
        List<Map<String, Object>> posts = List.of(Map.of("depemp", a.depemp, "event", 6L, "personnelchangedate",
                day("2024-04-01"), "lastworkdate", day("2024-03-31")), Map.of("depemp", b.depemp, "event", 7L,
                "personnelchangedate", day("2024-04-01"), "lastworkdate", day("2024-03-31")));
        assertEquals("未找到该企业人任职经历生效中版本！", assertThrows(KDBizException.class,
                () -> pos.batchAddNewEndEmpPosOrgRelDataHisByDepEmpForPri(posts)).getMessage());
        assertEquals("未找到该企业人任职经历总表生效中版本！", assertThrows(KDBizException.class,
                () -> all.batchAddNewEndEmpOrgRelAllDataHisByDepEmpForPri(posts)).getMessage());
        // Both batches failed, and a's post and org-relation rows still hold only their single
        // row.
        assertEquals("1 1", states("hers_empposorgrelhis", a.pos) + " " + states("hers_emporgrelallhis", a.all));
    }

    private static DynamicObject orgVersion(long event, Date bsed, long org) {
        DynamicObject version = new HRBaseServiceHelper("hers_aftadminorghis").generateEmptyDynamicObject();
        version.set("bo", 900L);
        version.set("ce", event);
        version.set("bsed", bsed);
        version.set("affiliateadminorg", org);
        return version;
    }

    @Test
    void orgAfterChangeIsAppendedOrInsertedBetweenVersions() {
        // Seeds bo 900 with an effective version from 2020-01-01 for org 31.
        Rows.put("hers_aftadminorghis", "bo", 900L, "ce", 1L, "datastatus", "1", "bsed", day("2020-01-01"),
                "affiliateadminorg", 31L);
        ChgOrgService service = ChgOrgService.getInstance();
        // A version with the same org (31) as the effective one is rejected.
        assertThrows(KDBizException.class, () -> service.addNewDataHis(orgVersion(2L, day("2024-01-01"), 31L)));
        service.addNewDataHis(orgVersion(2L, day("2024-01-01"), 32L));
        assertEquals("1,0", states("hers_aftadminorghis", 900L));
        service.effectDataHis(2L);
        assertEquals("2,1", states("hers_aftadminorghis", 900L));

        // This version is dated 2022-01-01, between the seeded 2020 version and the 2024 one. The
        // bo's states become "-2,-2,2,1", and the row at index 2 spans 2020-01-01 to bsled
        // 2022-01-01.
        service.saveAndEffectDataHis(orgVersion(3L, day("2022-01-01"), 33L));
        assertEquals("-2,-2,2,1", states("hers_aftadminorghis", 900L));
        DynamicObject closed = rows("hers_aftadminorghis", "bo", 900L).get(2);
        assertEquals(day("2020-01-01"), closed.getDate("bsed"));
        assertEquals(day("2022-01-01"), closed.getDate("bsled"));

        DynamicObject orphan = orgVersion(4L, day("2024-01-01"), 34L);
        orphan.set("bo", 901L);
        // Bo 901 has no rows at all, so the add fails with this exact message, prefix and trailing
        // newline included.
        assertEquals("(0)不存在生效中的数据版本！\n",
                assertThrows(KDBizException.class, () -> service.addNewDataHis(orphan)).getMessage());
    }

    @Test
    void batchEndsByEmployeeRejectAnEmployeeWithoutAnEffectiveRow() {
        Staff a = new Staff();
        // Employee 99 has no rows, so all three batch services reject the batch, and a's rows keep
        // their single version.
        List<Map<String, Object>> batch = List.of(change(a.employee, 5L), change(99L, 6L));
        assertEquals("未找到该企业人任职经历生效中版本！", assertThrows(KDBizException.class,
                () -> EmpPosOrgRelService.getInstance().batchAddNewEndEmpPosOrgRelDataHis(batch)).getMessage());
        assertEquals("未找到该企业人任职经历总表生效中版本！", assertThrows(KDBizException.class,
                () -> EmpOrgRelAllService.getInstance().batchAddNewEndEmpOrgRelAllDataHis(batch)).getMessage());
        assertEquals("未找到该企业人职业信息生效中版本！", assertThrows(KDBizException.class,
                () -> EmpEntRelService.getInstance().batchAddNewEndEmpEntRelDataHis(batch)).getMessage());
        assertEquals("1 1 1", states("hers_empposorgrelhis", a.pos) + " " + states("hers_emporgrelallhis", a.all)
                + " " + states("hers_empentrelhis", a.entrel));
    }
}
