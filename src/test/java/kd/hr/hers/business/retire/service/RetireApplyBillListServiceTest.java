/*
 * Checks the list's pre-submit handling of selected apply bills. Bills that may not be submitted
 * cancel the operation: with a notification when none qualifies, or for a mixed selection with a
 * confirmation form listing counts, the ids to process and one Excel row per bill. An anonymous
 * AbstractListPlugin with a fresh view per test records the shown form and the notifications.
 */
package kd.hr.hers.business.retire.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.testutil.Rows;

/** The list's submit check, with the confirmation form and its Excel rows. */
class RetireApplyBillListServiceTest {
    /**
     * An empty anonymous subclass so the plugin can be built; setUp gives it a new view before
     * each test.
     */
    private final AbstractListPlugin list = new AbstractListPlugin() {
    };

    @BeforeEach
    void setUp() {
        Rows.reset();
        list.setView(new IFormView(new FormShowParameter()));
    }

    private BeforeDoOperationEventArgs submit(String operateKey, Retiree... retirees) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Retiree retiree : retirees) {
            // Each retiree's bill primary key becomes one selected row.
            rows.add(new ListSelectedRow(retiree.bill.getPkValue()));
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(rows);
        // operateKey picks the submit or submit-and-effect rules; the result is read from the
        // cancel flag on args.
        RetireApplyBillListService.doBeforeOperationOnSubmitListAndSubmitEffectList(list, args, operateKey);
        return args;
    }

    @Test
    void mixedSelectionAsksToConfirmTheFitBillsOnly() {
        Retiree ann = new Retiree("Ann", "A");
        Retiree bob = new Retiree("Bob", "G");
        Retiree cid = new Retiree("Cid", "C");
        // Bob's bill passes the status check, and the reason expected for his row is the quit
        // check, which this non-entry history row triggers.
        Rows.put("hers_empnonentrelhis", "preemployee", bob.employee, "laborreltype", 101020L, "datastatus", "1");
        Rows.put("hers_person", "id", cid.person, "name", "Cid");
        Rows.put("haos_adminorg", "id", 31L, "name", "Sales");

        // Cancelled because two of the three bills fail, even though Ann's qualifies.
        assertTrue(submit(RetireApplyBillListService.SUBMITLIST, ann, bob, cid).isCancel());
        FormShowParameter form = list.getView().getShownForm();
        Map<String, Object> params = form.getCustomParams();
        assertEquals("hers_batchconfirm|提交确认|CALLBACK_CONFIRM", String.join("|", form.getFormId(),
                (String) params.get("caption"), form.getCloseCallBack().getActionId()));
        // 3 selected, 1 fit, 2 unfit.
        assertEquals(List.of("共选择3条数据", "符合条件的数据1条", "不符合条件的数据2条，确认后仅处理符合条件的数据"), params.get("contentlist"));
        Map<?, ?> custom = (Map<?, ?>) params.get("customdata");
        // Only Ann's bill id is handed to the confirmation callback.
        assertEquals(List.of(ann.bill.getPkValue()), custom.get(RetireApplyBillListService.CALLBACK_DATA));
        List<String> excel = ((List<Map<String, Object>>) params.get("exceldata")).stream()
                .map(row -> row.get("person.name") + "/" + row.get("adminorg.name") + "/" + row.get("isCommit") + "/"
                        + row.get("unEnableReason")).collect(Collectors.toList());
        // Rows come back as Cid, Ann, Bob, not in selection order; Cid's bill fails on its audit
        // status "C".
        assertEquals(List.of("Cid/Sales/否/只可提交审批状态为暂存或待重新提交的单据", "Ann/Sales/是/null",
                "Bob/Sales/否/检测到Bob已有进行中的离职事务，请先处理后，再发起退休申请"), excel);
    }

    @Test
    void billsThatCannotBeSubmittedCancelWithAMessage() {
        Retiree ann = new Retiree("Ann", "C");
        Retiree bob = new Retiree("Bob", "B");
        // Neither bill qualifies, so no confirmation form is shown and one notification explains
        // the status rule.
        assertTrue(submit(RetireApplyBillListService.SUBMITEFFECTLIST, ann, bob).isCancel());
        assertNull(list.getView().getShownForm());
        assertEquals(List.of("只可提交并生效审批状态为暂存或待重新提交的单据"), list.getView().getNotifications());

        Retiree cid = new Retiree("Cid", "A");
        // Cid's bill alone, in status "A", passes and is not cancelled.
        assertFalse(submit(RetireApplyBillListService.SUBMITLIST, cid).isCancel());
        // Another apply bill of the same person in status "B" makes the next submit cancel; its
        // message sits at index 1 because the view still holds the earlier notification at index
        // 0.
        Rows.put("hers_retireapplybill", "billno", "RA-OLD", "person", cid.person, "auditstatus", "B");
        assertTrue(submit(RetireApplyBillListService.SUBMITLIST, cid).isCancel());
        assertEquals("检测到Cid已存在退休事务，单据编号为RA-OLD，不可重复发起", list.getView().getNotifications().get(1));
    }
}
