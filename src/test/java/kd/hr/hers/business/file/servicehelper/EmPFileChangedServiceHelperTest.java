/*
 * Checks which review-pending changes lock a person's file pages, using a seeded row store. setUp
 * gives one person a pending change record on the credential history page and a passed one on the
 * bank card page, and gives a second person none, so each assertion compares the two. The
 * list-operation test also ties the credential page to entity type 1080 for the list checks. The
 * last test runs a change bill through add, submit and pass to see when its version counts as
 * waiting.
 */
package kd.hr.hers.business.file.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.common.HisValidateUtil;
import kd.hr.hers.business.file.factory.ERFileChangeBillFactory;
import kd.hr.hers.business.file.helper.ERFileTransactionHelper;
import kd.hr.hers.testutil.Rows;

/** Which pages of a person's file have changes waiting for review. */
class EmPFileChangedServiceHelperTest {
    /**
     * Person with one pending and one passed change record.
     */
    private long person;
    /**
     * Person with no change records, the control case.
     */
    private long other;

    @BeforeEach
    void setUp() {
        Rows.reset();
        person = Rows.put("hers_person", "name", "张三");
        other = Rows.put("hers_person", "name", "李四");
        // Data status "0" marks this record as pending, and its modify time is the one
        // recentModified reports below.
        long pending = Rows.put("hers_filechgred", "person", person, "datastatus", "0", "modifytime", java.sql.Timestamp.valueOf("2023-11-14 12:00:00"));
        Rows.put("hers_filechgredpage", "filechgred", pending, "value", "[\"hers_percrehis\"]");
        // Data status "1" is passed, so its page stays editable even though this record is newer.
        long passed = Rows.put("hers_filechgred", "person", person, "datastatus", "1", "modifytime", new Date());
        Rows.put("hers_filechgredpage", "filechgred", passed, "value", "[\"hers_perbankcardhis\"]");
    }

    @Test
    void pendingRecordsBlockTheirPagesOnly() {
        // The pending record's day comes back formatted with slashes, even though the passed
        // record is more recent; a person with no records gets null.
        assertEquals("2023/11/14", EmPFileChangedServiceHelper.recentModified(String.valueOf(person)));
        assertNull(EmPFileChangedServiceHelper.recentModified(String.valueOf(other)));
        assertFalse(EmPFileChangedServiceHelper.canEditSpecialPage(person, "hers_percrehis"));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(person, "hers_perbankcardhis"));
        // With several pages, one pending page is enough to refuse editing.
        assertFalse(EmPFileChangedServiceHelper.canEditSpecialPage(person, new String[] {"hers_perbankcardhis", "hers_percrehis"}));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(person, new String[] {"hers_perbankcardhis"}));
        assertTrue(EmPFileChangedServiceHelper.canEditSpecialPage(other, new String[] {"hers_percrehis"}));

        // A pending row in the non-sensitive property history blocks person info editing for that
        // person only.
        Rows.put("hers_pernontsprophis", "person", person, "datastatus", "0");
        assertFalse(EmPFileChangedServiceHelper.canEditPersonInfo(person));
        assertTrue(EmPFileChangedServiceHelper.canEditPersonInfo(other));
    }

    @Test
    void listOperationStopsOnLinkedPageWithPendingChange() {
        // The form meta row, the relate panel row for entity type 1080 and the saved page-entity
        // link together connect the credential history page to the list checks below.
        long page = Rows.put("bos_formmeta", "number", "hers_percrehis");
        Rows.put("hbss_relatepanelset", "entitytype", 1080L, "pageinfo", page);
        DynamicObject link = new HRBaseServiceHelper("hers_pageentitylink").generateEmptyDynamicObject();
        link.getDynamicObjectCollection("entryentity").addNew().set("page", "hers_percrehis");
        ORM.Store.save("hers_pageentitylink", link);

        IFormView view = new IFormView(new FormShowParameter());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        // The pending credential page cancels the operation and posts one notification; the bank
        // card entity, whose page has only a passed change, is not unchecked, and the same call
        // for the other person goes through.
        HisValidateUtil.stopWhenUnchecked(String.valueOf(person), "hers_percre", view, args);
        assertTrue(args.isCancel());
        assertEquals(1, view.getNotifications().size());
        assertFalse(HisValidateUtil.hasListUncheckedValue(person, "hers_perbankcard", null));
        BeforeDoOperationEventArgs otherArgs = new BeforeDoOperationEventArgs(null);
        HisValidateUtil.stopWhenUnchecked(String.valueOf(other), "hers_percre", view, otherArgs);
        assertFalse(otherArgs.isCancel());
        // Only the page with a pending change gets an icon entry for entity type 1080.
        assertEquals(List.of("hers_percrehis"), List.copyOf(EmPFileChangedServiceHelper.getChangeAttachItemIconMap(1080L, person).keySet()));
    }

    /** A credential added through a change bill: its version waits for review from submit until the bill passes. */
    @Test
    void cardVersionsWaitingForReview() {
        ERFileTransactionHelper tx = ERFileChangeBillFactory.getERFileTransactionHelper();
        Rows.put("bos_user", "id", 1L, "name", "admin", "phone", "");
        // An empty anonymous subclass gives a usable data model for the credential history form.
        IDataModel model = new AbstractFormDataModel("hers_percrehis") {
        };
        model.setValue("person", person);
        model.setValue("bo", 0L);
        model.setValue("number", "B1");
        // Adding the data creates the change bill, the only bill row, so index 0 is it.
        tx.addNewData(model, "hers_percrehis");
        long bill = Rows.rows("hers_empfilechangebill").get(0).getLong("id");
        tx.submitData(bill);
        long vid = Rows.rows("hers_percrehis", "person", person).get(0).getLong("id");
        String p = String.valueOf(person);
        // The waiting list holds exactly the new version's id and is empty for the other person;
        // after the pass it empties and one current credential row exists.
        assertEquals(List.of(vid), EmPFileChangedServiceHelper.cardHisOp(p, "t_hers_percrehis", "t_hers_percrehis"));
        assertEquals(List.of(), EmPFileChangedServiceHelper.cardHisOp(String.valueOf(other), "t_hers_percrehis", "t_hers_percrehis"));
        tx.checkPassBill(bill);
        assertEquals(List.of(), EmPFileChangedServiceHelper.cardHisOp(p, "t_hers_percrehis", "t_hers_percrehis"));
        assertEquals(1, Rows.rows("hers_percre", "person", person).size());
    }
}
