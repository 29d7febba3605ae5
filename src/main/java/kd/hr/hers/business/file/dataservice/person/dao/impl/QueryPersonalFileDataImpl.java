/*
 * Reads an employee's personal-file data from the HR database and returns it as maps keyed by SQL
 * column alias. Most public methods take SQL text from a private builder, append extra conditions,
 * and bind the current language plus ids or dates as positional parameters. They then run it
 * through getQueryResultMap (first row only) or getQueryResultList (all rows), and both of these
 * turn rows into maps with putValueToMap and one of the constant field arrays. The top-info
 * methods merge a basic-info map with the first superior row. The superior lookup by relation id
 * and the need-improve count use the platform ORM helpers and remote services instead of raw SQL.
 * Each caller has to add parameters in the same order as the placeholders appear in the final SQL
 * text.
 */
package kd.hr.hers.business.file.dataservice.person.dao.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.business.file.dataservice.person.PersonWorkTableService;
import kd.hr.hers.business.file.dataservice.person.dao.IQueryPersonalFileData;
import kd.hr.hers.common.constans.HERSChartDataConstans;

/**
 * Has no instance fields. Each call reads the language from RequestContext and builds its own SQL
 * buffer and parameter list.
 */
public class QueryPersonalFileDataImpl implements IQueryPersonalFileData {

    /**
     * These column labels are read from each row in the same order as the SELECT list of the three
     * person-basic builders. putValueToMap uses an entry's index to look up the column type, so
     * reordering this array or the SELECT list changes which type drives each conversion.
     */
    private static final String[] PERSONBASIC_FIELDS = {"PERSONID", "PERSONNAME", "PERSONGENDER", "PERSONNUM", "PERSONHEADIMAGE", "JOBNAME", "JOBID", "ADMINORGNAME",
            "ADMINORGID", "POSITIONNAME", "POSITIONID", "PERSONWORKPLACE", "LABORTYPENAME", "CONSTELNAME", "SERVICELENGTH", "PERSONPHONE", "COMPANYNAME", "COMPANYID", "POSTYPEID", "JOBLEVELID"};
    /**
     * None of the SUP labels appears in PERSONBASIC_FIELDS, so putAll of a superior row into a
     * basic-info map only adds keys and never overwrites person data.
     */
    private static final String[] SUPLEADERS_FIELDS = {"SUPNAME", "SUPID", "SUPHEADIMAGE", "SUPJOBNAME", "SUPADMINORGNAME"};
    private static final String[] PERSONINCHARGE_FIELDS = {"CHARGEID", "CHARGENAME", "CHARGEHEADIMAGE", "CHARGEJOBNAME", "CHARGEADMINORGNAME"};
    /**
     * Listed in the same order as the SELECT list of getWorkContactEduSql, because the index
     * doubles as the column position for the type lookup.
     */
    private static final String[] WORKCONTACTEDU_FIELDS = {"MARRIAGESTATUS", "PERSONAGE", "PHONE", "BUSEMAIL", "ADMISSIONDATE", "GRADUTIONDATE", "GRADUATESCHOOL", "MAJOR", "DIPLOMA", "SERVICEYEAELENGTH"};
    private static final String[] BIRTHDAYREMIND_FIELDS = {"PERSONHEADIMAGE", "PERSONNUM", "ENTRELSTARTDATE", "PERSONBIRTHDAY", "LABORTYPENAME", "POSORGRELID"};
    private static final String[] ENTRYANNREMIND_FIELDS = {"PERSONHEADIMAGE", "PERSONNUM", "ENTRELSTARTDATE", "LABORTYPENAME", "POSORGRELID"};
    private static final String[] RECENTLYHIRED_FIELDS = {"PERSONHEADIMAGE", "PERSONNAME", "PERSONID"};
    /**
     * The same entity number both builds the ORM helper and is passed as the entity to count in
     * queryNeedImproveCount.
     */
    private static final String PAGE_HERS_FILETOPERFECTEDLIST = "hers_filetoperfected";
    /**
     * The order matches the SELECT list of getAdminorgSubJobCountSql: org name, job-standard name,
     * then the count.
     */
    private static final String[] ADMINORGSUBJOBCOUNT_FIELDS = {"ADMINORGNAME", "JOBSTANDARNAME", "ORGSUBCOUNT"};

    /**
     * Matches on the person id instead of a relation id. The builder's WHERE already demands
     * active position and entry relations, and the primary flag appended below narrows REL to the
     * primary assignment.
     */
    @Override
    public Map<String, Object> queryPersonBasicInfoByPersonID(Long personId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonBasicSqlByPersonID();
        List<Object> paramList = new ArrayList<>();
        // The builder's SQL has seven FLOCALEID placeholders (person, job, admin org, company,
        // position, labor type, constellation) before the id placeholder. JDBC binds by position,
        // so the seven locale copies must come first and the person id eighth.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        // This condition has no placeholder, so appending it after the WHERE clause leaves the
        // eight-parameter order intact.
        sql.append(" AND REL.FISPRIMARY = '1'");
        Object[] params = paramList.toArray();
        // Only the first row is kept. When the person has no matching active primary relation, the
        // caller gets an empty map, not null.
        Map<String, Object> resultMap = getQueryResultMap(sql, PERSONBASIC_FIELDS, params);
        return resultMap;
    }

    /**
     * The id binds to REL.FID, the primary key of the position-org relation row. One relation is
     * fixed by its id, so no primary or status filter is added.
     */
    @Override
    public Map<String, Object> queryPersonBasicInfo(Long empposId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonBasicSql();
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        // This is the eighth parameter and matches the single WHERE placeholder REL.FID = ?.
        paramList.add(empposId);
        Object[] params = paramList.toArray();
        Map<String, Object> resultMap = getQueryResultMap(sql, PERSONBASIC_FIELDS, params);

        return resultMap;
    }

