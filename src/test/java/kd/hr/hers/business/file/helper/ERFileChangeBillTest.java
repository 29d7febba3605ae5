/*
 * Drives the self-service file transaction helper end to end on an in-memory row store that is
 * reset before each test. Each test seeds a person with cur, which writes a current row plus its
 * effective version. Changes then come in either as form models (addNewData, modifyDataByMul) or
 * as a flat map keyed entity_field (modifyDataBySingle). Changes that need review collect in one
 * hers_empfilechangebill per person, and the others are written at once. The bill then moves
 * through submitData, repulseBill, checkPassBill or discardBill. The tests check its auditstatus
 * together with the versions, event, change record and integrity score each step leaves behind.
 */
package kd.hr.hers.business.file.helper;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.hr.hers.business.file.factory.ERFileChangeBillFactory;
import kd.hr.hers.business.file.servicehelper.MobPersonFileServiceHelper;
import kd.hr.hers.testutil.Rows;

/** Self-service changes of a person's file, through a bill or straight into history. */
public class ERFileChangeBillTest {
    /**
     * Every test calls this same helper, and only the Rows store decides what it sees.
     */
    private final ERFileTransactionHelper tx = ERFileChangeBillFactory.getERFileTransactionHelper();
    /**
     * Id of the person seeded in setUp; every change below is made for this person.
     */
    private long person;

    @BeforeEach
    void setUp() {
        // Clears the rows of the previous test, so counts such as the single bill asserted below
        // only see this test's rows.
        Rows.reset();
        Rows.put("bos_user", "id", 1L, "name", "admin", "phone", "");
        person = cur("hers_person", "name", "张三", "headsculpture", "old.png");
    }

    /** A current row and its effective version; the person's own version has the person as bo. */
    public static long cur(String entity, Object... fieldValues) {
        long id = Rows.put(entity, fieldValues);
        // Copies the field pairs into an array six slots longer, and the next line fills those
        // slots with the bo, datastatus and islastversion pairs. For cur("hers_percre", "number",
        // "A1") returning id 5, the history row becomes number A1, bo 5, datastatus "1",
        // islastversion "1".
        Object[] his = Arrays.copyOf(fieldValues, fieldValues.length + 6);
        System.arraycopy(new Object[] {"bo", id, "datastatus", "1", "islastversion", "1"}, 0, his, fieldValues.length, 6);
        Rows.put(entity + "his", his);
        return id;
    }

