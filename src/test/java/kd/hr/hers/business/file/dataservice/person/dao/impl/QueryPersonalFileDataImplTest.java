/*
 * Checks the personal-file data layer returned by HersDataFactory. It covers the file header and
 * basic info, the header of a quit person read for a given date, superior leaders found through a
 * post relation, and workbench widgets limited to orgs the current user may see. The data comes
 * from the PersonTables fixture, plus rows added through Rows and raw SQL in single tests. Result
 * maps use upper-case column names as keys.
 */
package kd.hr.hers.business.file.dataservice.person.dao.impl;

import static kd.hr.hers.business.file.dataservice.person.PersonTables.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hers.business.file.dataservice.person.PersonTables;
import kd.hr.hers.business.file.dataservice.person.dao.IQueryPersonalFileData;
import kd.hr.hers.business.file.dataservice.person.factory.HersDataFactory;
import kd.hr.hers.testutil.Rows;

class QueryPersonalFileDataImplTest {
    /**
     * The factory returns the interface; the cast further down assumes it is
     * QueryPersonalFileDataImpl, in order to reach querySuperiorLeadersInfoByEmppoId.
     */
    private final IQueryPersonalFileData data = HersDataFactory.getPersonDataInstance();

    @BeforeEach
    void setUp() {
        PersonTables.load();
    }

