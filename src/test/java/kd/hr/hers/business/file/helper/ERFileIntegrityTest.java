/*
 * Scores the completeness of person files with the integrity service on rows reset before each
 * test. The setUp person has a current age but a birthday only in a pending version. The current
 * score therefore counts birthday and phone as empty, while the future score sees the birthday.
 * Tests first compute scores with the calculate methods and then read them back, so reads see only
 * what the last calculation stored.
 */
package kd.hr.hers.business.file.helper;

import static kd.hr.hers.business.file.helper.ERFileChangeBillTest.cur;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.file.service.integrity.IERFileIntegrity;
import kd.hr.hers.testutil.Rows;

/** How complete a person's file is, by the preset plan 1010. */
class ERFileIntegrityTest {
    private final IERFileIntegrity integrity = ERFileIntegrityFactory.getERFileIntegrity();
    /**
     * Id of a person with age, birthday, phone and credential; set only by addFull.
     */
    private long full;
    /**
     * Id of the person seeded in setUp, whose birthday exists only in a pending version.
     */
    private long partial;

    @BeforeEach
    void setUp() {
        Rows.reset();
        partial = cur("hers_person", "name", "李四");
        long nonts = cur("hers_pernontsprop", "person", partial, "age", 40);
        // Demotes the effective version from last version. The row added next, pending (datastatus
        // "0") and carrying a birthday, then becomes the last version, while the current row
        // itself has no birthday.
        DynamicObject effective = rows("hers_pernontsprophis", "bo", nonts).get(0);
        effective.set("islastversion", "0");
        kd.bos.orm.ORM.Store.save("hers_pernontsprophis", effective);
        Rows.put("hers_pernontsprophis", "bo", nonts, "person", partial, "age", 40, "birthday", new Date(),
                "datastatus", "0", "islastversion", "1");
    }

    private void addFull() {
        full = cur("hers_person", "name", "张三");
        cur("hers_pernontsprop", "person", full, "age", 30, "birthday", new Date());
        cur("hers_percontact", "person", full, "phone", "13800000001");
        cur("hers_percre", "person", full, "number", "110101");
    }

    @Test
    void scoresFollowThePlanNowAndInFuture() {
        // the first person scored: no row has set a phone yet, the plan's fields are known all the same
        integrity.calculateDiffEntityComResultByCurrent(List.of(partial));
        // "now" reads the current-score details. emptyfieldinfo is a comma-separated list of empty
        // field keys, compared as a set because its order is not asserted.
        Map<String, Object> info = ERFileIntegrityFactory.getERFileIntegrityHelper().getIntegrityInfo(partial, "now");
        assertEquals(Set.of("birthday", "phone"), Set.of(((String) info.get("emptyfieldinfo")).split(",")));
        assertEquals(2, info.get("emptyfieldcount"));
        assertEquals(2, info.get("emptyitemcount"));

        addFull();
        integrity.calculateDiffEntityComResultByCurrent(List.of(full, partial));
        // partial scores 36 now against 48 in future (asserted below); the pending birthday is the
        // only difference between the two views of its data.
        assertEquals(Map.of(full, "80", partial, "36"), integrity.getTotalComResultByCurrent(List.of(full, partial)));
        // Per-group scores for partial, keyed by the plan's group names, plus the total under
        // istotal.
        assertEquals(Map.of("基本信息", "60", "证件信息", "0", "银行卡信息", "0", "istotal", "36"),
                integrity.getDiffEntityComResultByCurrent(partial));
        integrity.calculateDiffEntityComResultByFuture(partial);
        assertEquals("48", integrity.getTotalComResultByFuture(partial));
        // A person never scored has no total, so the lookup gives null.
        assertNull(integrity.getTotalComResultByCurrent(Rows.put("hers_person", "name", "王五")));
        assertNull(ERFileIntegrityFactory.getERFileIntegrityHelper().getIntegrityInfo(0L, "future"));
    }

    /**
     * Only full has a file in the org, with an in-system primary post relation. After the org-wide
     * run, partial's earlier result is gone from both tables. full carries total 80, tagged with
     * its org, the org's parent (7) and the file's org (9) as hrbu.
     */
    @Test
    void staffOfAnOrgAreScoredAgainFromScratch() {
        addFull();
        integrity.calculatePersonComResult(partial);
        long org = Rows.put("haos_adminorg", "name", "研发部", "parent", 7L);
        long rel = Rows.put("hers_empposorgrel", "person", full, "adminorg", org, "businessstatus", "1", "isinsystem", "1",
                "isprimary", "1", "postype", 1010L);
        Rows.put("hers_ermanfile", "person", full, "empposrel", rel, "affiliateadminorg", org, "org", 9L);
        ERFileIntegrityFactory.getERFileIntegrityHelper().caculateAllDepempPersonIntegrity();
        for (String entity : new String[] {"hers_comresult", "hers_comresultfuture"}) {
            assertEquals(0, rows(entity, "person", partial).size());
            DynamicObject total = rows(entity, "person", full, "istotal", "1").get(0);
            // stripTrailingZeros turns a stored value such as 80.00 into 80 before the text is
            // compared.
            assertEquals("80/" + org + "/7/9", total.getBigDecimal("comresult").stripTrailingZeros().toPlainString() + "/"
                    + total.getLong("adminorg") + "/" + total.getLong("parentorg") + "/" + total.getLong("hrbu"));
        }
    }

    /**
     * Empty fields are rebuilt on each calculation: once the phone row exists, the next run
     * reports no empty fields.
     */
    @Test
    void fieldsFilledSinceTheLastRunAreNoLongerListedEmpty() {
        long person = cur("hers_person", "name", "赵六");
        cur("hers_pernontsprop", "person", person, "age", 30, "birthday", new Date());
        integrity.calculateDiffEntityComResultByCurrent(List.of(person));
        assertEquals("phone", ERFileIntegrityFactory.getERFileIntegrityHelper().getIntegrityInfo(person, "now").get("emptyfieldinfo"));
        cur("hers_percontact", "person", person, "phone", "13800000002");
        integrity.calculateDiffEntityComResultByCurrent(List.of(person));
        assertEquals(0, ERFileIntegrityFactory.getERFileIntegrityHelper().getIntegrityInfo(person, "now").get("emptyfieldcount"));
    }
}
