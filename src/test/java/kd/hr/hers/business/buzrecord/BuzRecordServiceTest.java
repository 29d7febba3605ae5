/*
 * Checks BuzRecordService against rows stored through Rows. Each test puts bills, calls the
 * service and reads the hr_buzrecord rows back through records(), keyed by buzbill. The expected
 * text is auditstatus, sort, entityname, relatebill and opperson, where opperson 1 is the person
 * put in setUp.
 */
package kd.hr.hers.business.buzrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class BuzRecordServiceTest {
    private final BuzRecordService service = BuzRecordService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.put("hers_person", "id", 1L, "name", "current user");
    }

    /**
     * Loads every row of the entity, so each call passes all bills put so far.
     */
    private static DynamicObject[] bills(String entity) {
        return new HRBaseServiceHelper(entity).query(new QFilter[0], "id");
    }

    /** buzbill -> "auditstatus sort entityname relatebill" of the stored records. */
    private static Map<Long, String> records() {
        // TreeMap sorts by bill id, which keeps toString comparisons stable; a bill with two
        // records would show only the last one read.
        Map<Long, String> found = new TreeMap<>();
        for (DynamicObject dy : bills("hr_buzrecord")) {
            found.put(dy.getLong("buzbill"), dy.getString("auditstatus") + " " + dy.getString("sort") + " "
                    + dy.getString("entityname") + " " + dy.getLong("relatebill") + " " + dy.getLong("opperson"));
        }
        return found;
    }

    @Test
    void billRecordsFollowTheBillsOperations() {
        long bill1 = Rows.put("hers_regbasebill_mob", "person", 31L, "billno", "R1");
        long bill2 = Rows.put("hers_regbasebill_mob", "person", 32L, "billno", "R2");
        // wfauditpass on bills that have no record yet creates nothing.
        service.addBuzRecord(bills("hers_regbasebill_mob"), "wfauditpass", "REG");
        assertEquals(0, records().size());
        service.addBuzRecord(bills("hers_regbasebill_mob"), "submit", "REG");
        assertEquals("B 1000 hers_regbasebill_mob 0 1", records().get(bill1));
        // After wfauditpass, save and a discard under type OTHER, both bills are expected at C
        // 2000; the assertion covers the three calls together.
        service.addBuzRecord(bills("hers_regbasebill_mob"), "wfauditpass", "REG");
        service.addBuzRecord(bills("hers_regbasebill_mob"), "save", "REG");
        service.addBuzRecord(bills("hers_regbasebill_mob"), "discard", "OTHER");
        assertEquals("{" + bill1 + "=C 2000 hers_regbasebill_mob 0 1, " + bill2 + "=C 2000 hers_regbasebill_mob 0 1}", records().toString());
        // Deleting by bill id is expected to remove only that bill's record.
        service.deleteBuzRecord(Collections.singletonList(bill1));
        assertEquals(Collections.singleton(bill2), records().keySet());
    }

    @Test
    void aMixedBatchRecordsItsNewBillsToo() {
        long bill1 = Rows.put("hers_regbasebill_mob", "person", 31L, "billno", "R1");
        service.addBuzRecord(bills("hers_regbasebill_mob"), "submit", "REG");
        // bill2 is put after the first submit, so the second batch mixes a recorded bill with a
        // new one.
        long bill2 = Rows.put("hers_regbasebill_mob", "person", 32L, "billno", "R2");
        service.addBuzRecord(bills("hers_regbasebill_mob"), "submit", "REG");
        assertEquals("{" + bill1 + "=B 1000 hers_regbasebill_mob 0 1, " + bill2 + "=B 1000 hers_regbasebill_mob 0 1}", records().toString());
    }

    @Test
    void fileChangeRecordStartsOnlyWhenWaitingToStart() {
        long bill = Rows.put("hers_empfilechangebill", "person", 33L, "billno", "M1");
        // Status C alone records nothing. After K and F the record is F 4000 under
        // hers_mobchginfohandle, not under the bill's own entity.
        service.addFileChangeBuzRecord(bill, "C");
        assertEquals(0, records().size());
        service.addFileChangeBuzRecord(bill, "K");
        service.addFileChangeBuzRecord(bill, "F");
        assertEquals("F 4000 hers_mobchginfohandle 0 1", records().get(bill));
    }

    @Test
    void transferIntentionsAreLinkedToTheirTransferBills() {
        long intra = Rows.put("hers_tranintentionbill_mob", "person", 34L, "transfertype", "1010");
        long cross = Rows.put("hers_tranintentionbill_mob", "person", 35L, "transfertype", "1020");
        service.addTranIntentionBuzRecord(bills("hers_tranintentionbill_mob"), "H");
        long transfer = Rows.put("hers_intratransferbill_mob", "intention", intra);
        // A transfer bill with intention 0 points at no intention and must leave every record as
        // it was.
        Rows.put("hers_intratransferbill_mob", "intention", 0L);
        service.processBuzRelation(bills("hers_intratransferbill_mob"), "submit");
        assertEquals("I 2000 hers_tranintentionbill_mob " + transfer + " 1", records().get(intra));
        assertEquals("H 1000 hers_tranintentionbill_mob 0 1", records().get(cross));
        // The cross intention (transfertype 1020) is expected to name hers_crosstransferbill_mob
        // as its related entity, though no such bill was put.
        assertEquals("hers_crosstransferbill_mob", new HRBaseServiceHelper("hr_buzrecord")
                .queryOne(new QFilter[] {new QFilter("buzbill", "=", cross)}).getString("relateentityname"));
        // unsubmit is expected to restore H 1000 and set relatebill back to 0.
        service.processBuzRelation(bills("hers_intratransferbill_mob"), "unsubmit");
        assertEquals("H 1000 hers_tranintentionbill_mob 0 1", records().get(intra));
    }
}