    /**
     * Picks one key from each row in result order, so the list comparisons below also check the
     * order of the rows.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(r -> r.get(key)).collect(Collectors.toList());
    }

    @Test
    void headerAndBasicInfoComeFromThePersonsRows() {
        Map<String, Object> top = data.queryPersonalFileTopInfoByPersonID(501L);
        assertEquals("Alice", top.get("PERSONNAME"));
        assertEquals("Engineer", top.get("JOBNAME"));
        assertEquals(91L, top.get("JOBLEVELID"));
        assertEquals(new BigDecimal("3.50"), top.get("SERVICELENGTH"));
        assertEquals("Lead", top.get("SUPNAME"));
        // This variant takes the post relation id 801, not a person id, and reaches the same
        // position and superior.
        Map<String, Object> byRelation = data.queryPersonalFileTopInfo(801L);
        assertEquals("Coder/Lead", byRelation.get("POSITIONNAME") + "/" + byRelation.get("SUPNAME"));
        // Person 503 has no basic record and is dropped from the result map rather than mapped to
        // an empty value.
        assertEquals(Set.of(501L, 502L), data.queryPersonBasicInfo(Arrays.asList(501L, 502L, 503L)).keySet());
        assertTrue(data.queryPersonBasicInfoByPersonID(503L).isEmpty());
        // Person 502 appears in the basic info, but the current header has no name; his name is
        // only read through the quit header in the next test.
        assertNull(data.queryPersonalFileTopInfoByPersonID(502L).get("PERSONNAME"));

        Map<String, Object> tag = data.queryPersonTagInfo(501L);
        assertEquals("Leo", tag.get("CONSTELNAME"));
        assertEquals(41L, tag.get("WORKPLACE"));
        Map<String, Object> edu = data.queryWorkContactEduInfo(501L);
        assertEquals("Married", edu.get("MARRIAGESTATUS"));
        assertEquals("Bachelor", edu.get("DIPLOMA"));
        assertEquals(Timestamp.valueOf("2013-07-01 00:00:00"), edu.get("GRADUTIONDATE"));
    }

    @Test
    void quitHeaderReadsTheRelationInForceOnTheQuitDateWithAllBasicKeys() {
        // The relation is in force on 2023-06-30 but not on 2023-07-01, so the later date yields
        // no name.
        Map<String, Object> quit = data.queryQuitPersonalFileTopInfo(502L, Date.valueOf("2023-06-30"));
        assertEquals("Bob", quit.get("PERSONNAME"));
        assertEquals(52L, quit.get("POSTYPEID"));
        assertNull(data.queryQuitPersonalFileTopInfo(502L, Date.valueOf("2023-07-01")).get("PERSONNAME"));
    }

    @Test
    void superiorOfAPositionIsTheLeaderOfItsOrg() {
        // Builds the chain the lookup follows: post 801 to admin org 21, then to leader 601, then
        // to that leader's name and head picture.
        Rows.put("haos_adminorg", "id", 21L, "name", "Dev");
        Rows.put("haos_adminorgleader", "adminorg", 21L, "person", 601L);
        Rows.put("hers_person", "id", 601L, "name", "Lead");
        Rows.put("hers_pernontsprop", "person", 601L, "headsculpture", "l.png");
        Rows.put("hers_empposorgrel", "id", 801L, "adminorg", 21L);
        Map<String, Object> leader = ((QueryPersonalFileDataImpl) data).querySuperiorLeadersInfoByEmppoId(801L).get(0);
        assertEquals("Lead", leader.get("SUPNAME"));
        assertEquals("Dev", leader.get("SUPADMINORGNAME"));
    }

    @Test
    void workbenchWidgetsListThePersonsTheUserMaySee() {
        assertEquals(Arrays.asList("E001"), column(data.queryBirthdayRemindInfo(), "PERSONNUM"));
        assertEquals(Arrays.asList("L01"), column(data.queryEntryAnnRemindInfo(), "PERSONNUM"));
        assertEquals(Arrays.asList("Alice"), column(data.queryRecentlyHiredInfo(), "PERSONNAME"));
        // The "30" argument widens the window, adding Dan to the default result; Alice comes first
        // in both.
        assertEquals(Arrays.asList("Alice", "Dan"), column(data.queryRecentlyHiredInfo("30"), "PERSONNAME"));

        // The table spec names the columns in the order that row() fills them.
        String count = "T_HERS_ORGJOBCOUNT(FLONGNUMBER,FJOBSTANDARDCLS,FADMINORG,FORGSUBCOUNT,FYEAR,FMONTH)";
        // Clears the fixture rows of this table so only the three rows below can match.
        PersonTables.sql("DELETE FROM T_HERS_ORGJOBCOUNT");
        // Org 21 yields the rows with long numbers "01" and "01!02" (counts 10 and 4) but not
        // "010" (count 7), so a match needs the "!" separator, not just a shared prefix.
        row(count, "01", 131, 21, 10, 2024, 5);
        row(count, "01!02", 132, 23, 4, 2024, 5);
        row(count, "010", 131, 22, 7, 2024, 5);
        row("T_HJMS_JOBSTANDARDCLS_L(FID,FLOCALEID,FNAME)", 131, "zh_CN", "Tech");
        List<Map<String, Object>> jobs = data.queryAdminorgSubJobCountInfo(21L, 2024, 5);
        assertEquals(Arrays.asList("Dev", "Board"), column(jobs, "ADMINORGNAME"));
        assertEquals(Arrays.asList(10, 4), column(jobs, "ORGSUBCOUNT"));
        // Month 6 has no rows, so the result is empty rather than a zero row.
        assertTrue(data.queryAdminorgSubJobCountInfo(21L, 2024, 6).isEmpty());

        // Two rows are marked total and differ only by affiliate org, and a third is not marked
        // total; the expected count from the three is 1.
        Rows.put("hers_filetoperfected", "hers_comresult.istotal", "1", "org", 1001L, "affiliateadminorg", 21L);
        Rows.put("hers_filetoperfected", "hers_comresult.istotal", "1", "org", 1001L, "affiliateadminorg", 22L);
        Rows.put("hers_filetoperfected", "hers_comresult.istotal", "0", "org", 1001L, "affiliateadminorg", 21L);
        assertEquals(1, data.queryNeedImproveCount());
    }

    @Test
    void aUserWithNoPermittedOrgSeesNoWorkbenchRows() {
        // Once the permission rows are gone, recently hired is empty; removing the org rows as
        // well empties the birthday reminders.
        ORM.Store.deleteWhere("hbss_permfile", new QFilter[0]);
        assertTrue(data.queryRecentlyHiredInfo().isEmpty());
        ORM.Store.deleteWhere("bos_org", new QFilter[0]);
        assertTrue(data.queryBirthdayRemindInfo().isEmpty());
    }
}
