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
 * The person tables of the raw SQL, as the host's database would hold them: Alice (501, active,
 * led by Lead 601), Bob (502, left on 2023-06-30), Dan (504, hired 10 days ago), Eve (505, in an
 * org the user may not see); 503 has no rows.
 */
public final class PersonTables {
    private static final LocalDate TODAY = LocalDate.now();
    private static final String[] TABLES = {"T_HRPI_PERSON", "T_HRPI_PERSON_L", "T_HRPI_PERNONTSPROP", "T_HRPI_PERTSPROP",
        "T_HRPI_EMPPOSORGREL", "T_HRPI_EMPPOSORGREL_L", "T_HRPI_EMPENTREL", "T_HRPI_EMPLOYEE", "T_HRPI_EMPJOBREL",
        "T_HRPI_DEPEMP", "T_HRPI_PERCONTACT", "T_HERS_EMPSUPREL", "T_HERS_PEREDUEXP", "T_HERS_PEREDUEXP_L",
        "T_HERS_ERMANFILE", "T_HERS_COMPANYEMP", "T_HJMS_JOBGRADE_L", "T_HBSS_LABORRELSTATUS", "T_HBSS_LABORRELSTATUS_L",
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
        sql("INSERT INTO " + table + " VALUES (" + "?,".repeat(values.length - 1) + "?)", values);
    }

    private static Date day(LocalDate date) {
        return Date.valueOf(date);
    }

