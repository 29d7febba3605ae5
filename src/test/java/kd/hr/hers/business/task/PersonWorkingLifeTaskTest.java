/*
 * Runs the scheduled working-life task once over hand-built rows and checks each length it
 * recomputes against values derived from today's date. posting writes three work-life rows for one
 * event, under standards 1040, 1020 and 1010. serLen lets onboarding create a service-length row
 * and then adds a company adjustment of 1 and a work adjustment of 0.5. An hers_empentrel record
 * is saved and effected through TimeSeqAttachService. The assertions cover the deletion of a bare
 * row, the org-level lengths, service lengths with and without work-life rows, and the
 * hers_empentrel length, with a businessstatus-0 relation left blank.
 */
package kd.hr.hers.business.task;

import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.service.perworklife.PersonWorkLifeService;
import kd.hr.hers.business.personnelchange.service.attach.core.TimeSeqAttachService;
import kd.hr.hers.testutil.Rows;

class PersonWorkingLifeTaskTest {
    private static final long G = 1L, C = 2L;

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    private static Timestamp d(String day) {
        return Timestamp.valueOf(day + " 00:00:00");
    }

    /**
     * Whole days from the date to today, divided by 365 at the given scale and rounding; 1000 days
     * gives 2.74 at scale 2 HALF_UP and 2.7 at scale 1 DOWN.
     */
    private static BigDecimal years(String from, int scale, RoundingMode mode) {
        return new BigDecimal(ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.now())).divide(new BigDecimal("365"), scale, mode);
    }

    private static long[] posting(long person, long event, String start, long dept) {
        long[] ids = new long[3];
        // Rows come back in this order, so index 2 is the row for standard 1010 and org G.
        long[][] orgs = {{1040L, dept}, {1020L, C}, {1010L, G}};
        for (int i = 0; i < 3; i++) {
            ids[i] = Rows.put("hers_perworkinglife", "person", person, "event", event, "adminorgtypestd", orgs[i][0], "adminorg",
                    orgs[i][1], "startdate", d(start), "enddate", d("9999-12-31"), "posstatus", "1", "sourceop", "1");
        }
        return ids;
    }

    /** A service length as onboarding writes it for the event, then adjusted on its current row. */
    private static long serLen(long person, long event, String joinCom, String joinWork) {
        Rows.put("hers_empposorgrelhis", "person", person, "ce", event, "startdate", d(joinCom), "company", G);
        Rows.put("hers_pernontsprophis", "person", person, "ce", event, "beginservicedate", d(joinWork));
        PersonWorkLifeService.getInstance().addPerWorkAge(event, "onboarding");
        // get(0) throws if onboarding wrote no hers_perserlen row for the person.
        DynamicObject serLen = rows("hers_perserlen", "person", person).get(0);
        serLen.set("adjustcomtime", BigDecimal.ONE);
        serLen.set("adjustworktime", new BigDecimal("0.5"));
        ORM.Store.save("hers_perserlen", serLen);
        return serLen.getLong("id");
    }

    @Test
    void theScheduledRunRecomputesEveryServiceLength() {
        // person 61 sits in the group org itself, so the org work-life record carries the group's id
        long[] life = posting(61L, 1L, "2018-04-01", G);
        posting(62L, 2L, "2021-04-01", 4L);
        // A row with event 0 and no org or dates, which the task is expected to delete.
        long junk = Rows.put("hers_perworkinglife", "person", 61L, "event", 0L, "posstatus", "1");
        long withOrg = serLen(61L, 11L, "2019-01-01", "2010-01-01");
        long withoutOrg = serLen(63L, 13L, "2016-01-01", "2012-01-01");
        DynamicObject entHis = new HRBaseServiceHelper("hers_empentrelhis").generateEmptyDynamicObject();
        Object[] entValues = {"bo", ORM.Store.nextId(), "ce", 11L, "bsed", d("2020-01-01"), "person", 61L, "businessstatus", "1",
            "startdate", d("2020-01-01"), "adjustlength", new BigDecimal("0.5")};
        for (int i = 0; i < entValues.length; i += 2) {
            entHis.set((String) entValues[i], entValues[i + 1]);
        }
        // Saved and effected through the time-sequence service, so the current hers_empentrel row
        // and its history row share one bo, and both are checked below.
        new TimeSeqAttachService("hers_empentrelhis", "hers_empentrel").saveAndEffectBoDataHis(entHis);
        long ent = entHis.getLong("bo");
        // A relation with businessstatus 0, whose servicelength the task leaves null.
        long ended = Rows.put("hers_empentrel", "person", 62L, "businessstatus", "0", "startdate", d("2020-01-01"));

        new PersonWorkingLifeTask().execute(RequestContext.get(), new HashMap<>());

        assertNull(Rows.get("hers_perworkinglife", junk));
        BigDecimal since2018 = years("2018-04-01", 2, RoundingMode.HALF_UP);
        assertEquals(since2018, Rows.get("hers_perworkinglife", life[2]).getBigDecimal("servicelength"));
        DynamicObject orgLife = new HRBaseServiceHelper("hers_perorgworklife").queryOne(new QFilter[] {new QFilter("person", "=", 61L)});
        assertEquals(since2018, orgLife.getBigDecimal("groupservicelength"));
        assertEquals(2, new HRBaseServiceHelper("hers_perorgworklife").query(new QFilter[0]).length);

        DynamicObject serLen = Rows.get("hers_perserlen", withOrg);
        // Person 61's company length is the work-life length since 2018-04-01 (scale 2, HALF_UP)
        // rather than one from the 2019-01-01 join date, plus the adjustcomtime of 1.
        assertEquals(since2018.add(BigDecimal.ONE), serLen.getBigDecimal("comsercount"));
        // Social work age counts from the 2010-01-01 work start at scale 1 rounded down, plus the
        // 0.5 work adjustment.
        BigDecimal socialAge = years("2010-01-01", 1, RoundingMode.DOWN).add(new BigDecimal("0.5"));
        assertEquals(socialAge, serLen.getBigDecimal("socialworkage"));
        assertEquals(socialAge, rows("hers_perserlenhis", "bo", withOrg).get(0).getBigDecimal("socialworkage"));
        // Person 63 has no work-life rows, so the company length falls back to the 2016-01-01 join
        // date, at scale 1 rounded down, plus 1.
        assertEquals(years("2016-01-01", 1, RoundingMode.DOWN).add(BigDecimal.ONE),
                Rows.get("hers_perserlen", withoutOrg).getBigDecimal("comsercount"));

        // Days since the 2020-01-01 start at scale 2 rounded down, plus the 0.5 adjustlength.
        BigDecimal entLength = years("2020-01-01", 2, RoundingMode.DOWN).add(new BigDecimal("0.5"));
        assertEquals(entLength, Rows.get("hers_empentrel", ent).getBigDecimal("servicelength"));
        assertEquals(entLength, rows("hers_empentrelhis", "bo", ent).get(0).getBigDecimal("servicelength"));
        assertNull(Rows.get("hers_empentrel", ended).get("servicelength"));
    }
}
