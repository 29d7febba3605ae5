/*
 * Checks the duplicate lookups of EmpFileValidateFacade and the contract probation rule of
 * ConstractValidator. Each duplicate check reports the other person's name, "Y" or "N" for whether
 * he quit, and his company, or an empty map when nothing matches. Persons, contacts and relations
 * come from Rows, while contracts are inserted into t_hers_empcontract by SQL.
 */
package kd.hr.hers.business.file.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.business.file.validate.impl.ConstractValidator;
import kd.hr.hers.testutil.Rows;

class EmpFileValidateFacadeTest {
    private final EmpFileValidateFacade facade = new EmpFileValidateFacade();
    private long quitter;
    private long worker;

    @BeforeEach
    void setUp() {
        Rows.reset();
        quitter = Rows.put("hers_person", "name", "Quitter", "number", "E001");
        worker = Rows.put("hers_person", "name", "Worker", "number", "E002");
        // A non-employment relation history row in force from 2020 to 2999 is what makes the
        // quitter's checks report isQuit "Y".
        Rows.put("hers_empnonentrelhis", "person", quitter, "datastatus", "1", "startdate", "2020-01-01",
                "enddate", "2999-12-31");
        // The quitter has a personal phone and email and the worker has a work phone and business
        // email, so both kinds of field are searched.
        Rows.put("hers_percontact", "person", quitter, "phone", "13800000001", "peremail", "q@a.cn");
        Rows.put("hers_percontact", "person", worker, "workphone", "13800000002", "busemail", "w@a.cn");
        long company = Rows.put("haos_adminorg", "name", "Acme");
        // A current primary post with company Acme is where the company in the phone result comes
        // from.
        Rows.put("hers_empposorgrelhis", "person", worker, "isprimary", "1", "datastatus", "1",
                "company", company, "startdate", "2024-01-01");
        // The credential is type 1010; the same number under type 1020 is no duplicate.
        Rows.put("hers_percre", "person", worker, "credentialstype", 1010L, "number", "X1");
    }

    @Test
    void duplicatesNameTheOtherPersonAndWhetherHeQuit() {
        Map<String, Object> phone = facade.checkDupPhone("13800000002");
        assertEquals("Worker", phone.get("name"));
        assertEquals("N", phone.get("isQuit"));
        assertEquals("Acme", phone.get("company"));
        assertEquals("Y", facade.checkDupPhone("13800000001").get("isQuit"));
        assertTrue(facade.checkDupPhone("13800000009").isEmpty());
        assertEquals("Quitter", facade.checkDupEmail("q@a.cn").get("name"));
        assertEquals("N", facade.checkDupEmail("w@a.cn").get("isQuit"));
        assertEquals("Y", facade.checkDupPersonNo("E001").get("isQuit"));
        assertTrue(facade.checkDupPersonNo("E009").isEmpty());
        assertEquals(worker, ((DynamicObject) facade.checkDupPercre(1010L, "X1").get("personInfo")).getLong("person"));
        assertTrue(facade.checkDupPercre(1020L, "X1").isEmpty());
    }

    @Test
    void theContractProbationMustFitTheTerm() {
        DBRoute route = new DBRoute("hers");
        // These rows are written by SQL, so rows for the same persons are deleted first, leaving
        // only the rows inserted below.
        HRDBUtil.execute(route, "delete from t_hers_empcontract where fpersonid in (501, 502)", null);
        // After the person id, the values act as term years, term months, probation months and
        // start date: 501 has a term of 1 year 6 months and a probation of 3, which
        // getEmpConstract reads back as 3.0.
        HRDBUtil.execute(route, "insert into t_hers_empcontract values (501, 1, 6, 3, '2020-01-01')", null);
        HRDBUtil.execute(route, "insert into t_hers_empcontract values (502, 1, 6, 6, '2020-01-01')", null);
        HRDBUtil.execute(route, "insert into t_hers_empcontract values (502, 3, 1, 6, '2023-01-01')", null);
        assertEquals(3.0, facade.getEmpConstract(Collections.singletonMap("personId", 501L)).get("probation"));

        ConstractValidator validator = new ConstractValidator();
        Map<String, Object> tooLong = validator.validate(Collections.singletonMap("personId", 501L));
        assertEquals("false", tooLong.get("status"));
        // For 501 the probation of 3 is too long for a term of 1 year 6 months, and the message
        // ends with 2.
        assertTrue(String.valueOf(tooLong.get("msg")).endsWith("2"));
        // 502's 2020 contract would fail just as 501's does, so passing shows that the later 2023
        // contract (3 years 1 month, probation 6) is the one checked.
        assertEquals("true", validator.validate(Collections.singletonMap("personId", 502L)).get("status"));
        // Person 503 has no contract and fails.
        assertEquals("false", validator.validate(Collections.singletonMap("personId", 503L)).get("status"));
        // a term of exactly one or three years takes the band it starts
        HRDBUtil.execute(route, "delete from t_hers_empcontract where fpersonid in (504, 505)", null);
        HRDBUtil.execute(route, "insert into t_hers_empcontract values (504, 1, 0, 3, '2020-01-01')", null);
        HRDBUtil.execute(route, "insert into t_hers_empcontract values (505, 3, 0, 7, '2020-01-01')", null);
        // A term of exactly 1 year gives a message ending in 2, and exactly 3 years gives one
        // ending in 6.
        assertTrue(String.valueOf(validator.validate(Collections.singletonMap("personId", 504L)).get("msg")).endsWith("2"));
        assertTrue(String.valueOf(validator.validate(Collections.singletonMap("personId", 505L)).get("msg")).endsWith("6"));
    }
}
