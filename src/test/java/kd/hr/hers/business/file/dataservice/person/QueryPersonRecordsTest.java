/*
 * Checks that each person sub-record query returns the row of the person it is given, and that the
 * update helpers write form values or flags only to that person's rows. setUp rebuilds the shared
 * Rows store before every test, so the tests depend on it running first. The seed gives persons 1
 * and 2 matching rows in each entity, with values that differ by person id, and gives only person
 * 2 immigration rows. Person 3 has no rows, so every lookup for that id shows the empty case.
 */
package kd.hr.hers.business.file.dataservice.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hers.testutil.Rows;

class QueryPersonRecordsTest {
    @BeforeEach
    void setUp() {
        // Clears the shared static store so rows added by an earlier test, such as the NEW1
        // credential, cannot change what the next test reads.
        Rows.reset();
        for (long p = 1; p <= 2; p++) {
            // Heights are 170 + p, so person 1 has 171 and person 2 has 172; the later check of
            // 172 shows that updating person 1 left person 2 alone.
            Rows.put("hers_pernontsprop", "person", p, "gender", String.valueOf(p), "height", 170 + p);
            // Each person gets a major credential ID<p> and a non-major PP<p>, so reading ID1 back
            // shows that the single-argument lookup picks the row flagged ismajor "1".
            Rows.put("hers_percre", "person", p, "number", "ID" + p, "ismajor", "1");
            Rows.put("hers_percre", "person", p, "number", "PP" + p, "ismajor", "0");
            Rows.put("hers_percontact_rp", "person", p, "phone", "139" + p);
            Rows.put("hers_educationexp_update", "person", p, "major", "M" + p, "ishighestdegree", "1");
            Rows.put("hers_perbankcard", "person", p, "bankcardnum", "6222" + p);
            // For p = 2 this stores "12,22", which getPerHobbyIds returns as the list ["12",
            // "22"].
            Rows.put("hers_perhobby", "person", p, "hobbyname", "1" + p + ",2" + p);
            // Three history rows per person carry datastatus 1, 0 and -1. queryPersonHis returns
            // the "new" row (datastatus 0) and queryPersonHisEffect returns the "old" row
            // (datastatus 1); neither returns the "gone" row.
            Rows.put("hers_personhis", "bo", p, "name", "old" + p, "bsed", "2020-01-01", "datastatus", "1");
            Rows.put("hers_personhis", "bo", p, "name", "new" + p, "bsed", "2022-01-01", "datastatus", "0");
            Rows.put("hers_personhis", "bo", p, "name", "gone" + p, "bsed", "2023-01-01", "datastatus", "-1");
        }
        // Only person 2 gets immigration rows, two of them, so the array read back has length 2.
        Rows.put("hers_perimmcre", "person", 2L, "imminumber", "V1");
        Rows.put("hers_perimmcre", "person", 2L, "imminumber", "V2");
    }

    @Test
    void subRecordsAreReadPerPerson() {
        assertEquals("2", QueryPersonData.queryPernontsprop(2L).getString("gender"));
        assertEquals("ID1", QueryPercreData.queryPercreInfo(1L).getString("number"));
        // With the id of person 2's major credential as the second argument, the lookup yields
        // null even though the non-major PP2 row still exists.
        assertNull(QueryPercreData.queryPercreInfo(2L, QueryPercreData.queryPercreInfo(2L).getLong("id")));
        assertEquals("1392", QueryContactData.queryPerContactInfo(2L).getString("phone"));
        assertEquals("M1", QueryEduData.queryPersonHighestEduInfo(1L).getString("major"));
        assertEquals(2, QueryImmigrationData.queryPersonImmiInfo(2L).length);
        assertEquals("62221", QueryPerBankCardData.queryBankCard(1L)[0].getString("bankcardnum"));
        assertEquals(Arrays.asList("12", "22"), QueryPerHobbyData.getPerHobbyIds(2L));
        assertEquals("new1", QueryPersonData.queryPersonHis("name", 1L).getString("name"));
        assertEquals("old2", QueryPersonData.queryPersonHisEffect("name", 2L).getString("name"));
        // Person 3 has no rows, so both lookups return null rather than an empty result.
        assertNull(QueryPersonData.queryPernontsprop(3L));
        assertNull(QueryPerHobbyData.getPerHobbyIds(3L));
    }

    @Test
    void formValuesAreWrittenToThePersonsRows() {
        // A view on form hers_pernontsprop is the value source; its model holds height 180 for the
        // update calls.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_pernontsprop");
        IFormView view = new IFormView(parameter);
        view.getModel().setValue("height", 180);
        QueryPersonData.updatePernontsprop(1L, "hers_pernontsprop", new String[] {"height"}, view);
        // Person 3 has no pernontsprop row, yet the query afterwards reads 180, so the update also
        // creates the row when it is missing.
        QueryPersonData.updatePernontsprop(3L, "hers_pernontsprop", new String[] {"height"}, view);
        assertEquals(180, QueryPersonData.queryPernontsprop(1L).getInt("height"));
        assertEquals(172, QueryPersonData.queryPernontsprop(2L).getInt("height"));
        assertEquals(180, QueryPersonData.queryPernontsprop(3L).getInt("height"));

        // Rows.put returns the new row's id, which is then named as person 1's major credential.
        long second = Rows.put("hers_percre", "person", 1L, "number", "NEW1", "ismajor", "1");
        // Afterwards person 1's major lookup gives NEW1 instead of ID1, while person 2 still gives
        // ID2.
        QueryPercreData.updateIsmajor(1L, second);
        assertEquals("NEW1", QueryPercreData.queryPercreInfo(1L).getString("number"));
        assertEquals("ID2", QueryPercreData.queryPercreInfo(2L).getString("number"));
        // A null record id leaves person 2 with no highest-degree record, while person 1 keeps M1.
        QueryEduData.updateIsHighdegree(2L, null);
        assertNull(QueryEduData.queryPersonHighestEduInfo(2L));
        assertEquals("M1", QueryEduData.queryPersonHighestEduInfo(1L).getString("major"));
    }
}