    /**
     * Reuses the relation-id SQL, cuts off its WHERE clause and rebuilds the filter over a list of
     * person ids. The result is keyed by person id.
     */
    @Override
    public Map<Long, Map<String, Object>> queryPersonBasicInfo(List<Long> personIds) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonBasicSql();
        List<Object> paramList = new ArrayList<>(32);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        // The builder writes WHERE in upper case only in its last line, so this removes the
        // REL.FID placeholder and everything after it. No id from the single-row form remains to
        // be bound.
        sql.delete(sql.indexOf("WHERE"), sql.length());
        sql.append("where P.FID in (");
        // One placeholder is added per id, after the seven locales. For ids 5 and 9 the text
        // becomes "where P.FID in (?,?," and the parameters become seven locales, 5, 9.
        for(Long personId : personIds) {
            sql.append("?,");
            paramList.add(personId);
        }
        // Removes the trailing comma left by the loop, so "(?,?," becomes "(?,?" before the
        // closing bracket is added.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");
        // Without the primary flag, a person with several relations would give several rows, and
        // only one of them could survive in the id-keyed map.
        sql.append(" AND REL.FISPRIMARY = '1'");
        Object[] params = paramList.toArray();
        // The lambda runs on the open ResultSet inside HRDBUtil.query. The map it returns becomes
        // the query result.
        Map<Long, Map<String, Object>> resultMap = (Map<Long, Map<String, Object>>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, resultSet -> {
            Map<Long, Map<String, Object>> result;
            result = new HashMap<>(32);
            List<Map<String, Object>> resultList = putValueToMap(resultSet, PERSONBASIC_FIELDS);
            int size = resultList.size();
            // No rows gives a new empty map, so callers can look up ids without a null check.
            if(size == 0) {
                return new HashMap<>();
            } else {
                for(Map<String, Object> infoMap : resultList) {
                    // The key is parsed from the string form, so it works whether the driver
                    // returned PERSONID as Long or BigDecimal. If a person still yields several
                    // rows, put keeps the last one read.
                    Object personId = infoMap.get("PERSONID");
                    result.put(Long.parseLong(personId.toString()), infoMap);
                }
            }
            return result;
        });

