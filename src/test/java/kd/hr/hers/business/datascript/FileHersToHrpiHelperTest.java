/*
 * Tests an upgrade routine that copies person data from the hers tables into the hrpi tables,
 * tidies duplicate entries in T_HBSS_EMPSTRENTRY, and picks an HR business unit from a management
 * strategy. Each test first empties the store and the listed tables, writing through the "hers"
 * route of PersonTables.sql, and the results are read back through the "hr" route.
 */
package kd.hr.hers.business.datascript;

import static kd.hr.hers.business.file.dataservice.person.PersonTables.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.testutil.Rows;

class FileHersToHrpiHelperTest {
    /**
     * Used only by column() to read the results back.
     */
    private static final DBRoute HR = new DBRoute("hr");

    @BeforeEach
    void setUp() {
        Rows.reset();
        for (String table : new String[] {"T_HERS_PERSON", "T_HRPI_PERSON", "T_HERS_PERSONHIS", "T_HRPI_PERSONHIS",
                "T_HERS_DEPEMP", "T_HRPI_DEPEMP", "T_HBSS_EMPSTRENTRY", "T_HERS_PERSON_L"}) {
            sql("DELETE FROM " + table);
        }
    }

    /**
     * Joins the first column of every result row with commas, giving "" when there are no rows, so
     * a whole result set can be compared as one string.
     */
    private static String column(String sql) {
        return HRDBUtil.query(HR, sql, null, rs -> {
            StringBuilder values = new StringBuilder();
            while (rs.next()) {
                values.append(values.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return values.toString();
        });
    }

    @Test
    void upgradeCopiesTheMissingHersRowsIntoHrpiOnce() {
        sql("INSERT INTO T_HERS_PERSON (FID, FNUMBER, FVID) VALUES (1, 'P1', 11), (2, 'P2', 12)");
        sql("INSERT INTO T_HERS_PERSONHIS (FVID, FID, FNUMBER, FDATASTATUS) VALUES (11, 1, 'P1', '1'), (12, 2, 'P2', '1')");
        sql("INSERT INTO T_HERS_PERSON_L (FPKID, FID, FLOCALEID, FNAME) VALUES (101, 1, 'zh_CN', 'Ann'), (102, 2, 'zh_CN', 'Bob')");
        // Person 2 already exists in hrpi as "kept"; the assertion below expects it to stay
        // unchanged, so only the missing person 1 is copied.
        sql("INSERT INTO T_HRPI_PERSON (FID, FNUMBER) VALUES (2, 'kept')");
        sql("INSERT INTO T_HERS_DEPEMP (FID, FPERSONID, FADMINORGID) VALUES (5, 1, 70)");
        UpgradeResult result = new UpgradeResult();
        // A second run on the same data checks that nothing is copied twice; only the first run's
        // result log is checked.
        new FileHersToHrpiHelper().excute(result);
        new FileHersToHrpiHelper().excute(new UpgradeResult());

        assertEquals("1:P1,2:kept", column("SELECT FID || ':' || FNUMBER FROM T_HRPI_PERSON ORDER BY FID"));
        assertEquals("101:Ann,102:Bob", column("SELECT FPKID || ':' || FNAME FROM T_HRPI_PERSON_L ORDER BY FID"));
        // The name from T_HERS_PERSON_L is also expected on the hers_person store entity.
        assertEquals("Ann", Rows.get("hers_person", 1L).getString("name"));
        assertEquals("11,12", column("SELECT FVID FROM T_HRPI_PERSONHIS ORDER BY FVID"));
        assertEquals("70", column("SELECT FADMINORGID FROM T_HRPI_DEPEMP WHERE FPERSONID = 1"));
        // The log is expected to open with the person step and close with the EmpNonEntrel step.
        assertTrue(result.toString().startsWith("person: begin\nperson: end\n"));
        assertTrue(result.toString().endsWith("EmpNonEntrel: end\n"));
    }

    @Test
    void customEntriesKeepOneEntryPerOrgAndFieldUntilUpgraded() {
        // Entries 1 and 2 share org 7 and field 1010, while entry 3 is alone for org 8. After the
        // run, the test expects entry 1 to be gone and entry 2 to have taken its FID 100, FSEQ 1
        // and FENABLE '1', with entry 3 untouched.
        sql("INSERT INTO T_HBSS_EMPSTRENTRY (FENTRYID, FID, FSEQ, FADMINORGID, FBUSSINESSFIELDID, FENABLE) VALUES "
                + "(1, 100, 1, 7, 1010, '1'), (2, 0, 0, 7, 1010, '0'), (3, 0, 0, 8, 1020, '1')");
        new FileHersToHrpiHelper().excute();
        assertEquals("2:100:1:1,3:0:0:1", column("SELECT FENTRYID || ':' || FID || ':' || FSEQ || ':' || FENABLE "
                + "FROM T_HBSS_EMPSTRENTRY ORDER BY FENTRYID"));

        // With a new duplicate for org 8 and a row now in T_HRPI_PERSON, the next run is expected
        // to leave entry 4 as it is.
        sql("INSERT INTO T_HBSS_EMPSTRENTRY (FENTRYID, FID, FSEQ, FADMINORGID, FBUSSINESSFIELDID, FENABLE) VALUES (4, 0, 0, 8, 1020, '0')");
        sql("INSERT INTO T_HRPI_PERSON (FID) VALUES (1)");
        new FileHersToHrpiHelper().excute();
        assertEquals("0", column("SELECT FENABLE FROM T_HBSS_EMPSTRENTRY WHERE FENTRYID = 4"));
    }

    @Test
    void hrbuFollowsTheAdminOrgsStrategy() {
        // Both strategies share business field 5, so the HR BU 800 is picked by admin org 80.
        Rows.put("haos_managerelstrategy", "businessfield", 5L, "adminorg", 70L, "hrbu", 700L);
        Rows.put("haos_managerelstrategy", "businessfield", 5L, "adminorg", 80L, "hrbu", 800L);
        assertEquals(800L, new FileHersToHrpiHelper().getHRBU(80L, 5L).getLong("id"));
    }
}
