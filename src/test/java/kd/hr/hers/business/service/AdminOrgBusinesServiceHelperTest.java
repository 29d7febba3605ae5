/*
 * Tests the admin-org helper on a five-org tree, written once through SQL into the haos tables and
 * once as in-memory rows. Child counts per parent are compared for three query settings. The test
 * then checks the nearest company above an org and the full list of orgs under one.
 */
package kd.hr.hers.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.testutil.Rows;

class AdminOrgBusinesServiceHelperTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
        DBRoute route = new DBRoute("haos");
        for (String table : new String[] {"T_HAOS_ADMINSTRUCT", "T_HAOS_ADMINORG", "T_HAOS_ADMINORGTYPE", "T_HAOS_ADMINORGTYPESTD"}) {
            HRDBUtil.execute(route, "DELETE FROM " + table, null);
        }
        // Each org type points at a standard, 10 to 1010, 20 to 1020 and 40 to 1040; the orgs
        // below reference the types, not the standards.
        HRDBUtil.execute(route, "INSERT INTO T_HAOS_ADMINORGTYPESTD (FID) VALUES (1010), (1020), (1040)", null);
        HRDBUtil.execute(route, "INSERT INTO T_HAOS_ADMINORGTYPE (FID, FADMINORGTYPESTDID) VALUES (10, 1010), (20, 1020), (40, 1040)", null);
        // group 1 > company 2 > (department 3, company 4 > disabled department 5)
        Object[][] orgs = {{1L, 0L, 10L, "1", "1"}, {2L, 1L, 20L, "1!2", "1"}, {3L, 2L, 40L, "1!2!3", "1"},
            {4L, 2L, 20L, "1!2!4", "1"}, {5L, 4L, 40L, "1!2!4!5", "0"}};
        for (Object[] org : orgs) {
            String longNumber = (String) org[3];
            HRDBUtil.execute(route, "INSERT INTO T_HAOS_ADMINORG (FID, FADMINORGTYPEID, FENABLE, FSTATUS) VALUES (?, ?, ?, 'C')",
                    new Object[] {org[0], org[2], org[4]});
            HRDBUtil.execute(route, "INSERT INTO T_HAOS_ADMINSTRUCT (FPARENTID, FADMINORGID, FLONGNUMBER, FLEVEL) VALUES (?, ?, ?, ?)",
                    new Object[] {org[1], org[0], longNumber, longNumber.split("!").length});
            Rows.put("haos_adminorg", "id", org[0], "name", "org" + org[0]);
            Rows.put("haos_adminstruct", "adminorg", org[0], "longnumber", longNumber);
        }
        // A struct row for an org 40 that the SQL tree lacks: its long number 1!20 begins with the
        // text 1!2, yet the sub-org list of 2 leaves it out.
        Rows.put("haos_adminstruct", "adminorg", 40L, "longnumber", "1!20");
    }

    @Test
    void childCountsPerParent() {
        // Default settings: 2 counts its children 3 and 4, the padded " 2" still matches, and 4
        // gets no entry because its only child, 5, is disabled.
        assertEquals("{1=1, 2=2}", new TreeMap<>(AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(
                new AdminOrgQueryParamInfo(), Arrays.asList("1", " 2", "4"))).toString());
        // Both flags false and no parent ids: every parent appears, but 2 counts one child rather
        // than two, and 4 gets no entry.
        assertEquals("{0=1, 1=1, 2=1}", new TreeMap<>(AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(
                new AdminOrgQueryParamInfo(false, false), null)).toString());
        // Both flags true: the disabled org 5 is counted under 4.
        assertEquals("{4=1}", AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(
                new AdminOrgQueryParamInfo(true, true), Arrays.asList("4")).toString());
    }

    @Test
    void nearestCompanyAndSubOrgs() {
        // The walk up from 5 stops at 4, the first org of type 20 above it, not at 2.
        assertEquals("org4", AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(5L).getString("name"));
        assertNull(AdminOrgBusinesServiceHelper.getCompanyByAdminOrgId(1L));
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L), AdminOrgBusinesServiceHelper.getSubAdminOrgList("2"));
    }
}
