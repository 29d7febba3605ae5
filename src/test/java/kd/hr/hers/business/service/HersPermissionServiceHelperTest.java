/*
 * Checks the org and admin-org permission helpers on hers_ermanfilequery records made by record(),
 * each with one field set and the rest empty. The assertions expect a stored bos_org id to pass
 * and the sum of two ids to fail. They also expect user 1's hbss_permfile admin orgs to be granted
 * and user 2's to be refused.
 */
package kd.hr.hers.business.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class HersPermissionServiceHelperTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    private static DynamicObject record(String field, long id) {
        DynamicObject dy = new HRBaseServiceHelper("hers_ermanfilequery").generateEmptyDynamicObject();
        dy.set(field, id);
        return dy;
    }

    @Test
    void orgAndAdminOrgPermissions() {
        long hrOrg = Rows.put("bos_org", "name", "HR");
        long hrOrg2 = Rows.put("bos_org", "name", "HR 2");
        assertTrue(HersPermissionServiceHelper.hasOrgPermission(record("org", hrOrg2)));
        assertFalse(HersPermissionServiceHelper.hasOrgPermission(record("hrorg", hrOrg + hrOrg2), "hrorg"));

        Rows.put("hbss_permfile", "user", 1L, "adminorg", 70L);
        Rows.put("hbss_permfile", "user", 1L, "adminorg", 71L);
        Rows.put("hbss_permfile", "user", 2L, "adminorg", 72L);
        assertTrue(HersPermissionServiceHelper.hasAdminOrgPermission(record("adminorg", 71L), "adminorg"));
        assertFalse(HersPermissionServiceHelper.hasAdminOrgPermission(record("adminorg", 72L), "adminorg"));
        // With only name set, the adminorg field is empty and the check passes.
        assertTrue(HersPermissionServiceHelper.hasAdminOrgPermission(record("name", 1L), "adminorg"));
    }
}
