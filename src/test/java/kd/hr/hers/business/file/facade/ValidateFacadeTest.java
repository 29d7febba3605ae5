/*
 * Checks ValidateFacade's phone, email and certificate checks in two variants: HEO, keyed by an
 * onboarding bill id, and HERS, keyed by a person id. A bad format returns a msg; a match on
 * another bill in enrollstatus "1" or on another person returns a msg naming them; a match on the
 * caller's own record returns an empty map. The last test names a returning employee with his
 * company.
 */
package kd.hr.hers.business.file.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.testutil.Rows;

class ValidateFacadeTest {
    /**
     * An 18-character number stored as the worker's type 1010 credential.
     */
    private static final String ID = "11010519491231002X";
    private final ValidateFacade facade = ValidateFacade.getInstance();
    private long bill;
    private long worker;
    private long quitter;

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Only this bill is in enrollstatus "1"; the "Done" bill in status "2" is never reported
        // as a duplicate.
        bill = Rows.put("heo_onbrdbill", "name", "Newcomer", "mobile", "13800000001", "email", "n@a.cn",
                "enrollstatus", "1");
        Rows.put("heo_onbrdbill", "name", "Done", "mobile", "13800000005", "enrollstatus", "2");
        worker = Rows.put("hers_person", "name", "Worker", "number", "E002");
        quitter = Rows.put("hers_person", "name", "Quitter", "number", "E001");
        Rows.put("hers_empnonentrelhis", "person", quitter, "datastatus", "1", "startdate", "2020-01-01",
                "enddate", "2999-12-31");
        Rows.put("hers_percontact", "person", worker, "otherphone", "13800000002", "busemail", "w@a.cn");
        Rows.put("hers_percontact", "person", quitter, "phone", "13800000003", "peremail", "q@a.cn");
        Rows.put("hers_percre", "person", worker, "credentialstype", 1010L, "number", ID);
    }

    @Test
    void phonesAndEmailsAreCheckedForFormatAndDuplicates() {
        // An empty phone returns an empty map, so the duplicate search is not reached.
        assertTrue(facade.validatePhoneHEO(bill, "").isEmpty());
        assertTrue(facade.validatePhoneHEO(bill, "12345").containsKey("msg"));
        // The bill's own mobile is not a duplicate of itself.
        assertTrue(facade.validatePhoneHEO(bill, "13800000001").isEmpty());
        assertTrue(String.valueOf(facade.validatePhoneHERS(worker, "13800000001").get("msg")).contains("Newcomer"));
        // Bill id 0 with the "Done" bill's mobile finds nothing, because bills in status "2" are
        // not searched.
        assertTrue(facade.validatePhoneHEO(0, "13800000005").isEmpty());
        // The worker's otherphone counts, and this msg names him by number E002, while the email
        // msg below names him by name.
        assertTrue(String.valueOf(facade.validatePhoneHEO(bill, "13800000002").get("msg")).contains("E002"));
        assertTrue(facade.validatePhoneHERS(worker, "13800000002").isEmpty());
        // The quitter's phone is reported with isQuit "Y".
        assertEquals("Y", facade.validatePhoneHERS(worker, "13800000003").get("isQuit"));

        assertTrue(facade.validateEmailHEO(bill, "bad@").containsKey("msg"));
        assertTrue(facade.validateEmailHEO(bill, "n@a.cn").isEmpty());
        assertTrue(String.valueOf(facade.validateEmailHERS(quitter, "n@a.cn").get("msg")).contains("Newcomer"));
        assertTrue(String.valueOf(facade.validateEmailHEO(bill, "w@a.cn").get("msg")).contains("Worker"));
        assertEquals("Y", facade.validateEmailHERS(worker, "q@a.cn").get("isQuit"));
    }

    @Test
    void certificatesAreCheckedAgainstBillsAndEmployees() {
        DBRoute route = new DBRoute("heo");
        // Bill 91 and its name row are written by SQL on the heo route, so any earlier copies are
        // deleted first.
        HRDBUtil.execute(route, "delete from t_heo_onbrdbill where fid = 91", null);
        HRDBUtil.execute(route, "delete from t_heo_onbrdbill_l where fid = 91", null);
        HRDBUtil.execute(route, "insert into t_heo_onbrdbill (fid, fcertificatetypeid, fcertificatenumber, fenrollstatus)"
                + " values (91, 1020, 'P1234567', '1')", null);
        HRDBUtil.execute(route, "insert into t_heo_onbrdbill_l (fid, flocaleid, fname) values (91, 'zh_CN', 'Newcomer')", null);

        // This number differs from ID in its last character and is rejected with a msg.
        assertTrue(facade.validateCertificateHEO(bill, 1010L, "110105194912310021").containsKey("msg"));
        assertTrue(String.valueOf(facade.validateCertificateHERS(worker, 1020L, "P1234567").get("msg")).contains("Newcomer"));
        // Bill 91 checking its own certificate finds no duplicate.
        assertTrue(facade.validateCertificateHEO(91, 1020L, "P1234567").isEmpty());
        assertTrue(String.valueOf(facade.validateCertificateHEO(bill, 1010L, ID).get("msg")).contains("E002"));
        assertTrue(facade.validateCertificateHERS(worker, 1010L, ID).isEmpty());
        // For type 1030 the value "x" gives no msg, while type 1020 with P1234567 does.
        assertTrue(facade.validateCertiNoFmtHEO(bill, 1030L, "x").isEmpty());
        assertTrue(facade.validateCertiNoFmtHEO(bill, 1020L, "P1234567").containsKey("msg"));
    }

    @Test
    void aReturningEmployeeIsNamedWithHisCompany() {
        long company = Rows.put("haos_adminorg", "name", "Acme");
        // The primary post view row ties the worker to Acme, and the ER file with status "1"
        // points at it.
        long rel = Rows.put("hers_empposorgrel_view", "person", worker, "isprimary", "1", "company", company);
        Rows.put("hers_ermanfile", "person", worker, "status", "1", "empposrel", rel);
        String same = (String) facade.checkPersonDupIDCardAndCompany(1010L, ID, company).get("msg");
        // Asking with a different company gives a message that differs from the same-company one.
        String other = (String) facade.checkPersonDupIDCardAndCompany(1010L, ID, company + 1).get("msg");
        assertTrue(same.contains("Worker") && same.contains("Acme"));
        assertNotEquals(same, other);
        // An unknown certificate number gives an empty message string rather than no msg key.
        assertEquals("", facade.checkPersonDupIDCardAndCompany(1010L, "X9", company).get("msg"));
    }
}
