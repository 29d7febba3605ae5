/*
 * Builds staff fixtures through the statically imported Staff helpers and saves transfer bills for
 * them in chosen states. It then checks the result codes of TransferPersonValidateHelper's strong
 * and normal validation, TransferIntenValidateHelper's checks on employees, position start dates
 * and pending intention bills, and how TranIntenWriteBackUtil writes applied bill numbers, ids and
 * statuses back onto intention bills. setUp resets the store before each test, so one test's bills
 * never block another's staff. bill() is the shared builder: it starts from defaults, and a test
 * overrides them only where its case needs to.
 */
package kd.hr.hers.business.transfer.validator;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.transfer.TranIntenWriteBackUtil;
import kd.hr.hers.business.transfer.event.TransferFileHelper;
import kd.hr.hers.testutil.Rows;

/** Who may be transferred, and the intention bills written back. */
class TransferValidateHelpersTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /** A saved bill of the staff, waiting for 2998-01-01; later field, value pairs override. */
    static DynamicObject bill(String entity, Staff s, Object... more) {
        // Defaults give each staff's bill the number "T" plus its person id, auditstatus "C",
        // intra type 1010 and dates in 2998, so bills of different staff never share a number.
        List<Object> values = new ArrayList<>(Arrays.asList("billno", "T" + s.person, "person", s.person,
                "bemployee", s.employee, "bcmpemp", s.cmpemp, "bdepemp", s.depemp, "transfertype", 1010L,
                "auditstatus", "C", "aadminorg", 33L, "acompany", 21L, "aposition", 43L,
                "ptransferoutdate", day("2998-01-01"), "ptransferindate", day("2998-01-01"),
                "lastworkday", day("2997-12-31")));
        values.addAll(Arrays.asList(more));
        return load(entity, values.toArray());
    }

    @Test
    void aQuitPersonOrOneInATransferCannotBeTransferredAgain() {
        // The four staff differ only in the setup below; free gets none and is the control case.
        Staff free = new Staff();
        Staff moving = new Staff();
        Staff quitting = new Staff();
        Staff crossing = new Staff();
        DynamicObject inProgress = bill("hers_intratransferbill", moving);
        TransferFileHelper.batchSubmitAndEffectTransfer(new DynamicObject[] {inProgress});
        // Saving after the helper call keeps the bill in the store as the helper left it, and that
        // stored bill is what the validators find later.
        new HRBaseServiceHelper("hers_intratransferbill").saveOne(inProgress);
        // crossing's cross-company out bill is numbered "TRO-" plus its person id, the number
        // expected back when crossing is blocked.
        DynamicObject out = bill("hers_crosstransferbill", crossing, "billno", "TRO-" + crossing.person, "transfertype", 1020L);
        bill("hers_transferinbill", crossing, "transferbill", out.getLong("id"), "auditstatus", "A");
        TransferFileHelper.batchSubmitEffectTransferOut(new DynamicObject[] {out});
        new HRBaseServiceHelper("hers_crosstransferbill").saveOne(out);
        // quitting differs from free only by this non-entry relation history row, which is enough
        // to give "quited".
        Rows.put("hers_empnonentrelhis", "preemployee", quitting.employee, "laborreltype", 101020L, "datastatus", "0");

        // Expected codes in array order: free gives "0"; moving's second bill is blocked by the
        // number of the bill in progress; quitting gives "quited"; a transfer-in bill whose
        // outbillno names moving's own bill in progress passes with "0"; crossing is blocked by
        // the cross-out bill's number.
        ExtendedDataEntity[] bills = Arrays.stream(new DynamicObject[] {bill("hers_intratransferbill", free),
                bill("hers_intratransferbill", moving, "billno", "T2"), bill("hers_intratransferbill", quitting),
                bill("hers_transferinbill", moving, "billno", "T3", "outbillno", "T" + moving.person),
                bill("hers_intratransferbill", crossing, "billno", "T4")})
                .map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        // The expected string assumes one bean per entity in input order, so the joined codes line
        // up with the array.
        assertEquals("0,transferingT" + moving.person + ",quited,0,transferingTRO-" + crossing.person,
                TransferPersonValidateHelper.batchStrongValidate(bills)
                .stream().map(bean -> bean.getValidateResult()).collect(Collectors.joining(",")));
        assertEquals("quited", TransferPersonValidateHelper.strongValidate(quitting.employee, "T9", quitting.depemp));
        // getValidMsg turns a "transfering" code into the full user message, with the bill number
        // placed inside it.
        assertEquals("该员工当前已有进行中的公司内调动单T" + moving.person + "，不可重复发起调动，请重新选择！",
                TransferPersonValidateHelper.getValidMsg(
                        TransferPersonValidateHelper.strongValidate(moving.employee, "T2", moving.depemp)));
        // Both intention checks read the same store: moving's effected bill counts as a transfer,
        // and quitting's history row counts as quitting.
        assertTrue(TransferIntenValidateHelper.isTransferByEmployee(moving.employee));
        assertFalse(TransferIntenValidateHelper.isTransferByEmployee(free.employee));
        assertTrue(TransferIntenValidateHelper.isQuit(quitting.employee));
        assertFalse(TransferIntenValidateHelper.isQuit(free.employee));
    }

    @Test
    void aPersonOnTrialADraftOrARegularizationAsksForConfirmation() {
        Staff trial = new Staff();
        // drafted's entry relation is made regular first, so the trial result that an unchanged
        // Staff gives cannot mask the draft bill saved next.
        Staff drafted = regular(new Staff());
        Staff regularizing = new Staff();
        // A draft with transferstatus "0" and auditstatus "A", numbered "T" plus drafted's person
        // id.
        bill("hers_intratransferbill", drafted, "transferstatus", "0", "auditstatus", "A");
        // The history row points through "ce" to a regularization event sourced from approval bill
        // R1; together with the regular status set inline below, this row gives "regularing".
        long event = Rows.put("hers_regbillevent", "sourcebill", Rows.put("hers_regapprov", "billno", "R1"));
        Rows.put("hers_empentrelhis", "employee", regularizing.employee, "laborrelstatus", 10102020L, "datastatus", "0",
                "ce", event);
        assertEquals("laborstatus_ontrail", TransferPersonValidateHelper.normalValidate(trial.employee, trial.depemp, "T1"));
        assertEquals("to_transfer", TransferPersonValidateHelper.normalValidate(drafted.employee, drafted.depemp, "T2"));
        // Validating under the draft's own number gives "0", so a bill does not block itself.
        assertEquals("0", TransferPersonValidateHelper.normalValidate(drafted.employee, drafted.depemp, "T" + drafted.person));
        assertEquals("regularing", TransferPersonValidateHelper.normalValidate(regular(regularizing).employee,
                regularizing.depemp, "T3"));

        Staff none = new Staff();
        // Deleting a fresh staff's entry relation row gives "laborrel_empty".
        ORM.Store.deleteWhere("hers_empentrel", new QFilter[] {new QFilter("id", "=", none.entrel)});
        assertEquals("laborrel_empty", TransferPersonValidateHelper.normalValidate(none.employee, none.depemp, "T4"));
    }

    /** The staff's entry relation made regular. */
    static Staff regular(Staff s) {
        // Loads, changes and saves the stored row, then returns the same Staff so the call can
        // wrap a constructor or a method argument inline.
        DynamicObject entrel = Rows.get("hers_empentrel", s.entrel);
        entrel.set("laborrelstatus", 10102020L);
        new HRBaseServiceHelper("hers_empentrel").saveOne(entrel);
        return s;
    }

    @Test
    void aTransferDateBeforeTheDayAfterThePositionStartIsRefused() {
        Staff s = new Staff();
        // An employee file whose empposrel points at the staff's position row, which the date
        // check reads.
        long file = Rows.put("hers_ermanfile", "empposrel", s.pos);
        IFormView view = new IFormView(new FormShowParameter());
        // A date equal to START is refused and posts a notification carrying the start 2020-01-01;
        // the next day passes.
        assertFalse(TransferIntenValidateHelper.checkTranAndPosStarDate(file, START, view));
        assertEquals("申请调动日期应该晚于当前任职生效日期(2020-01-01)，请重新选择", view.getNotifications().get(0));
        assertTrue(TransferIntenValidateHelper.checkTranAndPosStarDate(file, day("2020-01-02"), view));

        // Two intention bills on the same file; hasIntenBill returns the one with intentionstatus
        // "B", not the one with "A".
        long pending = Rows.put("hers_tranintentionbill", "bermanfileid", file, "intentionstatus", "B");
        long other = Rows.put("hers_tranintentionbill", "bermanfileid", file, "intentionstatus", "A");
        assertEquals(pending, TransferIntenValidateHelper.hasIntenBill(file).getLong("id"));
        // Both maps are keyed by intention bill id and give the applied bill's id and number.
        Map<Long, Long> ids = new HashMap<>(Map.of(pending, 901L, other, 902L));
        Map<Long, String> numbers = new HashMap<>(Map.of(pending, "T901", other, "T902"));
        TranIntenWriteBackUtil.writeBackInten(Arrays.asList(pending, other), ids, numbers, "C");
        assertEquals("T902/902/C", Rows.get("hers_tranintentionbill", other).getString("applybillno") + "/"
                + Rows.get("hers_tranintentionbill", other).getLong("applybillid") + "/"
                + Rows.get("hers_tranintentionbill", other).getString("intentionstatus"));
        // Called with "B", pending ends with an empty number, id 0 and status B, even though the
        // maps still give 901 and T901 for it.
        TranIntenWriteBackUtil.writeBackInten(Arrays.asList(pending), ids, numbers, "B");
        assertEquals("/0/B", Rows.get("hers_tranintentionbill", pending).getString("applybillno") + "/"
                + Rows.get("hers_tranintentionbill", pending).getLong("applybillid") + "/"
                + Rows.get("hers_tranintentionbill", pending).getString("intentionstatus"));
    }
}
