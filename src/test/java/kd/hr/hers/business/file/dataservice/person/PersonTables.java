/*
 * Loads a fixed set of person file data for the tests: store entities through Rows.put, and raw
 * table rows through SQL on the "hers" route. load() deletes the listed tables and each base table
 * together with its "_L" name table, resets the store and request context, and then puts org
 * access, position and employment relations, files, persons, and the base data names that the
 * joins read. Dates are counted from today where a test depends on recency or an upcoming
 * birthday, and 2999-12-31 marks a relation that is still open. sql() and row() are public so
 * other test classes can write tables the same way.
 */
package kd.hr.hers.business.file.dataservice.person;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.testutil.Rows;

/**
 * The person file rows (in the store; the SQL tables that stand for them show them) and the base data
 * tables of the raw SQL, as the host's database would hold them: Alice (501, active,
 * led by Lead 601), Bob (502, left on 2023-06-30), Dan (504, hired 10 days ago), Eve (505, in an
 * org the user may not see); 503 has no rows.
 */
public final class PersonTables {
    /**
     * Read once when the class loads, so every load() in a run uses the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Tables load() empties on their own, with no paired base or name table.
     */
    private static final String[] TABLES = {"T_HRPI_EMPPOSORGREL_L", "T_HERS_EMPSUPREL", "T_HERS_PEREDUEXP",
        "T_HERS_PEREDUEXP_L", "T_HERS_COMPANYEMP", "T_HJMS_JOBGRADE_L", "T_HBSS_LABORRELSTATUS", "T_HBSS_LABORRELSTATUS_L",
        "T_HBSS_MARRIAGESTATUS", "T_HBSS_MARRIAGESTATUS_L", "T_HBSS_DIPLOMA", "T_HBSS_DIPLOMA_L", "T_HBSS_ENTERPRISE_L"};
    /** Base data tables whose rows the joins need beside their names ("_L"). */
    private static final List<String> BASES = Arrays.asList("T_HJMS_JOB", "T_HAOS_ADMINORG", "T_HAOS_POSITION",
        "T_HBSS_LABORRELTYPE", "T_HBSS_CONSTELLATION", "T_HBSS_VARIATIONTYPE", "T_HBSS_HRBU");

    private PersonTables() {
    }

    public static void sql(String sql, Object... params) {
        HRDBUtil.execute(new DBRoute("hers"), sql, params);
    }

    /** "TABLE(COL,...)" and one value per column. */
    public static void row(String table, Object... values) {
        // Builds one "?" per value, for example "?,?,?" for three values, in the order of the
        // column list given with the table name. At least one value is needed, because
        // String.repeat throws on a negative count.
        sql("INSERT INTO " + table + " VALUES (" + "?,".repeat(values.length - 1) + "?)", values);
    }

    private static Date day(LocalDate date) {
        return Date.valueOf(date);
    }

