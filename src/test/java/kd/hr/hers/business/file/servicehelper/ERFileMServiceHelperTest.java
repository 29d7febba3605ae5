/*
 * Walks an employee file through ERFileMServiceHelper: add, update, effect, save-and-effect,
 * delete, discard, un-audit and validate. newFile() builds the map addNewERFile takes, one array
 * per entity with every row tied to one event, and versions() reads back, across the entities
 * named in the strategy row, each version's datastatus plus "+" when its current row exists.
 * Effecting needs onboarding rows put first, which effected() supplies; change() adds and effects
 * a personal-data change for a given person.
 */
package kd.hr.hers.business.file.servicehelper;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class ERFileMServiceHelperTest {
    private static final String ONBOARDING = "onboarding";

    @BeforeEach
    void setUp() {
        // Every test builds its own rows after the reset.
        Rows.reset();
    }

    private static DynamicObject dy(String entity, Object... fieldValues) {
        // Fields are given as name/value pairs; an odd count fails on fieldValues[i + 1].
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    /** A new person's file as the onboarding page hands it over, all rows under one event. */
    private static Map<String, DynamicObject[]> newFile(long eventId, String number, String phone) {
        Map<String, DynamicObject[]> map = new LinkedHashMap<>();
        // person, employee, cmpemp, depemp and bo start at 0 for addNewERFile to fill in, while ce
        // and event carry eventId so every row belongs to the one event.
        map.put("hers_personmodel", new DynamicObject[] {dy("hers_personmodel", "person", 0L, "event", eventId,
                "empnumber", number, "personname", "P" + number, "laborreltype", 11L, "company", 21L,
                "adminorg", 22L, "position", 23L, "isprimary", "1", "postype", 1010L)});
        map.put("hers_percontacthis", new DynamicObject[] {dy("hers_percontacthis", "person", 0L, "ce", eventId,
                "phone", phone, "busemail", number + "@a.cn", "bo", 0L)});
        map.put("hers_pertsprophis", new DynamicObject[] {dy("hers_pertsprophis", "person", 0L, "ce", eventId,
                "nationality", 31L, "bo", 0L)});
        map.put("hers_percrehis", new DynamicObject[] {dy("hers_percrehis", "person", 0L, "ce", eventId,
                "credentialstype", 1010L, "number", "ID" + number, "ismajor", "1", "bo", 0L)});
        map.put("hers_empentrelhis", new DynamicObject[] {dy("hers_empentrelhis", "person", 0L, "employee", 0L,
                "ce", eventId, "enterprise", 51L, "bo", 0L)});
        map.put("hers_empjobrelhis", new DynamicObject[] {dy("hers_empjobrelhis", "person", 0L, "employee", 0L,
                "cmpemp", 0L, "depemp", 0L, "ce", eventId, "job", 52L, "bo", 0L)});
        return map;
    }

    /** The datastatus of each version the event wrote in the onboarding entities, "+" where its current row exists. */
    private static List<String> versions(long eventId) {
        List<String> result = new ArrayList<>();
        // The strategy row's value lists history entities separated by commas; dropping the last
        // three characters turns e.g. hers_percontacthis into hers_percontact, the entity whose
        // row id is the version's bo.
        for (String entity : Rows.get("hpbs_eventstrategy", 4201L).getString("value").split(",")) {
            String current = entity.substring(0, entity.length() - 3);
            // A version without a current row gets no suffix, so "0" means pending and "1+" means
            // effective with its current row written.
            rows(entity, "ce", eventId).forEach(r -> result.add(r.getString("datastatus")
                    + (Rows.get(current, r.getLong("bo")) == null ? "" : "+")));
        }
        return result;
    }

    @Test
    void addNewThenEffectWritesVersionsAndCurrentRows() {
        Map<String, DynamicObject[]> file = newFile(7001L, "E001", "13800000001");
        // Only event 7001 gets a position-org history row, giving ten versions where a plain
        // newFile gives nine.
        file.put("hers_empposorgrelhis", new DynamicObject[] {dy("hers_empposorgrelhis", "person", 0L, "employee", 0L,
                "cmpemp", 0L, "depemp", 0L, "ce", 7001L, "adminorg", 22L, "bo", 0L)});
        long personId = ERFileMServiceHelper.addNewERFile(file);
        ERFileMServiceHelper.addNewERFile(newFile(7002L, "E002", "13800000002"));

        DynamicObject personHis = rows("hers_personhis", "ce", 7001L).get(0);
        DynamicObject employeeHis = rows("hers_employeehis", "ce", 7001L).get(0);
        DynamicObject depempHis = rows("hers_depemphis", "ce", 7001L).get(0);
        // addNewERFile returns the new person id and writes it into the history rows; the depemp
        // version points at the employee version's bo, so ids chain from person to employee to
        // department link.
        assertEquals(personId, personHis.getLong("bo"));
        assertEquals("0", personHis.getString("datastatus"));
        assertEquals(personId, employeeHis.getLong("person"));
        assertEquals(employeeHis.getLong("bo"), depempHis.getLong("employee"));
        assertEquals(personId, rows("hers_percontacthis", "ce", 7001L).get(0).getLong("person"));
        // All ten versions are pending and none has a current row yet.
        assertEquals(Collections.nCopies(10, "0"), versions(7001L));

        // Effecting reads these rows: the onboarding bill base for the person and labour relation
        // type 11, a file type for the same type, and a bill whose work role entry holds role 14.
        Rows.put("hpbs_onbrdbillbase", "aperson", personId, "onbrdtype", 1010L, "alaborreltype", 11L,
                "hrbu", 41L, "effectdate", "2024-01-01");
        Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 11L, "priority", 1L);
        DynamicObject bill = dy("heo_stdonbrdbill", "empnumber", "E001", "effectdate", "2024-01-01");
        bill.getDynamicObjectCollection("workroleentry").addNew().set("workrole", 14L);
        new HRBaseServiceHelper("heo_stdonbrdbill").saveOne(bill);
        // effectERFile returns the person id.
        assertEquals(personId, ERFileMServiceHelper.effectERFile(7001L, ONBOARDING));

        assertEquals("1", rows("hers_employeehis", "ce", 7001L).get(0).getString("datastatus"));
        // The current person's name comes from personname, "P" + number.
        assertEquals("PE001", Rows.get("hers_person", personId).getString("name"));
        assertEquals("13800000001", rows("hers_percontact", "person", personId).get(0).getString("phone"));
        // Every version is now effective with its current row.
        assertEquals(Collections.nCopies(10, "1+"), versions(7001L));
        // The manager file is placed under the hrbu org 41 from the bill base, and a user is
        // created with the person id, number E001 and the credential number "ID" + number as
        // idcard.
        assertEquals(personId, rows("hers_ermanfile", "org", 41L).get(0).getLong("person"));
        assertEquals("E001", Rows.get("bos_user", personId).getString("number"));
        assertEquals("IDE001", Rows.get("bos_user", personId).getString("idcard"));
        assertEquals(personId, rows("hbss_personrolerel", "role", 14L).get(0).getLong("person"));
        // Effecting 7001 leaves event 7002 pending.
        assertEquals("0", rows("hers_employeehis", "ce", 7002L).get(0).getString("datastatus"));
    }

    @Test
    void aPositionEndDateIsKeptOnTheDepempVersion() {
        Map<String, DynamicObject[]> file = newFile(7001L, "E001", "13800000001");
        // posenddate on the model ends up as the depemp version's end date.
        file.get("hers_personmodel")[0].set("posenddate", "2025-06-30");
        ERFileMServiceHelper.addNewERFile(file);
        assertEquals(DynamicObject.toDate("2025-06-30"), rows("hers_depemphis", "ce", 7001L).get(0).getDate("enddate"));
    }

    private static long effected(long eventId, String number, String phone) {
        long personId = ERFileMServiceHelper.addNewERFile(newFile(eventId, number, phone));
        Rows.put("hpbs_onbrdbillbase", "aperson", personId, "onbrdtype", 1010L, "alaborreltype", 11L);
        // The file type row is put only once, so a second effected() call reuses it.
        if (rows("hers_erfiletype").isEmpty()) {
            Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 11L);
        }
        ERFileMServiceHelper.effectERFile(eventId, ONBOARDING);
        return personId;
    }

    @Test
    void updateChangesPendingRowsAndEndsEntitiesLeftOut() {
        long personId = ERFileMServiceHelper.addNewERFile(newFile(7001L, "E001", "13800000001"));
        DynamicObject model = dy("hers_personmodel", "person", personId, "event", 7001L, "empnumber", "E009",
                "personname", "Renamed");
        DynamicObject contact = rows("hers_percontacthis", "ce", 7001L).get(0);
        contact.set("phone", "13900000009");
        Map<String, DynamicObject[]> map = new LinkedHashMap<>();
        map.put("hers_personmodel", new DynamicObject[] {model});
        map.put("hers_percontacthis", new DynamicObject[] {contact});
        // The one-argument form stores the arrays as given: the model's new number reaches the
        // person version, and the edited contact keeps its person and pending status.
        ERFileMServiceHelper.updateERFile(map);
        assertEquals("E009", rows("hers_personhis", "ce", 7001L).get(0).getString("number"));
        DynamicObject stored = rows("hers_percontacthis", "ce", 7001L).get(0);
        assertEquals("13900000009", stored.getString("phone"));
        assertEquals(personId, stored.getLong("person"));
        assertEquals("0", stored.getString("datastatus"));

        // the strategy's entities that the new data leaves out are ended
        map.clear();
        map.put("hers_pertsprophis", new DynamicObject[] {rows("hers_pertsprophis", "ce", 7001L).get(0)});
        // With event and strategy given, strategy entities missing from the map are ended with -2,
        // while the hers_pertsprophis row passed in keeps nationality 31 and none of its rows is
        // ended.
        ERFileMServiceHelper.updateERFile(7001L, ONBOARDING, map);
        assertEquals("-2", rows("hers_percontacthis", "ce", 7001L).get(0).getString("datastatus"));
        assertEquals(31L, rows("hers_pertsprophis", "ce", 7001L).get(0).getLong("nationality"));
        assertEquals(0, rows("hers_pertsprophis", "datastatus", "-2").size());
    }

    @Test
    void saveAndEffectInOneStep() {
        Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 11L);
        Map<String, DynamicObject[]> map = newFile(7003L, "E003", "13800000003");
        // A preset person id is kept and returned instead of a new one.
        map.get("hers_personmodel")[0].set("person", 9001L);
        map.put("hers_empposorgrelhis", new DynamicObject[] {dy("hers_empposorgrelhis", "person", 0L, "employee", 0L,
                "cmpemp", 0L, "depemp", 0L, "ce", 7003L, "adminorg", 22L, "bo", 0L)});
        // This person's onboarding data is put in hers_perinfoinithis, not in hpbs_onbrdbillbase.
        Rows.put("hers_perinfoinithis", "person", 9001L, "onbrdtype", 1020L, "alaborreltype", 11L);
        // The third argument names the save method, here addNewERFile; save and effect run in one
        // call, leaving the contact version effective.
        assertEquals(9001L, ERFileMServiceHelper.saveAndEffectERFile(7003L, map, "addNewERFile", ONBOARDING));
        assertEquals("1", rows("hers_percontacthis", "ce", 7003L).get(0).getString("datastatus"));
        // The manager file with labour relation type 11 links the employee and position-org
        // versions by their bo ids.
        DynamicObject erManFile = rows("hers_ermanfile", "laborreltype", 11L).get(0);
        assertEquals(9001L, erManFile.getLong("person"));
        assertEquals(rows("hers_employeehis", "ce", 7003L).get(0).getLong("bo"), erManFile.getLong("employee"));
        assertEquals(rows("hers_empposorgrelhis", "ce", 7003L).get(0).getLong("bo"), erManFile.getLong("empposrel"));
    }

    @Test
    void discardAndDeleteMarkAndPhysicalDeleteRemovesTheEventRows() {
        ERFileMServiceHelper.addNewERFile(newFile(7001L, "E001", "13800000001"));
        ERFileMServiceHelper.addNewERFile(newFile(7002L, "E002", "13800000002"));
        // deleteERFile marks versions -2 but keeps them; deleteERFileByPhysical then removes the
        // event's rows.
        ERFileMServiceHelper.deleteERFile(7001L, ONBOARDING);
        assertEquals("-2", rows("hers_employeehis", "ce", 7001L).get(0).getString("datastatus"));
        ERFileMServiceHelper.deleteERFileByPhysical(7001L, ONBOARDING);
        assertEquals(0, rows("hers_percontacthis", "ce", 7001L).size());
        // Discard sets all nine versions of 7002 to -1 with no current rows, and a discarded event
        // can no longer be effected.
        ERFileMServiceHelper.discardERFile(7002L, ONBOARDING);
        assertEquals(Collections.nCopies(9, "-1"), versions(7002L));
        assertThrows(KDBizException.class, () -> ERFileMServiceHelper.effectERFile(7002L, ONBOARDING));
    }

    @Test
    void unAuditOfAFirstVersionRemovesTheCurrentRow() {
        long personId = effected(7001L, "E001", "13800000001");
        // A second effected person shows that un-audit touches only event 7001.
        effected(7002L, "E002", "13800000002");
        assertEquals(1, rows("hers_percontact", "person", personId).size());
        ERFileMServiceHelper.unAuditERFile(7001L, ONBOARDING);
        // All nine versions become -2 and, with no "+", none keeps a current row; event 7002's
        // contact version is left alone.
        assertEquals(Collections.nCopies(9, "-2"), versions(7001L));
        assertEquals(1, rows("hers_percontacthis", "ce", 7002L).size());
    }

    /** A change of an employee's personal data under the strategy "perinfochange". */
    private static void change(long eventId, long personId, String text) {
        Map<String, DynamicObject[]> map = new LinkedHashMap<>();
        map.put("hers_personmodel", new DynamicObject[] {dy("hers_personmodel", "person", personId, "event", eventId,
                "empnumber", "E00" + eventId, "personname", text)});
        // These history rows carry only ce and the value; the person comes from the model row.
        map.put("hers_percontacthis", new DynamicObject[] {dy("hers_percontacthis", "ce", eventId, "phone", text)});
        map.put("hers_perhobbyhis", new DynamicObject[] {dy("hers_perhobbyhis", "ce", eventId, "hobby", text)});
        map.put("hers_perexthis", new DynamicObject[] {dy("hers_perexthis", "ce", eventId, "remark", text)});
        ERFileMServiceHelper.addNewERFile(map);
        assertEquals(personId, ERFileMServiceHelper.effectERFile(eventId, "perinfochange"));
    }

    @Test
    void aChangeEndsTheOldVersionAndUnAuditRestoresIt() {
        // Two changes for person 9002; the second ends the first, so one current contact row holds
        // "second".
        change(7101L, 9002L, "first");
        change(7102L, 9002L, "second");
        List<DynamicObject> contact = rows("hers_percontact", "person", 9002L);
        assertEquals("1/second", contact.size() + "/" + contact.get(0).getString("phone"));
        DynamicObject first = rows("hers_perexthis", "ce", 7101L).get(0);
        // The first ext version is set to "2", with lee holding the event that ended it.
        assertEquals("2", first.getString("datastatus"));
        assertEquals(7102L, first.getLong("lee"));
        assertEquals("second", rows("hers_perext", "person", 9002L).get(0).getString("remark"));

        // Un-auditing the later change brings the first version back to "1", marks the later one
        // -2 and rewrites the current rows from the first version.
        ERFileMServiceHelper.unAuditERFile(7102L, "perinfochange");
        assertEquals("1", rows("hers_perexthis", "ce", 7101L).get(0).getString("datastatus"));
        assertEquals("-2", rows("hers_perexthis", "ce", 7102L).get(0).getString("datastatus"));
        List<DynamicObject> current = rows("hers_perext", "person", 9002L);
        assertEquals(1, current.size());
        assertEquals("first", current.get(0).getString("remark"));
        contact = rows("hers_percontact", "person", 9002L);
        assertEquals("1/first", contact.size() + "/" + contact.get(0).getString("phone"));
        // No manager file exists for 9002 after these changes.
        assertEquals(0, rows("hers_ermanfile", "person", 9002L).size());
    }

    @Test
    void validateReportsEachEntitysFirstFailure() {
        // Another person already holds number E001, phone 13800000001 and a major credential of
        // type 1010.
        long other = Rows.put("hers_person", "number", "E001", "name", "Other");
        Rows.put("hers_percontacthis", "person", other, "phone", "13800000001");
        Rows.put("hers_percrehis", "person", other, "credentialstype", 1010L, "number", "X1", "ismajor", "1");
        Map<String, DynamicObject[]> map = new LinkedHashMap<>();
        map.put("hers_person", new DynamicObject[] {dy("hers_person", "id", 9003L, "number", "E001")});
        map.put("hers_percontacthis", new DynamicObject[] {dy("hers_percontacthis", "person", 9003L, "phone", "",
                "busemail", "a@b.cn")});
        map.put("hers_percrehis", new DynamicObject[] {dy("hers_percrehis", "person", 9003L, "credentialstype", 1010L,
                "number", "X2", "ismajor", "1", "expirationdate", "2000-01-01")});
        // In the first round the number repeats E001, the phone is empty and the credential
        // expired in 2000, and every entity reports "false".
        Map<String, Map<String, Object>> result = ERFileMServiceHelper.validateERFile(map);
        assertEquals("false", result.get("hers_person").get("status"));
        assertEquals("false", result.get("hers_percontacthis").get("status"));
        assertEquals("false", result.get("hers_percrehis").get("status"));

        // Only those three fields change; person and credential then pass, and the contact
        // result's message names the other person who holds the same phone.
        map.get("hers_person")[0].set("number", "E002");
        map.get("hers_percontacthis")[0].set("phone", "13800000001");
        map.get("hers_percrehis")[0].set("expirationdate", null);
        result = ERFileMServiceHelper.validateERFile(map);
        assertEquals("true", result.get("hers_person").get("status"));
        assertEquals(true, String.valueOf(result.get("hers_percontacthis").get("msg")).contains("Other"));
        assertEquals("true", result.get("hers_percrehis").get("status"));
    }
}
