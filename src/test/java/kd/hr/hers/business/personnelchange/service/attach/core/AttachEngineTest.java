/*
 * Tests the two versioning engines directly. TimeSeqAttachService is driven over company history
 * rows with effective dates, and NonTimeSeqAttachService over plain hobby rows. Both cover
 * pending-version rules, effect and discard, and creating a bo that has no rows yet. The
 * time-sequence test checks that effecting a version closes the previous one with bsled and copies
 * the value into the main row. The plain tests check that the last-version flag comes back after a
 * discard, and that discarding a whole event works across several bos.
 */
package kd.hr.hers.business.personnelchange.service.attach.core;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** The versioning engine, time-sequence and plain, single and batch. */
class AttachEngineTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /** A new version of the bo's effective company row, to company 22 from 2024-01-01 under the event. */
    private static DynamicObject companyChange(long bo, long event) {
        // Copies the bo's first history row through HRHistoryHelper.getNewDataHisDy, then sets the
        // event, the start date 2024-01-01 and company 22.
        DynamicObject version = HRHistoryHelper.getNewDataHisDy(rows("hers_cmpemphis", "bo", bo).get(0));
        version.set("ce", event);
        version.set("bsed", day("2024-01-01"));
        version.set("company", 22L);
        return version;
    }

    @Test
    void timeSeqVersionsAreAddedEffectedAndDiscarded() {
        TimeSeqAttachService service = new TimeSeqAttachService("hers_cmpemphis", "hers_cmpemp");
        Staff a = new Staff();
        service.addNewDataHis(companyChange(a.cmpemp, 71L));
        assertEquals("1,0", states("hers_cmpemphis", a.cmpemp));
        // While event 71 is still pending, adding another version for the same bo is rejected.
        assertEquals("已存在待生效的数据版本！", assertThrows(KDBizException.class,
                () -> service.addNewDataHis(companyChange(a.cmpemp, 72L))).getMessage());
        service.effectDataHis(71L);
        assertEquals("2,1", states("hers_cmpemphis", a.cmpemp));
        // After effect, the old row's bsled equals the new version's bsed (2024-01-01), and the
        // main row takes company 22.
        assertEquals(day("2024-01-01"), rows("hers_cmpemphis", "bo", a.cmpemp).get(0).getDate("bsled"));
        assertEquals(22L, Rows.get("hers_cmpemp", a.cmpemp).getLong("company"));
        // Effecting event 71 a second time fails, because no pending version is left for it.
        assertEquals("不存在可生效的数据版本！", assertThrows(KDBizException.class, () -> service.effectDataHis(71L)).getMessage());

        service.addNewDataHis(companyChange(a.cmpemp, 73L));
        service.discardDataHis(73L);
        // Discarding event 73 adds a third row in state "-1", and the effective row at index 1
        // keeps islastversion "1".
        assertEquals("2,1,-1", states("hers_cmpemphis", a.cmpemp));
        assertEquals("1", rows("hers_cmpemphis", "bo", a.cmpemp).get(1).getString("islastversion"));

        Staff b = new Staff();
        Staff c = new Staff();
        DynamicObjectCollection batch = new DynamicObjectCollection();
        batch.add(companyChange(b.cmpemp, 81L));
        batch.add(companyChange(c.cmpemp, 82L));
        service.batchAddNewDataHis(batch);
        service.batchEffectDataHis(List.of(81L, 82L));
        assertEquals("2,1", states("hers_cmpemphis", b.cmpemp));
        assertEquals(22L, Rows.get("hers_cmpemp", c.cmpemp).getLong("company"));

        // Bo 555 has no rows. saveAndEffectBoDataHis creates both its single history row in state
        // "1" and its main row.
        DynamicObject newBo = new HRBaseServiceHelper("hers_cmpemphis").generateEmptyDynamicObject();
        newBo.set("bo", 555L);
        newBo.set("ce", 91L);
        newBo.set("bsed", day("2024-01-01"));
        newBo.set("company", 23L);
        service.saveAndEffectBoDataHis(newBo);
        assertEquals("1", states("hers_cmpemphis", 555L));
        assertEquals(23L, Rows.get("hers_cmpemp", 555L).getLong("company"));
    }

    @Test
    void plainVersionsReplaceTheOldOneAndKeepTheirCreator() {
        NonTimeSeqAttachService service = new NonTimeSeqAttachService("hers_perhobbyhis", "hers_perhobby");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_perhobbyhis");
        DynamicObject first = helper.generateEmptyDynamicObject();
        first.set("bo", 123L);
        first.set("ce", 9L);
        first.set("hobby", "chess");
        first.set("creator", 77L);
        service.saveAndEffectBoDataHis(first);
        // The creator set on the first version (77) is still on the stored row after
        // save-and-effect.
        assertEquals(77L, rows("hers_perhobbyhis", "bo", 123L).get(0).getLong("creator"));

        // Event 10 is effected and event 11 is discarded. This yields "-2,1,-1", and the main row
        // shows go10.
        for (long event = 10L; event <= 11L; event++) {
            DynamicObject next = helper.generateEmptyDynamicObject();
            next.set("bo", 123L);
            next.set("ce", event);
            next.set("hobby", "go" + event);
            service.addNewDataHis(next);
            if (event == 10L) {
                service.effectDataHis(event);
            } else {
                service.discardDataHis(event);
            }
        }
        assertEquals("-2,1,-1", states("hers_perhobbyhis", 123L));
        assertEquals("go10", Rows.get("hers_perhobby", 123L).getString("hobby"));
    }

    @Test
    void discardingAnEventRestoresEveryBoAndSurvivesANewBo() {
        NonTimeSeqAttachService service = new NonTimeSeqAttachService("hers_perhobbyhis", "hers_perhobby");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_perhobbyhis");
        for (long bo = 123L; bo <= 124L; bo++) {
            DynamicObject first = helper.generateEmptyDynamicObject();
            first.set("bo", bo);
            first.set("ce", 9L);
            first.set("hobby", "chess");
            service.saveAndEffectBoDataHis(first);
            DynamicObject next = helper.generateEmptyDynamicObject();
            next.set("bo", bo);
            next.set("ce", 10L);
            next.set("hobby", "go");
            service.addNewDataHis(next);
        }
        // discardHis(10) covers both bos, and each bo's first row gets islastversion "1" back.
        service.discardHis(10L);
        assertEquals("1 1", rows("hers_perhobbyhis", "bo", 123L).get(0).getString("islastversion") + " "
            + rows("hers_perhobbyhis", "bo", 124L).get(0).getString("islastversion"));

        DynamicObject fresh = helper.generateEmptyDynamicObject();
        fresh.set("bo", 125L);
        fresh.set("ce", 11L);
        fresh.set("hobby", "cards");
        // A bo added through addNewBoDataHis, with no earlier rows, can also be discarded by
        // event, which leaves one row in state "-1".
        service.addNewBoDataHis(fresh);
        service.discardHis(11L);
        assertEquals("-1", states("hers_perhobbyhis", 125L));
    }
}
