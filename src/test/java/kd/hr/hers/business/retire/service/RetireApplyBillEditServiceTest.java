/*
 * Fills the retirement apply bill form from a chosen person and checks its header labels, then
 * checks the duplicate-retirement test used before editing. The view and model come straight from
 * a FormShowParameter, and the calls run in order: setPersonInfo fills the person's fields,
 * setOrgInfoOnPreRetire takes the orgs from a JSON object, and setBillHeadFieldInfo reads the
 * model to fill the labels.
 */
package kd.hr.hers.business.retire.service;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.hr.hers.business.retire.Retiree;
import kd.hr.hers.testutil.Rows;

/** The apply bill form filled from the person chosen on it. */
class RetireApplyBillEditServiceTest {

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    private static String text(IFormView view, String key) {
        // Reads a label's text by control key.
        return view.<Label>getControl(key).getText();
    }

    @Test
    void choosingAPersonFillsTheBillAndItsHeader() {
        Retiree ann = new Retiree("Ann", "A");
        // Gender "2" is the value for which the final check expects only the female image to be
        // visible.
        Rows.put("hers_pernontsprop", "person", ann.person, "gender", "2", "age", 60L, "birthday", day("1964-06-30"));
        Rows.put("hers_perregioninfo_view", "person", ann.person, "nativeplace", 7L);
        Rows.put("haos_adminorg", "id", 31L, "name", "Sales");
        Rows.put("bos_org", "id", 53L, "name", "HR BU");
        Rows.put("bos_user", "id", 9L, "name", "Clerk");
        // The leader of admin org 31 is a separate person, whose name should appear in
        // lblleadername.
        long boss = Rows.put("hers_person", "name", "Boss");
        Rows.put("haos_adminorgleader", "adminorg", 31L, "person", boss);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_retireapplybill");
        IFormView view = new IFormView(parameter);
        IDataModel model = view.getModel();
        // A retirement type set before the person is chosen, which choosing the person is expected
        // to clear.
        model.setValue("retiretype", 5L);

        RetireApplyBillEditService.setPersonInfo(view, model, ann.person);
        DynamicObject bill = model.getDataEntity();
        assertNull(bill.get("retiretype"));
        // Gender, age and native place come from the rows seeded above; company 21, admin org 31,
        // position 41, job 51, labor relation status and the "E"-prefixed number are expected from
        // the rows Retiree and its Staff created.
        assertEquals("2|60|7|21|31|41|51|10102010|E" + ann.person, String.join("|", bill.getString("gender"),
                bill.getString("age"), bill.getString("nativeplace"), bill.getString("company"), bill.getString("adminorg"),
                bill.getString("position"), bill.getString("job"), bill.getString("laborrelstatus"), bill.getString("empnumber")));
        assertEquals(ann.employee, bill.getLong("employee"));
        // Choosing the person also fills a nonzero new employee id.
        assertNotEquals(0L, bill.getLong("newemployee"));

        JSONObject personJson = new JSONObject();
        personJson.put("org", 53L);
        personJson.put("affiliateadminorg", 31L);
        // Org 53 from the JSON is expected to land in bhrbu.
        RetireApplyBillEditService.setOrgInfoOnPreRetire(model, personJson);
        model.setValue("person", ann.person);
        model.setValue("billno", "RA1");
        model.setValue("filliner", 9L);
        RetireApplyBillEditService.setBillHeadFieldInfo(model, view);
        // Org name comes from org 53, creator name from filliner 9's user, then admin org name,
        // person name, number "P" plus the id, and the leader's name.
        assertEquals("HR BU|RA1|Clerk|Sales|Ann|P" + ann.person + "|Boss", String.join("|", text(view, "lblorgview"),
                text(view, "lblbillnoview"), text(view, "lblcreatorview"), text(view, "lbladminorg"),
                text(view, "lblpersonname"), text(view, "lblpersonno"), text(view, "lblleadername")));
        assertEquals(53L, bill.getLong("bhrbu"));
        // The barcode starts with "REA" and the same value becomes the QR code URL.
        assertTrue(bill.getString("barcode").startsWith("REA"));
        assertEquals(bill.getString("barcode"), view.<QRCode>getControl("qrcode").getUrl());
        assertTrue(view.<Image>getControl("imghead").getUrl().endsWith("default_person_82_82.png"));
        assertTrue(view.isVisible("imagefemale") && !view.isVisible("imagemale") && !view.isVisible("lblleadername1"));
    }

    @Test
    void theCheckBeforeEditSkipsTheBillItself() {
        Retiree ann = new Retiree("Ann", "B");
        String billNo = ann.bill.getString("billno");
        // Passing the bill's own number excludes it, so an empty string comes back; without the
        // number the same bill, in status "B", is reported.
        assertEquals("", RetireApplyBillEditService.checkTransactionalBeforeEdit(ann.person, billNo));
        assertEquals("检测到Ann已存在退休事务，单据编号为" + billNo + "，不可重复发起",
                RetireApplyBillEditService.checkTransactionalBeforeEdit(ann.person));
        // Person 0 with a null bill number gives an empty string.
        assertEquals("", RetireApplyBillEditService.checkTransactionalBeforeEdit(0L, null));
    }
}