    /**
     * Builds an unsaved form model for a history entity from alternating name/value pairs; an odd
     * number of arguments makes the loop read past the array and throw.
     */
    private static IDataModel model(String hisEntity, Object... fieldValues) {
        IDataModel model = new AbstractFormDataModel(hisEntity) {
        };
        for (int i = 0; i < fieldValues.length; i += 2) {
            model.setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        return model;
    }

    /**
     * Adds a new credential through the bill path and returns the id of the first change bill,
     * which is the bill holding the entry since the person's bill-bound changes share one bill.
     * Its bo is 0, unlike a modification, which carries the bo of an existing record.
     */
    private long newCredentialInBill(String number) {
        tx.addNewData(model("hers_percrehis", "person", person, "bo", 0L, "number", number), "hers_percrehis");
        return rows("hers_empfilechangebill").get(0).getLong("id");
    }

    /**
     * Bank cards take effect directly: one addNewData call yields a current row and an effective
     * version. Credentials go to the bill instead: two new numbers and one modification end up as
     * three entries of a single bill, still in status A.
     */
    @Test
    void recordsGoIntoOneBillOrStraightIntoHistory() {
        long cre = cur("hers_percre", "person", person, "number", "A1", "credentialstype", 5L);
        tx.addNewData(model("hers_perbankcardhis", "person", person, "bo", 0L, "bankcardnum", "6225"), "hers_perbankcardhis");
        DynamicObject card = rows("hers_perbankcard").get(0);
        assertEquals("6225", card.getString("bankcardnum"));
        assertEquals("1", rows("hers_perbankcardhis", "bo", card.getLong("id")).get(0).getString("datastatus"));

        newCredentialInBill("B1");
        newCredentialInBill("B2");
        IDataModel changed = model("hers_percrehis");
        // Starts from every value of the credential's effective version, so the first
        // modifyDataByMul below sees no difference and adds no entry; only the second call, after
        // number changes to A2, is recorded.
        rows("hers_percrehis", "bo", cre).get(0).getValues().forEach(changed::setValue);
        tx.modifyDataByMul(changed, "hers_percrehis");
        changed.setValue("number", "A2");
        tx.modifyDataByMul(changed, "hers_percrehis");

        List<DynamicObject> bills = rows("hers_empfilechangebill");
        assertEquals(1, bills.size());
        assertEquals("A", bills.get(0).getString("auditstatus"));
        // Counts entries per operation class: 2 entries of class 0 (the new B1 and B2) and 1 of
        // class 1 (the change to A2).
        assertEquals("{\"0\":2,\"1\":1}", bills.get(0).getString("operateclassify"));
        DynamicObjectCollection entry = bills.get(0).getDynamicObjectCollection("percreentry");
        assertEquals("B1,B2,A2", entry.stream().map(r -> r.getString("pcnumber")).collect(Collectors.joining(",")));
        // The modification's changed-field list names only number, and pcbo links it to the
        // credential's current row.
        assertEquals("[\"number\"]", entry.get(2).getString("pcchangeidenti"));
        assertEquals(cre, entry.get(2).getLong("pcbo"));
        // Credential history still has only the version cur wrote, because entries in an
        // unsubmitted bill create no versions.
        assertEquals(1, rows("hers_percrehis").size());
    }

    /**
     * Fields of several entities change in one call: the phone is written at once, while age,
     * name, residence and photo wait in the bill. Submitting writes pending versions (datastatus
     * "0") and a pending change record. Passing the review makes them effective and moves the bill
     * to C.
     */
    @Test
    void baseInfoChangeWaitsForReviewThenTakesEffect() throws Exception {
        long d1 = Rows.put("bd_admindivision", "name", "北京");
        long d2 = Rows.put("bd_admindivision", "name", "上海");
        long nonts = cur("hers_pernontsprop", "person", person, "age", 30, "headsculpture", "old.png");
        cur("hers_percontact", "person", person, "phone", "13800000001");
        long region = cur("hers_perregion", "person", person, "regresidence", d1);
        Map<String, Object> data = new HashMap<>();
        data.put("person", person);
        data.put("hers_pernontsprop_age", 31);
        data.put("hers_percontact_phone", "13900000002");
        data.put("hers_perregion_regresidence", d2);
        data.put("hers_person_name", "李四");
        data.put("hers_pernontsprop_headsculpture", "new.png");
        // Keys are entity_field, with person carrying the person's id; each value is the new value
        // of that field.
        tx.modifyDataBySingle(data);

        assertEquals("13900000002", rows("hers_percontact").get(0).getString("phone"));
        DynamicObject bill = rows("hers_empfilechangebill").get(0);
        // Maps each changed-field key to "before>after". A base data field's key also carries the
        // new id (regresidence,<d2>), and its values are shown by name, not by id.
        Map<String, String> changes = bill.getDynamicObjectCollection("personbasicentry").stream().collect(Collectors.toMap(
                r -> r.getString("bichangeidenti"), r -> r.getString("beforealter") + ">" + r.getString("afteralter")));
        assertEquals(Map.of("age", "30>31", "name", "张三>李四", "regresidence," + d2, "北京>上海"), changes);
        // The photo change is kept apart in headpicentry together with the old picture.
        assertEquals("old.png", bill.getDynamicObjectCollection("headpicentry").get(0).getString("beforeheadpic"));
        assertTrue(MobPersonFileServiceHelper.getPersonInfoChangeField(bill.getLong("id")).stream()
                .anyMatch(f -> "hers_perregion.regresidence".equals(f.get("fieldkey"))));

        tx.submitData(bill.getLong("id"));
        // After submit the new age exists only as a pending version (datastatus "0") of the nonts
        // record, and the current row still reads 30.
        assertEquals("0", rows("hers_pernontsprophis", "bo", nonts, "age", 31).get(0).getString("datastatus"));
        assertEquals(30, rows("hers_pernontsprop").get(0).get("age"));
        DynamicObject record = rows("hers_filechgred", "person", person).get(0);
        assertEquals("0", record.getString("datastatus"));
        // The pending change record lists the pages it touches as a JSON array of page keys.
        assertEquals("[\"hers_baseinfo\"]", rows("hers_filechgredpage", "filechgred", record.getLong("id")).get(0).getString("value"));

        // Passing applies every pending value: age, residence, and the name and photo, which land
        // on hers_person itself.
        tx.checkPassBill(bill.getLong("id"));
        assertEquals(31, rows("hers_pernontsprop").get(0).get("age"));
        assertEquals(d2, rows("hers_perregion", "id", region).get(0).getLong("regresidence"));
        DynamicObject current = Rows.get("hers_person", person);
        assertEquals("李四/new.png", current.getString("name") + "/" + current.getString("headsculpture"));
        assertEquals("1", rows("hers_erfilebillevent").get(0).getString("status"));
        assertEquals("1", rows("hers_filechgred").get(0).getString("datastatus"));
        assertEquals("C", Rows.get("hers_empfilechangebill", bill.getLong("id")).getString("auditstatus"));
        // The total integrity score row shows up some time after the pass returns. The test
        // therefore polls up to 100 times, 20 ms apart (about two seconds), before asserting.
        for (int i = 0; i < 100 && rows("hers_comresult", "person", person, "istotal", "1").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(48, rows("hers_comresult", "person", person, "istotal", "1").get(0).getBigDecimal("comresult").intValue());
    }

    /**
     * A bill must be submitted before it can be passed: checkPassBill on a bill in status A leaves
     * it at A. Repulsing a submitted bill sets status G with the opinion, marks the versions,
     * event and change record "-1", and leaves no current row. A later change of the same person
     * is added to that bill, which can then be discarded (status F).
     */
    @Test
    void repulsedBillDiscardsItsVersionsAndTakesLaterChanges() {
        long bill = newCredentialInBill("B1");
        tx.checkPassBill(bill);
        assertEquals("A", Rows.get("hers_empfilechangebill", bill).getString("auditstatus"));
        tx.submitData(bill);
        tx.repulseBill(bill, "证件号有误");
        DynamicObject repulsed = Rows.get("hers_empfilechangebill", bill);
        assertEquals("G/证件号有误", repulsed.getString("auditstatus") + "/" + repulsed.getString("examineopinion"));
        assertEquals("-1", rows("hers_percrehis").get(0).getString("datastatus"));
        assertEquals(0, rows("hers_percre").size());
        assertEquals("-1", rows("hers_erfilebillevent").get(0).getString("status"));
        assertEquals("-1", rows("hers_filechgred").get(0).getString("datastatus"));

        newCredentialInBill("B2");
        // The repulsed bill is reused: B2 joins B1 in its credential entries instead of a new bill
        // being opened.
        assertEquals(2, Rows.get("hers_empfilechangebill", bill).getDynamicObjectCollection("percreentry").size());
        tx.discardBill(bill);
        assertEquals("F", Rows.get("hers_empfilechangebill", bill).getString("auditstatus"));
    }

    /**
     * Adding the first region row goes through a bill. After a repulse its pending region version
     * is discarded ("-1"), yet resubmitting and passing the same bill still creates the current
     * region row with the residence.
     */
    @Test
    void aBillThatAddsTheFirstRegionRowIsRepulsedThenPassed() {
        long d1 = Rows.put("bd_admindivision", "name", "北京");
        tx.modifyDataBySingle(Map.of("person", person, "hers_perregion_regresidence", d1));
        long bill = rows("hers_empfilechangebill").get(0).getLong("id");
        tx.submitData(bill);
        tx.repulseBill(bill, "x");
        assertEquals("G", Rows.get("hers_empfilechangebill", bill).getString("auditstatus"));
        assertEquals("-1", rows("hers_perregionhis", "person", person).get(0).getString("datastatus"));
        tx.submitData(bill);
        tx.checkPassBill(bill);
        assertEquals("C", Rows.get("hers_empfilechangebill", bill).getString("auditstatus"));
        assertEquals(d1, rows("hers_perregion", "person", person).get(0).getLong("regresidence"));
    }

    /** In a fresh start no row has set a residence yet: the first one still goes into a bill, and the phone stays changed. */
    @Test
    void firstResidenceGoesIntoABillBesideADirectPhoneChange() {
        long d1 = Rows.put("bd_admindivision", "name", "北京");
        cur("hers_percontact", "person", person, "phone", "13800000001");
        tx.modifyDataBySingle(Map.of("person", person, "hers_percontact_phone", "13900000002", "hers_perregion_regresidence", d1));
        // The phone change was applied directly even though the same call opened a bill for the
        // residence.
        assertEquals("13900000002", rows("hers_percontact").get(0).getString("phone"));
        assertEquals("regresidence," + d1, rows("hers_empfilechangebill").get(0)
                .getDynamicObjectCollection("personbasicentry").get(0).getString("bichangeidenti"));
    }

    /**
     * With row 6021 of the mobile field configuration set to unchecked and the configuration of
     * plan 1010 refreshed, a photo change skips the bill. It is written straight onto the existing
     * person without adding a second person row.
     */
    @Test
    void uncheckedPhotoGoesOnThePersonItself() throws Exception {
        DynamicObject photo = Rows.get("hers_filemobfieldbase", 6021L);
        photo.set("isfieldcheck", false);
        ORM.Store.save("hers_filemobfieldbase", photo);
        new kd.hr.hers.business.file.service.person.ERFileMobCnfService().updateFileMobCnf(1010L);
        try {
            cur("hers_pernontsprop", "person", person, "headsculpture", "old.png");
            tx.modifyDataBySingle(Map.of("person", person, "hers_pernontsprop_headsculpture", "new.png"));
            assertEquals(1, rows("hers_person").size());
            assertEquals("new.png", Rows.get("hers_person", person).getString("headsculpture"));
            assertEquals(0, rows("hers_empfilechangebill").size());
        } finally {
            new kd.hr.hers.business.file.service.person.ERFileMobCnfService().updateFileMobCnf(1010L);
        }
    }
}