        return resultMap;
    }

    /**
     * The first argument binds to REL.FID, the same placeholder as the single-id overload. The
     * result is empty unless that relation row also carries the given admin org.
     */
    @Override
    public Map<String, Object> queryPersonBasicInfo(Long personId, Long adminOrgId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonBasicSql();
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        // Appended after WHERE REL.FID = ?, so the admin-org id must be added as the ninth
        // parameter, right after the id.
        sql.append(" AND REL.FADMINORGID = ?");
        paramList.add(adminOrgId);
        Object[] params = paramList.toArray();
        Map<String, Object> resultMap = getQueryResultMap(sql, PERSONBASIC_FIELDS, params);
        return resultMap;
    }

    /**
     * Walks from the person through T_HERS_EMPSUPREL to each superior and joins that superior's
     * relation, job and org names. One row comes out per superior and relation pair, and the list
     * is empty when nothing matches.
     */
    @Override
    public List<Map<String, Object>> querySuperiorLeadersInfo(Long personId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getSuperiorLeadersSql();
        List<Object> paramList = new ArrayList<>();
        // Three locale values fill the superior-name, job-name and org-name placeholders in that
        // order. The person id comes last for WHERE P.FID = ?.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, SUPLEADERS_FIELDS, params);
        return resultList;
    }

    /**
     * Finds the leader of the admin org on the given relation through the haos service instead of
     * SQL. The returned list always has exactly one map. That map stays empty when the relation
     * has no admin org or the leader has no property record. SUPJOBNAME is never set.
     */
    public List<Map<String, Object>> querySuperiorLeadersInfoByEmppoId(Long emppoId){
        Map<String, Object> personMap = new HashMap<>();
        List<Map<String, Object>> resultList = new ArrayList<>();
        // Loads the relation by primary key with only the adminorg field, which is enough to read
        // both the org object and adminorg.id.
        DynamicObject empPoDy = getAdminOrgByPersonId(emppoId);
        DynamicObject adminOrgDy = empPoDy.getDynamicObject("adminorg");
        if (!ObjectUtils.isEmpty(adminOrgDy)) {
            //获取部门id
            Long adminOrgId = empPoDy.getLong("adminorg.id");
            // The org id is passed to the service in string form. The result is cast straight to
            // Long, so the service must return a Long or null.
            Long leaderPerId = (Long) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService", "getAdminOrgLeaderInfo",new Object[]{String.valueOf(adminOrgId)});
            DynamicObject personDy = getPersonMsgByPersonId(leaderPerId);
            // A leader without a hers_pernontsprop record leaves the map empty, but it is still
            // added to the list below.
            if (personDy != null) {
                personMap.put("SUPID", leaderPerId);
                personMap.put("SUPNAME", personDy.getString("person.name"));
                personMap.put("SUPHEADIMAGE", personDy.getString("headsculpture"));
                personMap.put("SUPADMINORGNAME", adminOrgDy.getString("name"));
            }
        }
        // This runs whatever branch was taken, which is why the list is never empty.
        resultList.add(personMap);
        return resultList;
    }

    private DynamicObject getAdminOrgByPersonId(Long emppoId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empposorgrel");
        // queryOne here looks the row up by its primary key and selects only the adminorg
        // property.
        return helper.queryOne("adminorg", emppoId);
    }
    private DynamicObject getPersonMsgByPersonId(Long personId){
        // Queries the non-time-sliced person properties by the person field rather than by primary
        // key.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_pernontsprop");
        QFilter qFilter = new QFilter("person","=",personId);
        // Selecting person along with headsculpture lets the caller read person.name from the same
        // object.
        return helper.queryOne("headsculpture,person",qFilter);
    }

    @Override
    public List<Map<String, Object>> queryPersonInChargeInfo(Long personId) {
        return new ArrayList<>();
    }

    /**
     * The value goes to queryPersonBasicInfo(Long), which matches it against REL.FID. The superior
     * query then uses the PERSONID read back from that row, not the argument.
     */
    @Override
    public Map<String, Object> queryPersonalFileTopInfo(Long personId) {
        Map<String, Object> personBasicInfo = queryPersonBasicInfo(personId);
        List<Map<String, Object>> superiorLeadersInfo = querySuperiorLeadersInfo((Long) personBasicInfo.get("PERSONID"));
        // The basic info is copied into a new map before the superior fields are added, so the map
        // from getQueryResultMap is not modified.
        Map<String, Object> personalFileMap = new HashMap<>(personBasicInfo);
        // Only the first superior row is merged. Further rows from querySuperiorLeadersInfo are
        // dropped.
        if(superiorLeadersInfo.size() > 0) {
            personalFileMap.putAll(superiorLeadersInfo.get(0));
        }
        return personalFileMap;
    }

    /**
     * The same argument is used for both queries, so both the basic row and the superiors are
     * found by person id.
     */
    @Override
    public Map<String, Object> queryPersonalFileTopInfoByPersonID(Long personId) {
        Map<String, Object> personBasicInfo = queryPersonBasicInfoByPersonID(personId);
        List<Map<String, Object>> superiorLeadersInfo = querySuperiorLeadersInfo(personId);
        Map<String, Object> personalFileMap = new HashMap<>(personBasicInfo);
        if(superiorLeadersInfo.size() > 0) {
            personalFileMap.putAll(superiorLeadersInfo.get(0));
        }
        return personalFileMap;
    }

    /**
     * Rebuilds the top info as of a quit date, choosing relations by date range instead of
     * business status. The superior part is looked up with no date condition.
     */
    @Override
    public Map<String, Object> queryQuitPersonalFileTopInfo(Long personId, Date quitDate) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getQuitPersonBasicSql(quitDate);
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        // The person id binds to P.FID. The four copies of quitDate that follow fill the range
        // tests on REL and ENTREL in the order they appear.
        paramList.add(personId);
        paramList.add(quitDate);
        paramList.add(quitDate);
        paramList.add(quitDate);
        paramList.add(quitDate);
        // Appended after the last date placeholder, so it adds no parameter.
        sql.append(" AND REL.FISPRIMARY = '1'");
        Object[] params = paramList.toArray();
        Map<String, Object> personBasicInfo = getQueryResultMap(sql, PERSONBASIC_FIELDS, params);
        // Superiors come from the same SQL as the active-person views, since that query has no
        // date parameter.
        List<Map<String, Object>> superiorLeadersInfo = querySuperiorLeadersInfo(personId);

        Map<String, Object> personalFileMap = new HashMap<>(personBasicInfo);
        if(superiorLeadersInfo.size() > 0) {
            personalFileMap.putAll(superiorLeadersInfo.get(0));
        }

        return personalFileMap;
    }

    /**
     * Has its own SQL and row reader, and uses different keys than the basic info: LABORNAME,
     * VARIANAME and WORKPLACE.
     */
    @Override
    public Map<String, Object> queryPersonTagInfo(Long personId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getPersonTagSql();
        List<Object> paramList = new ArrayList<>();
        // Three locales fill the constellation, labor-type and variation-type name placeholders in
        // that order. The person id fills P.FID.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        Object[] params = paramList.toArray();
        Map<String, Object> resultMap = (Map<String, Object>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, resultSet -> {
            Map<String, Object> map = new HashMap<>();
            // Only the first row is read. With no row the map is empty, with no keys at all.
            if(resultSet.next()) {
                map.put("CONSTELNAME", resultSet.getString("CONSTELNAME"));
                map.put("SERVICELENGTH", resultSet.getBigDecimal("SERVICELENGTH"));
                map.put("LABORNAME", resultSet.getString("LABORNAME"));
                map.put("VARIANAME", resultSet.getString("VARIANAME"));
                // getLong returns 0 for SQL NULL, so WORKPLACE is 0 instead of null when there is
                // no workplace. SERVICELENGTH, read with getBigDecimal, stays null in that case.
                map.put("WORKPLACE",resultSet.getLong("WORKPLACE"));
            }
            return map;
        });
        return resultMap;
    }

    /**
     * Returns one row of marriage, age, contact, highest-degree education and service-length data
     * for the person's primary relation.
     */
    @Override
    public Map<String, Object> queryWorkContactEduInfo(Long personId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getWorkContactEduSql();
        List<Object> paramList = new ArrayList<>();
        // The locales fill the marriage-status, education-text and diploma name placeholders in
        // that order. The person id is fourth.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        Object[] params = paramList.toArray();
        Map<String, Object> resultMap = getQueryResultMap(sql, WORKCONTACTEDU_FIELDS, params);
        return resultMap;
    }

    /**
     * Lists primary active employees, within the org permission fragment, whose birthday falls in
     * the next 30 days by day-of-year.
     */
    @Override
    public List<Map<String, Object>> queryBirthdayRemindInfo() {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getBirthdayRemindSql();
        LocalDate startLocalDate = LocalDate.now();
        LocalDate endLocalDate = startLocalDate.plusDays(30);
        // If the day-of-year falls from start to end, the 30-day window crosses New Year. For
        // example, day 350 of a 365-day year gives an end of day 15, so the test must be ">= 350
        // or <= 15". A window from day 60 to day 90 uses "and".
        if(startLocalDate.getDayOfYear() > endLocalDate.getDayOfYear()) {
            sql.append(" and (dayofyear(PROP.FBIRTHDAY) >= ? or dayofyear(PROP.FBIRTHDAY) <= ?) ");
        } else {
            sql.append(" and (dayofyear(PROP.FBIRTHDAY) >= ? and dayofyear(PROP.FBIRTHDAY) <= ?) ");
        }
        List<Object> paramList = new ArrayList<>();
        // The locale comes first because the labor-type placeholder sits in the builder's joins,
        // ahead of the two day-of-year placeholders appended here.
        paramList.add(localeId);
        paramList.add(startLocalDate.getDayOfYear());
        paramList.add(endLocalDate.getDayOfYear());
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, BIRTHDAYREMIND_FIELDS, params);
        return resultList;
    }

    /**
     * Uses the same 30-day day-of-year window as the birthday reminder, applied to the entry start
     * date. The builder also limits rows to anniversaries 1 to 10 years old.
     */
    @Override
    public List<Map<String, Object>> queryEntryAnnRemindInfo() {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getEntryAnnRemindSql();
        LocalDate startLocalDate = LocalDate.now();
        LocalDate endLocalDate = startLocalDate.plusDays(30);
        // Year-end wrap works as in the birthday window: a start of day 350 and an end of day 15
        // need an "or" test.
        if(startLocalDate.getDayOfYear() > endLocalDate.getDayOfYear()) {
            sql.append(" and (dayofyear(ENTREL.FSTARTDATE) >= ? or dayofyear(ENTREL.FSTARTDATE) <= ?) ");
        } else {
            sql.append(" and (dayofyear(ENTREL.FSTARTDATE) >= ? and dayofyear(ENTREL.FSTARTDATE) <= ?) ");
        }
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(startLocalDate.getDayOfYear());
        paramList.add(endLocalDate.getDayOfYear());
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, ENTRYANNREMIND_FIELDS, params);
        return resultList;
    }

    /**
     * Lists primary active employees whose entry started within the last week, newest first.
     */
    @Override
    public List<Map<String, Object>> queryRecentlyHiredInfo() {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getRecentlyHiredSql();
        // Seven days before today at midnight in the JVM default zone. If today is day 100 of the
        // year, the cutoff is the start of day 93.
        LocalDate maxLocalDate = LocalDate.now().minusWeeks(1);
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = maxLocalDate.atStartOfDay().atZone(zone).toInstant();
        // The date condition must come before ORDER BY. The builder has already appended both
        // permission fragments, so the order is WHERE conditions, then date, then sort.
        sql.append(" AND ENTREL.FSTARTDATE >= ?");
        sql.append(" ORDER BY ENTREL.fstartdate DESC");
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        // Converted to java.sql.Date so the driver binds it as a SQL date.
        paramList.add(new java.sql.Date(Date.from(instant).getTime()));
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, RECENTLYHIRED_FIELDS, params);
        return resultList;
    }

    /**
     * Same as the no-argument version, but the window is a day count given as text. "7" gives the
     * same cutoff, and text that is not a number throws NumberFormatException from Long.parseLong.
     */
    @Override
    public List<Map<String, Object>> queryRecentlyHiredInfo(String day) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getRecentlyHiredSql();
        // A negative count moves the cutoff into the future, because minusDays of a negative value
        // adds days.
        LocalDate maxLocalDate = LocalDate.now().minusDays(Long.parseLong(day));
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = maxLocalDate.atStartOfDay().atZone(zone).toInstant();
        sql.append(" AND ENTREL.FSTARTDATE >= ?");
        sql.append(" ORDER BY ENTREL.fstartdate DESC");
        List<Object> paramList = new ArrayList<>();
        paramList.add(localeId);
        paramList.add(new java.sql.Date(Date.from(instant).getTime()));
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, RECENTLYHIRED_FIELDS, params);
        return resultList;
    }

    /**
     * Returns the admin org and each descendant org with their job-standard class names and counts
     * for one year and month, sorted by count from high to low.
     */
    @Override
    public List<Map<String, Object>> queryAdminorgSubJobCountInfo(Long adminorgId, Integer year, Integer month) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getAdminorgSubJobCountSql();
        List<Object> paramList = new ArrayList<>();
        // The two locales fill the job-standard and org name placeholders in the joins. Year,
        // month and org id then fill the WHERE in that order.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(year);
        paramList.add(month);
        paramList.add(adminorgId);
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, ADMINORGSUBJOBCOUNT_FIELDS, params);
        return resultList;
    }

    /**
     * Unlike getPersonBasicSql, it filters on P.FID and requires business status 1 on both the
     * position and entry relations.
     */
    private StringBuffer getPersonBasicSqlByPersonID() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" DISTINCT P.FID PERSONID, PL.FNAME PERSONNAME, PROP.FGENDER PERSONGENDER, P.FNUMBER PERSONNUM,");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE,JOBL.FNAME JOBNAME, JOB.FID JOBID,");
        sql.append(" ORGL.FNAME ADMINORGNAME, ORG.FID ADMINORGID, POSITION_L.FNAME POSITIONNAME,PERSONPOSITION.FID POSITIONID,");
        sql.append(" REL.FWORKPLACEID PERSONWORKPLACE, LABL.FNAME LABORTYPENAME,");
        sql.append(" CSLL.FNAME CONSTELNAME, PROP.FENTSERVICELEN SERVICELENGTH,");
        sql.append(" CONTACT.FPHONE PERSONPHONE, COML.FNAME COMPANYNAME, COM.FID COMPANYID,");
        sql.append(" REL.FPOSTYPEID POSTYPEID,JOBREL.FJOBLEVELID JOBLEVELID");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        // The first of seven FLOCALEID placeholders, which callers fill in order from the joins
        // downwards.
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ORG ON ORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ORGL ON ORGL.FID = ORG.FID AND ORGL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG COM ON COM.FID = REL.FCOMPANYID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L COML ON COML.FID = COM.FID AND COML.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_POSITION PERSONPOSITION ON PERSONPOSITION.FID = REL.FPOSITIONID");
        sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = PERSONPOSITION.FID AND POSITION_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LAB ON ENTREL.FLABORRELTYPEID = LAB.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABL ON LAB.FID = LABL.FID AND LABL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION CSL ON CSL.FID = PROP.FCONSTELLATIONID");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION_L CSLL ON CSL.FID = CSLL.FID AND CSLL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERCONTACT CONTACT ON CONTACT.FPERSONID = P.FID");
        // Job level is reached through the employee id on the position relation, not through the
        // person.
        sql.append(" LEFT JOIN T_HRPI_EMPJOBREL JOBREL ON JOBREL.FEMPLOYEEID = REL.FEMPLOYEEID");
        // Because these tests read REL and ENTREL columns, persons with no matching relation rows
        // are dropped even though those tables are left-joined.
        sql.append(" WHERE P.FID = ? AND REL.FBUSINESSSTATUS = '1' AND ENTREL.FBUSINESSSTATUS = '1'");
        return sql;
    }


    /**
     * 获取人员工作跟踪表基础查询SQL
     */
    private StringBuffer getPersonBasicSql() {
        // Uses the same SELECT and joins as getPersonBasicSqlByPersonID. Only the WHERE differs,
        // and it has no status tests.
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" DISTINCT P.FID PERSONID, PL.FNAME PERSONNAME, PROP.FGENDER PERSONGENDER, P.FNUMBER PERSONNUM,");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE,JOBL.FNAME JOBNAME, JOB.FID JOBID,");
        sql.append(" ORGL.FNAME ADMINORGNAME, ORG.FID ADMINORGID, POSITION_L.FNAME POSITIONNAME,PERSONPOSITION.FID POSITIONID,");
        sql.append(" REL.FWORKPLACEID PERSONWORKPLACE, LABL.FNAME LABORTYPENAME,");
        sql.append(" CSLL.FNAME CONSTELNAME, PROP.FENTSERVICELEN SERVICELENGTH,");
        sql.append(" CONTACT.FPHONE PERSONPHONE, COML.FNAME COMPANYNAME, COM.FID COMPANYID,");
        sql.append(" REL.FPOSTYPEID POSTYPEID,JOBREL.FJOBLEVELID JOBLEVELID");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ORG ON ORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ORGL ON ORGL.FID = ORG.FID AND ORGL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG COM ON COM.FID = REL.FCOMPANYID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L COML ON COML.FID = COM.FID AND COML.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_POSITION PERSONPOSITION ON PERSONPOSITION.FID = REL.FPOSITIONID");
        sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = PERSONPOSITION.FID AND POSITION_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LAB ON ENTREL.FLABORRELTYPEID = LAB.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABL ON LAB.FID = LABL.FID AND LABL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION CSL ON CSL.FID = PROP.FCONSTELLATIONID");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION_L CSLL ON CSL.FID = CSLL.FID AND CSLL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERCONTACT CONTACT ON CONTACT.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPJOBREL JOBREL ON JOBREL.FEMPLOYEEID = REL.FEMPLOYEEID");
        // queryPersonBasicInfo(List) finds this clause with indexOf("WHERE") and replaces it. The
        // word must stay in upper case here and must not appear anywhere else in this SQL.
        sql.append(" WHERE REL.FID = ? ");
        return sql;
    }

    /**
     * The WHERE clause expects one person id followed by four date parameters.
     */
    private StringBuffer getQuitPersonBasicSql(Date quitDate) {
        // Uses the same SELECT and joins as the other basic builders. Only the WHERE clause
        // chooses relations by date.
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" DISTINCT P.FID PERSONID, PL.FNAME PERSONNAME, PROP.FGENDER PERSONGENDER, P.FNUMBER PERSONNUM,");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE,JOBL.FNAME JOBNAME, JOB.FID JOBID,");
        sql.append(" ORGL.FNAME ADMINORGNAME, ORG.FID ADMINORGID, POSITION_L.FNAME POSITIONNAME,PERSONPOSITION.FID POSITIONID,");
        sql.append(" REL.FWORKPLACEID PERSONWORKPLACE, LABL.FNAME LABORTYPENAME,");
        sql.append(" CSLL.FNAME CONSTELNAME, PROP.FENTSERVICELEN SERVICELENGTH,");
        sql.append(" CONTACT.FPHONE PERSONPHONE, COML.FNAME COMPANYNAME, COM.FID COMPANYID,");
        sql.append(" REL.FPOSTYPEID POSTYPEID,JOBREL.FJOBLEVELID JOBLEVELID");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ORG ON ORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ORGL ON ORGL.FID = ORG.FID AND ORGL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG COM ON COM.FID = REL.FCOMPANYID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L COML ON COML.FID = COM.FID AND COML.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_POSITION PERSONPOSITION ON PERSONPOSITION.FID = REL.FPOSITIONID");
        sql.append(" LEFT JOIN T_HAOS_POSITION_L POSITION_L ON POSITION_L.FID = PERSONPOSITION.FID AND POSITION_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LAB ON ENTREL.FLABORRELTYPEID = LAB.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABL ON LAB.FID = LABL.FID AND LABL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION CSL ON CSL.FID = PROP.FCONSTELLATIONID");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION_L CSLL ON CSL.FID = CSLL.FID AND CSLL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERCONTACT CONTACT ON CONTACT.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPJOBREL JOBREL ON JOBREL.FEMPLOYEEID = REL.FEMPLOYEEID");
        // The bounds are inclusive on both sides. For example, with a relation starting on day 1
        // and a system end on day 100, a quit date on day 100 still matches. There is no
        // FBUSINESSSTATUS test here.
        sql.append(" WHERE P.FID = ? AND REL.FSYSENDDATE >= ? AND REL.FSTARTDATE <= ? AND ENTREL.FSYSENDDATE >= ? AND ENTREL.FSTARTDATE <= ?");
        return sql;
    }

    /**
     * Builds the superior query shared by all the top-info methods. It has three locale
     * placeholders followed by the person id.
     */
    private StringBuffer getSuperiorLeadersSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" SUP_PERSON_L.FNAME SUPNAME,SUP_PERSON.FID SUPID, PROP.FHEADSCULPTURE SUPHEADIMAGE,");
        sql.append(" JOBL.FNAME SUPJOBNAME, ORGL.FNAME SUPADMINORGNAME");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        // The superior relation rows hold the person as FPERSONID and the superior as FSUPERIORID.
        sql.append(" LEFT JOIN T_HERS_EMPSUPREL SUP ON SUP.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON SUP_PERSON ON SUP_PERSON.FID = SUP.FSUPERIORID");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L SUP_PERSON_L ON SUP_PERSON_L.FID = SUP_PERSON.FID AND SUP_PERSON_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = SUP_PERSON.FID");
        // REL is joined on the superior, not the person, so job and org names describe the
        // superior's position.
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = SUP_PERSON.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ORG ON ORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ORGL ON ORGL.FID = ORG.FID AND ORGL.FLOCALEID = ?");
        sql.append(" WHERE P.FID = ?");
        return sql;
    }

    /**
     * Here REL is the entry relation and GER is the position relation, unlike the alias use in the
     * basic builders.
     */
    private StringBuffer getPersonTagSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" CSLL.FNAME CONSTELNAME, LABL.FNAME LABORNAME,PROP.FENTSERVICELEN SERVICELENGTH,");
        sql.append(" VTTL.FNAME VARIANAME, GER.FWORKPLACEID WORKPLACE");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION CSL ON CSL.FID = PROP.FCONSTELLATIONID");
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION_L CSLL ON CSL.FID = CSLL.FID AND CSLL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL REL ON REL.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LAB ON REL.FLABORRELTYPEID = LAB.FID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABL ON LAB.FID = LABL.FID AND LABL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL GER ON GER.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_VARIATIONTYPE VTT ON GER.FVARIATIONTYPEID = VTT.FID");
        sql.append(" LEFT JOIN T_HBSS_VARIATIONTYPE_L VTTL ON VTT.FID = VTTL.FID AND VTTL.FLOCALEID = ?");
        sql.append(" WHERE P.FID = ?");
        // The primary-flag test on GER drops persons with no primary position relation, even
        // though GER is left-joined.
        sql.append(" AND GER.FISPRIMARY = '1'");
        return sql;
    }

    /**
     * Joins two property tables: PROP for marriage status and NPROP for age.
     */
    private StringBuffer getWorkContactEduSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" MAL.FNAME MARRIAGESTATUS,NPROP.FAGE PERSONAGE,CONT.FPHONE PHONE,");
        sql.append(" CONT.FBUSEMAIL BUSEMAIL,PEXP.FADMISSIONDATE ADMISSIONDATE,PEXP.FGRADUTIONDATE GRADUTIONDATE,");
        sql.append(" PEXPL.FGRADUATESCHOOL GRADUATESCHOOL,PEXPL.FMAJOR MAJOR,DIPL.FNAME DIPLOMA,");
        sql.append(" GER.FSERVICELENGTH SERVICEYEAELENGTH");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERTSPROP PROP ON PROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS MA ON PROP.FMARRIAGESTATUSID = MA.FID");
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS_L MAL ON MAL.FID = MA.FID AND MAL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP NPROP ON NPROP.FID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_PERCONTACT CONT ON CONT.FPERSONID = P.FID");
        // Only the education record flagged as highest degree is joined. The degree flag sits in
        // the ON clause, so a person without one still returns a row with empty education columns.
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP PEXP ON PEXP.FPERSONID = P.FID AND PEXP.FISHIGHESTDEGREE = '1'");
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP_L PEXPL ON PEXPL.FID = PEXP.FID AND PEXPL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA DIP ON DIP.FID = PEXP.FEDUCATIONID");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA_L DIPL ON DIPL.FID = DIP.FID AND DIPL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL GER ON GER.FPERSONID = P.FID");
        sql.append(" WHERE P.FID = ?");
        // Without a primary position relation the person yields no row, and getQueryResultMap
        // returns an empty map.
        sql.append(" AND GER.FISPRIMARY = '1'");
        return sql;
    }

    /**
     * 获取当前用户可访问的所有管理组织的权限SQL
     */
    public static StringBuffer getAdminOrgSQL(String sqlFiled) {
        // Builds a condition limiting a column to the admin orgs in the current user's permission
        // files. The ids go into the text as numeric literals instead of placeholders, so callers'
        // parameter lists do not change. With ids 10 and 20 and field X, the result is " AND X IN
        // (10,20)".
        StringBuffer sql = new StringBuffer();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The service result is cast to List<Long>, and its size is read right away.
        List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "getOrgListFromPermFiles", new Object[]{userId});
        int size = orgIds.size();
        // With no permitted orgs, a condition that matches no rows is returned.
        if(size == 0) {
            sql.append(" AND 1 = 0");
            return sql;
        }
        // The field name is placed into the SQL exactly as the caller passes it.
        sql.append(" AND ").append(sqlFiled).append(" IN (");
        sql.append(orgIds.get(0));
        for(int i = 1; i < size; i++) {
            sql.append(",").append(orgIds.get(i));
        }
        sql.append(")");
        return sql;
    }

    /**
     * Starts from the position relation, so a person appears once per matching primary relation.
     * The builder binds one locale placeholder.
     */
    private StringBuffer getBirthdayRemindSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE, PERSON.FNUMBER PERSONNUM,");
        sql.append(" ENTREL.FSTARTDATE ENTRELSTARTDATE, PROP.FBIRTHDAY PERSONBIRTHDAY,");
        sql.append(" LABORTYPE_L.FNAME LABORTYPENAME, REL.FID POSORGRELID");
        sql.append(" FROM");
        sql.append(" T_HRPI_EMPPOSORGREL REL");
        // The employee file row is joined only so the org permission fragment can filter on its
        // org.
        sql.append(" LEFT JOIN T_HERS_ERMANFILE ERMANFILE ON ERMANFILE.FEMPPOSRELID = REL.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON PERSON ON REL.FPERSONID = PERSON.FID");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = PERSON.FID");
        // The status test sits in the ON clause, so a person without an active entry relation is
        // kept, with null start date and labor type.
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = PERSON.FID AND ENTREL.FBUSINESSSTATUS = '1'");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LABORTYPE ON LABORTYPE.FID = ENTREL.FLABORRELTYPEID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABORTYPE_L ON LABORTYPE_L.FID = LABORTYPE.FID AND LABORTYPE_L.FLOCALEID = ?");
        sql.append(" WHERE REL.FISPRIMARY = '1' AND REL.FBUSINESSSTATUS = '1' AND REL.FISINSYSTEM = '1'");
        // The caller appends the day-of-year window after this fragment and binds only the locale
        // and two day numbers, so any text appended here has to be placeholder-free.
        sql.append(PersonWorkTableService.getOrgSQL("ERMANFILE.FORGID"));
        return sql;
    }

    private StringBuffer getEntryAnnRemindSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" PROP.FHEADSCULPTURE PERSONHEADIMAGE, PERSON.FNUMBER PERSONNUM,");
        sql.append(" ENTREL.FSTARTDATE ENTRELSTARTDATE,");
        sql.append(" LABORTYPE_L.FNAME LABORTYPENAME, REL.FID POSORGRELID");
        sql.append(" FROM");
        sql.append(" T_HRPI_EMPPOSORGREL REL ");
        sql.append(" LEFT JOIN T_HERS_ERMANFILE ERMANFILE ON ERMANFILE.FEMPPOSRELID = REL.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON PERSON ON REL.FPERSONID = PERSON.FID");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = PERSON.FID");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = PERSON.FID AND ENTREL.FBUSINESSSTATUS = '1'");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LABORTYPE ON LABORTYPE.FID = ENTREL.FLABORRELTYPEID");
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABORTYPE_L ON LABORTYPE_L.FID = LABORTYPE.FID AND LABORTYPE_L.FLOCALEID = ?");
        sql.append(" WHERE REL.FISPRIMARY = '1' AND REL.FBUSINESSSTATUS = '1' AND REL.FISINSYSTEM = '1'");
        // Keeps entries whose start year is 1 to 10 years before the current year. An entry from
        // this year gives 0 and is excluded, and one from eleven years ago is excluded as well.
        sql.append(" AND (year(now()) - year(ENTREL.FSTARTDATE)) in(1,2,3,4,5,6,7,8,9,10)");
        sql.append(PersonWorkTableService.getOrgSQL("ERMANFILE.FORGID"));
        return sql;
    }

    /**
     * Names the new hires in the request language. The date window and the sort are appended by
     * the callers.
     */
    private StringBuffer getRecentlyHiredSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" PERSON_L.FNAME PERSONNAME, PROP.FHEADSCULPTURE PERSONHEADIMAGE, PERSON.FID PERSONID");
        sql.append(" FROM");
        sql.append(" T_HRPI_EMPPOSORGREL REL");
        sql.append(" LEFT JOIN T_HERS_ERMANFILE ERMANFILE ON ERMANFILE.FEMPPOSRELID = REL.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON PERSON ON PERSON.FID = REL.FPERSONID");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PERSON_L ON PERSON_L.FID = PERSON.FID AND PERSON_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = PERSON.FID");
        // Matching on the employee id as well ties the entry relation to the same employee as the
        // position relation.
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL ENTREL ON ENTREL.FPERSONID = PERSON.FID AND ENTREL.FBUSINESSSTATUS = '1' AND ENTREL.FEMPLOYEEID = REL.FEMPLOYEEID");
        sql.append(" WHERE REL.FISPRIMARY = '1' AND REL.FBUSINESSSTATUS = '1' AND REL.FISINSYSTEM = '1'");
        sql.append(PersonWorkTableService.getOrgSQL("ERMANFILE.FORGID"));
        // Two permission filters apply: the file's org through getOrgSQL and its affiliated admin
        // org through getAdminOrgSQL. Both have to pass.
        sql.append(getAdminOrgSQL("ERMANFILE.FAFFILIATEADMINORGID"));
        return sql;
    }

    /**
     * Self-joins the monthly count table so that one parent row fans out to itself and every row
     * beneath it in the long-number hierarchy.
     */
    private StringBuffer getAdminorgSubJobCountSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" adminorg_l.FNAME ADMINORGNAME,jobstandar_l.FNAME JOBSTANDARNAME,childorg.forgsubcount ORGSUBCOUNT");
        sql.append(" FROM");
        sql.append(" t_hers_orgjobcount parentorg");
        sql.append(" LEFT JOIN t_hers_orgjobcount AS childorg ON (");
        // The child's long number must start with the parent's long number plus '!'. For parent
        // "A!B", the row "A!B!C" matches but "A!BC" does not, because the separator stops a
        // sibling with a longer code from matching.
        sql.append(" CHARINDEX(CONCAT(parentorg.flongnumber, '!'),");
        sql.append(" childorg.flongnumber) = 1");
        // The equality branch also keeps the parent's own row in the result.
        sql.append(" OR parentorg.flongnumber = childorg.flongnumber)");
        sql.append(" LEFT JOIN t_hjms_jobstandardcls_l jobstandar_l ON jobstandar_l.FID = childorg.fjobstandardcls AND jobstandar_l.FLOCALEID = ?");
        sql.append(" LEFT JOIN t_haos_adminorg_l adminorg_l ON adminorg_l.FID = childorg.fadminorg AND adminorg_l.FLOCALEID = ?");
        sql.append(" WHERE");
        sql.append(" parentorg.fyear = ? AND parentorg.fmonth = ? AND parentorg.fadminorg = ?");
        // Rows with a null count come wherever the database sorts nulls in descending order.
        sql.append(" ORDER BY childorg.forgsubcount DESC");
        return sql;
    }

    /**
     * Returns the first row's map, or a new empty map when the query returns no rows. Callers
     * therefore never get null.
     */
    private Map<String, Object> getQueryResultMap(StringBuffer sql, String[] fields, Object[] params) {
        return ((Map<String, Object>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, resultSet -> {
            List<Map<String, Object>> resultList = putValueToMap(resultSet, fields);
            if(resultList.size() == 0) {
                return new HashMap<>();
            } else {
                return resultList.get(0);
            }
        }));
    }

    /**
     * Returns every row in result-set order. When no row matches the list is empty, never null.
     */
    private List<Map<String, Object>> getQueryResultList(StringBuffer sql, String[] fields, Object[] params) {
        return ((List<Map<String, Object>>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params, resultSet -> {
            return putValueToMap(resultSet, fields);
        }));
    }

    /**
     * Turns each row into a map holding every label in fields. The value is read by label, and its
     * Java type is chosen from the column type at the label's index.
     */
    private List<Map<String, Object>> putValueToMap(ResultSet rs, String[] fields) throws SQLException {
        List<Map<String, Object>> resultList = new ArrayList<>(32);
        while(rs.next()) {
            Map<String, Object> resultMap = new HashMap<>(32);
            int len = fields.length;
            for(int i = 0; i < len; i++) {
                Object object = rs.getObject(fields[i]);
                // An explicit null entry keeps the key present, so containsKey is true for every
                // field even when the column is empty.
                if(object == null) {
                    resultMap.put(fields[i], null);
                } else {
                    ResultSetMetaData metaData = rs.getMetaData();
                    // The type is read by position i + 1 while the value is read by label. This is
                    // why each field array must follow its SELECT column order.
                    String columnType = metaData.getColumnTypeName(i + 1);
                    // Upper-casing lets a type name reported in lower or mixed case still match
                    // these cases.
                    switch(columnType.toUpperCase()) {
                        case "CHAR":
                        case "VARCHAR":
                        case "VARCHAR2":
                        case "NVARCHAR":
                        case "NVARCHAR2":
                            resultMap.put(fields[i], rs.getString(fields[i]));
                            break;
                        case "INTEGER":
                            resultMap.put(fields[i], rs.getInt(fields[i]));
                            break;
                        case "BIGINT":
                            resultMap.put(fields[i], rs.getLong(fields[i]));
                            break;
                        // For NUMBER columns the driver's own object decides the type. BigDecimal
                        // is kept as is, and anything else is read as a long.
                        case "NUMBER":
                            if(rs.getObject(fields[i]) instanceof BigDecimal) {
                                resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            } else {
                                resultMap.put(fields[i], rs.getLong(fields[i]));
                            }
                            break;
                        // getDate returns java.sql.Date for both DATE and DATETIME columns.
                        case "DATE":
                        case "DATETIME":
                            resultMap.put(fields[i], rs.getDate(fields[i]));
                            break;
                        case "DECIMAL":
                            resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            break;
                        // Any type not listed, including other numeric types, keeps whatever
                        // object the driver returns.
                        default:
                            resultMap.put(fields[i], rs.getObject(fields[i]));
                            break;
                    }
                }
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * Counts records in the file-to-perfect list that have the total flag set and that the current
     * user may see through both HR org permissions and admin-org permission files.
     */
    @Override
    public int queryNeedImproveCount() {
        int count = 0;
        HRBaseServiceHelper fileToPerfectedHelper = new HRBaseServiceHelper(PAGE_HERS_FILETOPERFECTEDLIST);
        // The value is the char '1', not the string "1".
        QFilter istotalFilter = new QFilter("hers_comresult.istotal", "=", '1');
        // Rows with org 0 are excluded before the permission lists are applied.
        QFilter permFilter = new QFilter("org", "!=", 0);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Gets the HR orgs the user is permitted for on the given permission item and the
        // file-to-perfect entity.
        List<Long> orgList = HRPermissionServiceHelper.getPermHROrgs(userId, "1830FD9OF/PY", "hers_filetoperfected");
        permFilter.and("org", "in", orgList);
        List<Long> adminOrgList = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                "getOrgListFromPermFiles", new Object[]{userId});
        // The affiliated admin org must also be among the orgs from the user's permission files,
        // the same service list that getAdminOrgSQL uses.
        permFilter.and("affiliateadminorg", "in", adminOrgList);
        // The two filters passed in the array must both hold. The result replaces the initial
        // zero.
        count = fileToPerfectedHelper.count( PAGE_HERS_FILETOPERFECTEDLIST, new QFilter[] {istotalFilter, permFilter});
        return count;
    }
}
