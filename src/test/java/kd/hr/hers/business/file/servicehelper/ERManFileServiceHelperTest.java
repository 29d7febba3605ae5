/*
 * Drives the ER file service and its helper over an in-memory row store: history records are
 * built, added and effected under a change-event id, and then the stored current rows, history
 * rows and contract relations are read back. setUp must run first, since it clears the store and
 * seeds the file types that type matching and the dispatch check read. Steps within a test depend
 * on earlier ones, because a transfer, termination or quit acts on files the test has already
 * effected.
 */
package kd.hr.hers.business.file.servicehelper;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.testutil.Rows;

class ERManFileServiceHelperTest {

    /**
     * Types 1010 and 1040 are both primary for labor type 11, with 1010 ahead on priority 1
     * against 2; 1020 is non-primary and is tied to 1040 through postype.
     */
    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.put("hers_erfiletype", "id", 1040L, "isprimary", "1", "laborreltype", 11L, "priority", 2L);
        Rows.put("hers_erfiletype", "id", 1010L, "isprimary", "1", "laborreltype", 11L, "priority", 1L);
        Rows.put("hers_erfiletype", "id", 1020L, "isprimary", "0", "laborreltype", 11L, "postype", 1040L);
    }

    /**
     * Each call draws a fresh bo id, so records never share a current row; file type 1010, labor
     * type 11, status "1" and dependency 71 are fixed, and only person, employee and position
     * relation vary.
     */
    private static DynamicObject file(long personId, long employeeId, long empposrel) {
        DynamicObject dy = new HRBaseServiceHelper("hers_ermanfilehis").generateEmptyDynamicObject();
        dy.set("person", personId);
        dy.set("employee", employeeId);
        dy.set("empposrel", empposrel);
        dy.set("bo", ORM.create().genLongId("hers_ermanfile"));
        dy.set("filetype", 1010L);
        dy.set("laborreltype", 11L);
        dy.set("status", "1");
        dy.set("dependency", 71L);
        return dy;
    }

    @Test
    void aFileIsAddedEffectiveAndTiedToTheLatestContract() {
        // Only person 501 gets a contract, so the second file, for person 502, has none to tie to.
        long contract = Rows.put("hlcs_laborcontractsource", "person", 501L, "status", "1");
        DynamicObject dy = file(501L, 601L, 701L);
        ERManFileServiceHelper.addAndEffectERManFile(dy, 8001L);
        ERManFileServiceHelper.addAndEffectERManFile(file(502L, 602L, 702L), 8002L);

        DynamicObject current = Rows.get("hers_ermanfile", dy.getLong("bo"));
        // After effecting, the current row found by bo points back at the history record through
        // vid.
        assertEquals(dy.getLong("id"), current.getLong("vid"));
        assertEquals("1", rows("hers_ermanfilehis", "ce", 8001L).get(0).getString("datastatus"));
        DynamicObject rel = rows("hlcs_ercontractrel", "empposrel", 701L).get(0);
        assertEquals(contract, rel.getLong("contract"));
        assertEquals("1", rel.getString("status"));
        // Without a contract the relation row is still written, but with status "0".
        assertEquals("0", rows("hlcs_ercontractrel", "empposrel", 702L).get(0).getString("status"));

        assertEquals("1", ERManFileServiceHelper.getErmanfileStatus(701L));
        // A position relation with no file gives "-1" rather than an error.
        assertEquals("-1", ERManFileServiceHelper.getErmanfileStatus(799L));
        assertEquals(1010L, ERManFileServiceHelper.getErmanfile(702L).getLong("filetype"));
        DynamicObject posRel = new HRBaseServiceHelper("hers_empposorgrel").generateDynamicObject(501L, "person");
        // Asked for person 501, the answer is false for type 1010, which the effected file
        // carries, and true for type 1040.
        assertFalse(ERManFileServiceHelper.getLaborDispatchErmanFile(posRel, 1010L));
        assertTrue(ERManFileServiceHelper.getLaborDispatchErmanFile(posRel, 1040L));
    }

    @Test
    void theFileTypeIsTheFirstMatchByPriority() {
        // With no position type, primary labor type 11 matches both 1010 and 1040, and 1010 wins
        // on priority 1; a non-primary match goes through postype 1040 to 1020, and labor type 12
        // matches nothing, which raises KDBizException.
        assertEquals(1010L, ERManFileServiceHelper.matchERFileType("1", 11L, null));
        assertEquals(1020L, ERManFileServiceHelper.matchERFileType("0", 11L, 1040L));
        assertThrows(KDBizException.class, () -> ERManFileServiceHelper.matchERFileType("0", 12L, null));
    }

    @Test
    void aTransferEndsTheOldFileAndOpensANewOne() {
        DynamicObject old = file(501L, 601L, 701L);
        ERManFileServiceHelper.addAndEffectERManFile(old, 8001L);
        ERManFileServiceHelper.addAndEffectERManFile(file(502L, 602L, 702L), 8002L);
        // An active primary position relation 703 for employee 601, on which the transfer opens
        // the new file.
        Rows.put("hers_empposorgrel", "id", 703L, "employee", 601L, "businessstatus", "1", "isprimary", "1");
        Date effect = DynamicObject.toDate("2024-03-01");
        Map<String, Object> para = new HashMap<>();
        para.put("person", 501L);
        para.put("employee", 601L);
        para.put("ce", 8003L);
        para.put("effectdate", effect);
        para.put("laborreltype", 11L);
        para.put("isprimary", "1");
        ERManFileService.getInstance().transferOp(para);

        DynamicObject ended = Rows.get("hers_ermanfile", old.getLong("bo"));
        assertEquals("-1", ended.getString("status"));
        assertEquals(effect, ended.getDate("sysenddate"));
        // The new file keeps dependency 71 from the ended one, and the file of person 502 stays
        // active.
        DynamicObject opened = rows("hers_ermanfile", "empposrel", 703L).get(0);
        assertEquals(71L, opened.getLong("dependency"));
        assertEquals("1", opened.getString("status"));
        assertEquals("1", rows("hers_ermanfile", "empposrel", 702L).get(0).getString("status"));

        // Ending by event 8003 closes the file the transfer opened and stamps 8004 as the ending
        // event on its history record.
        ERManFileService.getInstance().terminalERManFileByEventId(8003L, 8004L, effect);
        assertEquals("-1", Rows.get("hers_ermanfile", opened.getLong("id")).getString("status"));
        assertEquals(8004L, rows("hers_ermanfilehis", "ce", 8003L).get(0).getLong("lee"));
    }

    @Test
    void aQuitFileTakesTheOrgOfTheActiveFile() {
        DynamicObject active = file(501L, 601L, 701L);
        active.set("affiliateadminorg", 81L);
        ERManFileServiceHelper.addAndEffectERManFile(active, 8001L);
        DynamicObject quit = new HRBaseServiceHelper("hers_ermanfilehis").generateEmptyDynamicObject();
        quit.set("person", 501L);
        // The quit record names only person and bo; the org and dependency it ends up with come
        // from person 501's active file.
        quit.set("bo", 9999L);
        ERManFileService.getInstance().quitOrRetireOp(quit, 8005L);
        assertEquals(81L, Rows.get("hers_ermanfile", 9999L).getLong("affiliateadminorg"));
        assertEquals(71L, Rows.get("hers_ermanfile", 9999L).getLong("dependency"));
    }
}