    /** Empties the tables, puts the rows; the user (1, zh_CN) may see HR org 1001 and admin org 21. */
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
        String rel = "T_HRPI_EMPPOSORGREL(FID,FPERSONID,FEMPLOYEEID,FJOBID,FADMINORGID,FCOMPANYID,FPOSITIONID,FWORKPLACEID,"
            + "FPOSTYPEID,FVARIATIONTYPEID,FBUSINESSSTATUS,FISPRIMARY,FISINSYSTEM,FSTARTDATE,FENDDATE,FSYSENDDATE,FSERVICELENGTH,FSERVICEYEAELENGTH)";
        row(rel, 801, 501, 901, 11, 21, 22, 31, 41, 51, 61, "1", "1", "1", day(TODAY.minusDays(2)), far, far, 5.5, 6);
        row(rel, 806, 501, 901, 12, 21, 22, 31, 41, 51, 61, "0", "0", "1", day(LocalDate.of(2015, 1, 1)), day(LocalDate.of(2019, 12, 31)), far, 0, 0);
        row(rel, 802, 502, 902, 12, 23, 22, 32, 42, 52, 61, "0", "1", "1", day(LocalDate.of(2021, 1, 1)), far, day(LocalDate.of(2023, 6, 30)), 2, 2);
        row(rel, 803, 601, 903, 12, 23, 22, 32, 42, 52, 61, "1", "1", "1", day(LocalDate.of(2000, 1, 1)), far, far, 20, 20);
        row(rel, 804, 504, 904, 11, 21, 22, 31, 41, 51, 61, "1", "1", "1", day(TODAY.minusDays(10)), far, far, 0, 0);
        row(rel, 805, 505, 905, 11, 21, 22, 31, 41, 51, 61, "1", "1", "1", day(TODAY.minusDays(2)), far, far, 0, 0);
        row("T_HRPI_EMPPOSORGREL_L(FID,FLOCALEID,FWORKPLACEID)", 801, "zh_CN", 41);
        String ent = "T_HRPI_EMPENTREL(FPERSONID,FEMPLOYEEID,FLABORRELTYPEID,FLABORRELSTATUSID,FENTERPRISEID,FBUSINESSSTATUS,FSTARTDATE,FSYSENDDATE)";
        row(ent, 501, 901, 81, 171, 161, "1", day(TODAY.minusDays(2)), far);
        row(ent, 502, 902, 81, 172, 161, "0", day(LocalDate.of(2021, 1, 1)), day(LocalDate.of(2023, 6, 30)));
        row(ent, 601, 903, 81, 171, 161, "1", day(TODAY.plusDays(3).minusYears(3)), far);
        row(ent, 504, 904, 81, 171, 161, "1", day(TODAY.minusDays(10)), far);
        row(ent, 505, 905, 81, 171, 161, "1", day(TODAY.minusDays(2)), far);
        String man = "T_HERS_ERMANFILE(FEMPPOSRELID,FORGID,FAFFILIATEADMINORGID)";
        row(man, 801, 1001, 21);
        row(man, 803, 1001, 21);
        row(man, 804, 1001, 21);
        row(man, 805, 9999, 21);
        String person = "T_HRPI_PERSON(FID,FNUMBER,FHEADSCULPTURE,FGENDER,FBIRTHDAY)";
        String name = "T_HRPI_PERSON_L(FID,FLOCALEID,FNAME)";
        String prop = "T_HRPI_PERNONTSPROP(FID,FGENDER,FHEADSCULPTURE,FENTSERVICELEN,FCONSTELLATIONID,FBIRTHDAY,FAGE)";
        Object[][] people = {{501, "E001", "Alice", "2", "a.png", 3.5, 71, TODAY.plusDays(5).withYear(1991), 30},
            {502, "E002", "Bob", "1", "b.png", 1, null, LocalDate.of(1985, 3, 1), 40},
            {601, "L01", "Lead", "1", "l.png", 9, null, TODAY.plusDays(100).withYear(1970), 56},
            {504, "E004", "Dan", "1", "", 0, null, null, 25}, {505, "E005", "Eve", "2", "", 0, null, TODAY.plusDays(5).withYear(1995), 31}};
        for (Object[] p : people) {
            Date birthday = p[7] == null ? null : day((LocalDate) p[7]);
            row(person, p[0], p[1], p[4], p[3], day(LocalDate.of(1990, 6, 15)));
            row(name, p[0], "zh_CN", p[2]);
            row(prop, p[0], p[3], p[4], p[5], p[6], birthday, p[8]);
        }
        row("T_HRPI_PERTSPROP(FID,FMARRIAGESTATUSID)", 501, 111);
        row("T_HBSS_MARRIAGESTATUS(FID,FNUMBER)", 111, "1020_S");
        row("T_HBSS_MARRIAGESTATUS_L(FID,FLOCALEID,FNAME)", 111, "zh_CN", "Married");
        row("T_HRPI_PERCONTACT(FPERSONID,FPHONE,FBUSEMAIL)", 501, "13800000001", "alice@x.com");
        row("T_HRPI_EMPJOBREL(FEMPLOYEEID,FJOBLEVELID,FJOBGRADEID)", 901, 91, 141);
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
            String base = n[0].toString().substring(0, n[0].toString().length() - 2);
            if (BASES.contains(base)) {
                row(base + "(FID)", n[1]);
            }
        }
        row("T_HAOS_ADMINORG(FID)", 152);
        row("T_HBSS_LABORRELSTATUS(FID,FLABRELSTATUSCLSID)", 171, 102020);
        row("T_HRPI_EMPLOYEE(FID,FPERSONID,FEMPNUMBER,FSTARTDATE,FCREATETIME)", 901, 501, "W001", day(LocalDate.of(2020, 1, 1)),
            java.sql.Timestamp.valueOf("2020-01-01 10:00:00"));
        row("T_HRPI_EMPLOYEE(FID,FPERSONID,FEMPNUMBER,FSTARTDATE,FCREATETIME)", 904, 504, "W004", day(LocalDate.of(2020, 1, 1)),
            java.sql.Timestamp.valueOf("2024-05-01 10:00:00"));
        row("T_HJMS_JOBGRADE_L(FJOBGRADEID,FNAME)", 141, "G5");
        row("T_HERS_COMPANYEMP(FID,FEMPLOYEEID)", 1201, 901);
        row("T_HRPI_DEPEMP(FID,FPERSONID,FJOBID,FADMINORGID,FCOMPANYEMPID,FISPRIMARY)", 1301, 501, 11, 152, 1201, "1");
    }
}
