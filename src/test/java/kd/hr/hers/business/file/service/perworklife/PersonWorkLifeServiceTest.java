/*
 * Drives the per-person work-life and work-age services from position-history rows. setUp creates
 * a company org under a group org; posting() writes a primary position row whose event id goes in
 * ce, and the services are then called with event ids and a type label. lives() reads a person's
 * work-life rows back as "type/org/event" keys, while the work-age test reads the service-length
 * tables. d() and years() build the dates and the expected year counts.
 */
package kd.hr.hers.business.file.service.perworklife;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

class PersonWorkLifeServiceTest {
    private static final String LIFE = "hers_perworkinglife";
    private long group;
    private long company;

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Both orgs are flagged as companies; the second has the first as parent, so group is the
        // parent org and company is the org every posting names.
        group = Rows.put("haos_adminorg", "iscompany", "1");
        company = Rows.put("haos_adminorg", "iscompany", "1", "parentorg", group);
    }

    private long posting(long person, long dept, String start, long event) {
        // Every posting is primary, of type 7 and open until 9999-12-31, so only person,
        // department, start date and event differ between calls.
        return Rows.put("hers_empposorgrelhis", "person", person, "adminorg", dept, "company", company, "isprimary", "1",
                "postype", 7L, "startdate", d(start), "enddate", d("9999-12-31"), "ce", event);
    }

    /** "org type/org/event" -> "posstatus enddate" of the person's work-life rows. */
    private Map<String, String> lives(long person) {
        Map<String, String> found = new TreeMap<>();
        for (DynamicObject dy : new HRBaseServiceHelper(LIFE).queryOriginalArray("adminorgtypestd,adminorg,posstatus,enddate,event",
                new QFilter[] {new QFilter("person", "=", person)})) {
            // Key is org type/org/event and value is posstatus plus end date as yyyy-MM-dd, e.g.
            // "1040/5/101" -> "-1 2022-06-30".
            found.put(dy.getLong("adminorgtypestd") + "/" + dy.getLong("adminorg") + "/" + dy.getLong("event"),
                    dy.getString("posstatus") + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(dy.getDate("enddate")));
        }
        return found;
    }

    @Test
    void onboardingTransferAndQuitWriteAndCloseTheRecords() {
        long dept1 = Rows.put("haos_adminorg", "parentorg", company);
        long dept2 = Rows.put("haos_adminorg", "parentorg", company);
        long other = Rows.put("hers_person", "name", "other");
        posting(11L, dept1, "2020-03-01", 101L);
        posting(other, dept1, "2021-01-01", 103L);
        posting(11L, dept2, "2022-07-01", 102L);
        PersonWorkLifeService service = PersonWorkLifeService.getInstance();
        // Events 101 and 103 go in one batch call; 103 belongs to the other person, whose rows
        // must stay apart from person 11's.
        service.addPerWorkLifeBatch(Arrays.asList(101L, 103L), "onboarding");
        service.addPerWorkLife(102L, "transfer");
        // Event 0 has no posting, and person 11 still ends up with only six rows.
        service.addPerWorkLife(0L, "transfer");

        Map<String, String> rows = lives(11L);
        // Three rows (department, company, group) for each of person 11's two events; the
        // event-101 rows end 2022-06-30, the day before the event-102 posting starts, with status
        // -1.
        assertEquals(6, rows.size());
        assertEquals("-1 2022-06-30", rows.get("1040/" + dept1 + "/101"));
        assertEquals("-1 2022-06-30", rows.get("1010/" + group + "/101"));
        assertEquals("1 9999-12-31", rows.get("1040/" + dept2 + "/102"));
        assertEquals("1 9999-12-31", rows.get("1020/" + company + "/102"));
        assertEquals(3, lives(other).size());

        // Ends person 11's open rows at 2023-01-15, giving each event-102 row status -1 and a
        // service length of 0.50.
        service.terminalPerWorkLife(11L, d("2023-01-15"));
        // 2022-07 to 2023-01: 1 - 6/12 years
        for (DynamicObject dy : new HRBaseServiceHelper(LIFE).query(new QFilter[] {new QFilter("event", "=", 102L)})) {
            assertEquals("-1 0.50", dy.getString("posstatus") + " " + dy.getBigDecimal("servicelength"));
        }
        // The other person's row on dept1 stays open.
        assertEquals("1 9999-12-31", lives(other).get("1040/" + dept1 + "/103"));
    }

    @Test
    void workAgeTakesEachEventsOwnBeginServiceDate() {
        long dept = Rows.put("haos_adminorg", "parentorg", company);
        posting(21L, dept, "2021-05-01", 201L);
        posting(22L, dept, "2022-05-01", 202L);
        // Begin service dates are tied to events through ce, so each event picks up its own
        // person's date.
        Rows.put("hers_pernontsprophis", "person", 21L, "beginservicedate", d("2010-01-01"), "ce", 201L);
        Rows.put("hers_pernontsprophis", "person", 22L, "beginservicedate", d("2015-01-01"), "ce", 202L);
        // A stored group length of 3.5 for person 22 comes back as that person's comsercount.
        Rows.put("hers_perorgworklife", "person", 22L, "adminorg", group, "groupservicelength", new BigDecimal("3.5"));
        PersonWorkLifeService.getInstance().batchAddPerWorkAge(Arrays.asList(201L, 202L), "onboarding");

        Map<Long, DynamicObject> byPerson = new TreeMap<>();
        for (DynamicObject dy : new HRBaseServiceHelper("hers_perserlen").query(new QFilter[0])) {
            byPerson.put(dy.getLong("person"), dy);
        }
        assertEquals(d("2010-01-01"), byPerson.get(21L).getDate("joinworktime"));
        assertEquals(d("2015-01-01"), byPerson.get(22L).getDate("joinworktime"));
        assertEquals(new BigDecimal("3.5"), byPerson.get(22L).getBigDecimal("comsercount"));
        // Person 21 has no stored org record, so comsercount counts from the 2021-05-01 join,
        // socialworkage from the 2010 begin date, and group is the posting company's parent.
        assertEquals(years("2021-05-01") + " " + years("2010-01-01") + " " + group, byPerson.get(21L).getBigDecimal("comsercount")
                + " " + byPerson.get(21L).getBigDecimal("socialworkage") + " " + byPerson.get(21L).getLong("group"));
        // One active history row is written per event.
        assertEquals(2, new HRBaseServiceHelper("hers_perserlenhis").query(new QFilter[] {new QFilter("datastatus", "=", "1")}).length);

        // one event: without a begin service date the work age counts from the join date
        posting(31L, dept, "2019-09-01", 301L);
        Rows.put("hers_pernontsprophis", "person", 31L, "ce", 301L);
        PersonWorkLifeService.getInstance().addPerWorkAge(301L, "onboarding");
        DynamicObject serLen = new HRBaseServiceHelper("hers_perserlen").queryOne(new QFilter[] {new QFilter("person", "=", 31L)});
        assertEquals(years("2019-09-01"), serLen.getBigDecimal("socialworkage"));
    }

    static Date d(String day) {
        // Midnight in the JVM's default time zone, returned as a Timestamp;
        // PerOrgWorkLifeServiceTest uses it too.
        return java.sql.Timestamp.valueOf(day + " 00:00:00");
    }

    private static BigDecimal years(String from) {
        // Days to today over 365, cut to one decimal; 1000 days gives 2.7 (2.739 rounded down).
        long days = java.time.temporal.ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.now());
        return new BigDecimal(days).divide(new BigDecimal("365"), 1, BigDecimal.ROUND_DOWN);
    }
}
