/*
 * Validates a batch of apply bills for three persons. One person is fit, one has a pending labor
 * relation version of another type, and one has a primary position row marked as left. The handler
 * runs strong checks and then simple checks, splits bill ids into fit and unfit lists in input
 * order, and keeps a message for each unfit id. batchStrongValidate returns the same kind of
 * message for a single bill.
 */
package kd.hr.hers.business.parttime.validator;

import static kd.hr.hers.business.parttime.PartBills.*;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hers.business.parttime.service.ParttimePersonValidateServiceHandler;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** The checks on the persons chosen for a part-time post. */
class ParttimePersonValidateHelperTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Gives the person row a name so that the refusal messages can quote it.
     */
    private static Staff named(String name) {
        Staff staff = new Staff();
        Rows.put("hers_person", "id", staff.person, "name", name);
        return staff;
    }

    @Test
    void fitPersonsPassWhileThoseQuittingLeftOrAlreadyOnThePostAreRefused() {
        Staff fit = named("Wang");
        Staff quitting = named("Li");
        Staff left = named("Zhao");
        // A version with datastatus 0 for this employee is what triggers the ongoing-quit refusal
        // below.
        Rows.put("hers_empnonentrelhis", "preemployee", quitting.employee, "laborreltype", 101020L, "datastatus", "0");
        // Rewrites the primary position row's business status away from the "1" that Staff gives
        // it.
        Rows.put("hers_empposorgrel", "id", left.pos, "businessstatus", "2");
        DynamicObject ok = apply(fit, 32L, day("2099-03-01"));
        DynamicObject quit = apply(quitting, 32L, day("2099-03-01"));
        DynamicObject gone = apply(left, 32L, day("2099-03-01"));

        ParttimePersonValidateServiceHandler handler = new ParttimePersonValidateServiceHandler(
                new DynamicObject[] {ok, quit, gone}).doStrongBatchValidateOnList().doSimpleBatchValidateOnList();
        assertEquals(Arrays.asList(ok.getLong("id")), handler.getFitPersonPkIdList());
        assertEquals(Arrays.asList(quit.getLong("id"), gone.getLong("id")), handler.getUnfitPersonPkIdList());
        assertEquals("检测到【Li】已有进行中的离职事务，不可发起兼职！", handler.getValidateResultDesc().get(quit.getLong("id")));
        assertEquals("该员工已离职，无法继续进行操作", handler.getValidateResultDesc().get(gone.getLong("id")));
        // Copied into a TreeMap so the keys print in sorted order and the string comparison is
        // stable.
        assertEquals("{allPersonCount=3, fitPersonCount=1, unFitPersonCount=2}",
                new TreeMap<>(handler.getValidateResult()).toString());

        DynamicObject again = apply(fit, 33L, day("2099-04-01"));
        // The earlier fit bill blocks a second bill for Wang even on another org; the message
        // quotes the existing bill number.
        assertEquals("检测到【Wang】当前有相同的兼职事务，单据编号为PT32，不可为同一人员重复发起相同兼职！",
                ParttimePersonValidateHelper.batchStrongValidate(new ExtendedDataEntity(again)));
        assertEquals("检测到【Li】已有进行中的离职事务，不可发起兼职！",
                ParttimePersonValidateHelper.batchStrongValidate(new ExtendedDataEntity(quit)));
    }
}