    /** Empties the store and the tables, puts the rows; the user (1, zh_CN) may see HR org 1001 and admin org 21. */
    public static void load() {
        for (String table : TABLES) {
            sql("DELETE FROM " + table);
        }
        for (String table : BASES) {
            sql("DELETE FROM " + table);
            sql("DELETE FROM " + table + "_L");
        }
        Rows.reset();
        RequestContext.set(new RequestContext());
        Rows.put("bos_org", "id", 1001L);
        Rows.put("hbss_permfile", "user", 1L, "adminorg", 21L);
        Date far = day(LocalDate.of(2999, 12, 31));
        // Each row holds id, person, employee, job, admin org, business status, isprimary, start,
        // end, system end, service length and service years. 806 is an ended non-primary relation
        // of 501, and 802's system end date of 2023-06-30 marks 502 as left.
        Object[][] rels = {{801L, 501L, 901L, 11L, 21L, "1", "1", day(TODAY.minusDays(2)), far, far, 5.5, 6},
            {806L, 501L, 901L, 12L, 21L, "0", "0", day(LocalDate.of(2015, 1, 1)), day(LocalDate.of(2019, 12, 31)), far, 0, 0},
            {802L, 502L, 902L, 12L, 23L, "0", "1", day(LocalDate.of(2021, 1, 1)), far, day(LocalDate.of(2023, 6, 30)), 2, 2},
            {803L, 601L, 903L, 12L, 23L, "1", "1", day(LocalDate.of(2000, 1, 1)), far, far, 20, 20},
            {804L, 504L, 904L, 11L, 21L, "1", "1", day(TODAY.minusDays(10)), far, far, 0, 0},
            {805L, 505L, 905L, 11L, 21L, "1", "1", day(TODAY.minusDays(2)), far, far, 0, 0}};
        for (Object[] r : rels) {
            // Relations in admin org 21 get position 31, workplace 41 and position type 51, and
            // all others get 32, 42 and 52, matching the names put below.
            boolean dev = (long) r[4] == 21L;
            Rows.put("hers_empposorgrel", "id", r[0], "person", r[1], "employee", r[2], "job", r[3], "adminorg", r[4],
                "company", 22L, "position", dev ? 31L : 32L, "workplace", dev ? 41L : 42L, "postype", dev ? 51L : 52L,
                "variationtype", 61L, "businessstatus", r[5], "isprimary", r[6], "isinsystem", "1", "startdate", r[7],
                "enddate", r[8], "sysenddate", r[9], "servicelength", r[10], "serviceyeaelength", r[11]);
        }
        // Only relation 801 gets a localized workplace row.
        row("T_HRPI_EMPPOSORGREL_L(FID,FLOCALEID,FWORKPLACEID)", 801, "zh_CN", 41);
        // Each row holds person, employee, labour status, business status, start and system end;
        // 601 started three years ago less three days.
        Object[][] ents = {{501L, 901L, 171L, "1", day(TODAY.minusDays(2)), far},
            {502L, 902L, 172L, "0", day(LocalDate.of(2021, 1, 1)), day(LocalDate.of(2023, 6, 30))},
            {601L, 903L, 171L, "1", day(TODAY.plusDays(3).minusYears(3)), far}, {504L, 904L, 171L, "1", day(TODAY.minusDays(10)), far},
            {505L, 905L, 171L, "1", day(TODAY.minusDays(2)), far}};
        for (Object[] e : ents) {
            Rows.put("hers_empentrel", "person", e[0], "employee", e[1], "laborreltype", 81L, "laborrelstatus", e[2],
                "enterprise", 161L, "businessstatus", e[3], "startdate", e[4], "sysenddate", e[5]);
        }
        // Relations 802 and 806 get no file, and 805's file sits under HR org 9999 rather than
        // 1001.
        for (long[] file : new long[][] {{801L, 1001L}, {803L, 1001L}, {804L, 1001L}, {805L, 9999L}}) {
            Rows.put("hers_ermanfile", "empposrel", file[0], "org", file[1], "affiliateadminorg", 21L);
        }
        // Each row holds id, number, name, gender, head picture, service length, constellation,
        // birthday and age. withYear keeps the month and day of the date five days ahead and moves
        // a February 29 to the 28th.
        Object[][] people = {{501L, "E001", "Alice", "2", "a.png", 3.5, 71L, TODAY.plusDays(5).withYear(1991), 30},
            {502L, "E002", "Bob", "1", "b.png", 1, null, LocalDate.of(1985, 3, 1), 40},
            {601L, "L01", "Lead", "1", "l.png", 9, null, TODAY.plusDays(100).withYear(1970), 56},
            {504L, "E004", "Dan", "1", "", 0, null, null, 25}, {505L, "E005", "Eve", "2", "", 0, null, TODAY.plusDays(5).withYear(1995), 31}};
        for (Object[] p : people) {
            Date birthday = p[7] == null ? null : day((LocalDate) p[7]);
            // The hers_person birthday is always 1990-06-15, while hers_pernontsprop gets each
            // person's own birthday, which is null for 504.
            Rows.put("hers_person", "id", p[0], "number", p[1], "name", p[2], "headsculpture", p[4], "gender", p[3],
                "birthday", day(LocalDate.of(1990, 6, 15)));
            Rows.put("hers_pernontsprop", "person", p[0], "gender", p[3], "headsculpture", p[4], "entservicelen", p[5],
                "constellation", p[6], "birthday", birthday, "age", p[8]);
        }
        Rows.put("hers_pertsprop", "person", 501L, "marriagestatus", 111L);
        row("T_HBSS_MARRIAGESTATUS(FID,FNUMBER)", 111, "1020_S");
        row("T_HBSS_MARRIAGESTATUS_L(FID,FLOCALEID,FNAME)", 111, "zh_CN", "Married");
        Rows.put("hers_percontact", "person", 501L, "phone", "13800000001", "busemail", "alice@x.com");
        Rows.put("hers_empjobrel", "employee", 901L, "joblevel", 91L, "jobgrade", 141L);
        row("T_HERS_EMPSUPREL(FPERSONID,FSUPERIORID)", 501, 601);
        row("T_HERS_PEREDUEXP(FID,FPERSONID,FISHIGHESTDEGREE,FEDUCATIONID,FADMISSIONDATE,FGRADUTIONDATE)", 1101, 501, "1", 121,
            day(LocalDate.of(2009, 9, 1)), day(LocalDate.of(2013, 7, 1)));
        row("T_HERS_PEREDUEXP_L(FID,FLOCALEID,FGRADUATESCHOOL,FMAJOR)", 1101, "zh_CN", "Tech U", "Physics");
        row("T_HBSS_DIPLOMA(FID,FNUMBER)", 121, "1030_S");
        String l = "(FID,FLOCALEID,FNAME)";
        Object[][] names = {{"T_HJMS_JOB_L", 11, "Engineer"}, {"T_HJMS_JOB_L", 12, "Manager"}, {"T_HAOS_ADMINORG_L", 21, "Dev"},
            {"T_HAOS_ADMINORG_L", 22, "ACME"}, {"T_HAOS_ADMINORG_L", 23, "Board"}, {"T_HAOS_POSITION_L", 31, "Coder"},
            {"T_HAOS_POSITION_L", 32, "Head"}, {"T_HBSS_LABORRELTYPE_L", 81, "Fulltime"}, {"T_HBSS_CONSTELLATION_L", 71, "Leo"},
            {"T_HBSS_VARIATIONTYPE_L", 61, "Hire"}, {"T_HBSS_DIPLOMA_L", 121, "Bachelor"}, {"T_HBSS_HRBU_L", 152, "HR BU"},
            {"T_HBSS_LABORRELSTATUS_L", 171, "On duty"}, {"T_HBSS_ENTERPRISE_L", 161, "ACME Ltd"}};
        for (Object[] n : names) {
            row(n[0] + l, n[1], "zh_CN", n[2]);
            // Removes the "_L" suffix to get the base table name. Base rows are added here only
            // for tables in BASES; diploma and labour status get base rows with their extra
            // columns elsewhere in load(), and enterprise gets none.
            String base = n[0].toString().substring(0, n[0].toString().length() - 2);
            if (BASES.contains(base)) {
                row(base + "(FID)", n[1]);
            }
        }
        // Admin org 152 gets a base row but no name; it is the admin org of depemp 1301 below.
        row("T_HAOS_ADMINORG(FID)", 152);
        row("T_HBSS_LABORRELSTATUS(FID,FLABRELSTATUSCLSID)", 171, 102020);
        // Both employees share a start date but differ in creation time.
        Rows.put("hers_employee", "id", 901L, "person", 501L, "empnumber", "W001", "startdate", day(LocalDate.of(2020, 1, 1)),
            "createtime", java.sql.Timestamp.valueOf("2020-01-01 10:00:00"));
        Rows.put("hers_employee", "id", 904L, "person", 504L, "empnumber", "W004", "startdate", day(LocalDate.of(2020, 1, 1)),
            "createtime", java.sql.Timestamp.valueOf("2024-05-01 10:00:00"));
        // The grade name is keyed by FJOBGRADEID and matches job grade 141 on employee 901's job
        // relation.
        row("T_HJMS_JOBGRADE_L(FJOBGRADEID,FLOCALEID,FNAME)", 141, "zh_CN", "G5");
        // Company employee 1201 links employee 901 to depemp 1301.
        row("T_HERS_COMPANYEMP(FID,FEMPLOYEEID)", 1201, 901);
        Rows.put("hers_depemp", "id", 1301L, "person", 501L, "job", 11L, "adminorg", 152L, "companyemp", 1201L, "isprimary", "1");
    }
}
