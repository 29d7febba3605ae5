/*
 * Tests the integrity work table lookups on org and file rows reset before each test. It covers
 * the person-to-org map for files chosen by post relation, the list of HR orgs, and a filter on
 * files by main org.
 */
package kd.hr.hers.business.file.service.integrity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class IntegrityWorkTableServiceTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    @Test
    void filesAndOrgsInTheUsersScope() {
        long hr = Rows.put("bos_org", "fishr", "1");
        long finance = Rows.put("bos_org", "fishr", "0");
        long hr2 = Rows.put("bos_org", "fishr", "1");
        Rows.put("hers_ermanfile", "person", 1L, "org", hr, "empposrel", 11L);
        Rows.put("hers_ermanfile", "person", 2L, "org", finance, "empposrel", 12L);
        Rows.put("hers_ermanfile", "person", 3L, "org", 99L, "empposrel", 13L);

        // Only files whose empposrel is in the list count: persons 1 and 2 map to their file's
        // org, and the file with relation 13 is left out.
        assertEquals("{1=" + hr + ", 2=" + finance + "}", IntegrityWorkTableService.getBuByEmpposo(Arrays.asList(11L, 12L)).toString());
        // Orgs with fishr "1", in the order they were stored; the finance org is excluded.
        assertEquals(Arrays.asList(hr, hr2), IntegrityWorkTableService.getHROrgList());
        HRBaseServiceHelper files = new HRBaseServiceHelper("hers_ermanfile");
        // The main-org filter is expected to keep two of the three files.
        assertEquals(2, files.query(new QFilter[] {IntegrityWorkTableService.getMainOrgFilter()}).length);
    }
}
