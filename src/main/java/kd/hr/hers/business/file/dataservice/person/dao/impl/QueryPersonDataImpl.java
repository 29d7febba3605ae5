/*
 * Loads one person's profile data for display by running locale-aware SQL joins through HRDBUtil
 * on the HERS database route. Each public query builds its SQL with positional placeholders and
 * fills a parameter list in exactly the order those placeholders appear. It then hands the result
 * set to putValueToMap with one of the field arrays, whose entries serve both as the column labels
 * read and as the keys of the returned map. queryWorkContactEduInfo also runs a second query and
 * merges its 'lastjob' entry into the first map.
 */
package kd.hr.hers.business.file.dataservice.person.dao.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.ResultSetHandler;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.person.dao.IQueryPersonData;
import kd.hr.hers.common.constans.HERSChartDataConstans;

public class QueryPersonDataImpl implements IQueryPersonData {


    /**
     * Labels read by queryPersonTagInfo, which are also the result keys. Each must match an alias
     * in that method's SELECT, since putValueToMap looks values up by label and JDBC throws an
     * SQLException for a label that is not in the result set.
     */
    private static final String[] PERSONTAG_FIELDS = new String[]{
            "CONSTELNAME",
            "ENTSERVICELEN",
            "LABORNAME",
            "BUSSSTATUS",
            "VARIANAME",
            "WORKPLACE"
    };

    /**
     * These labels are lowercase while the SQL aliases are uppercase. That works because JDBC
     * column-label lookup ignores case, but the returned map keys keep the lowercase spelling
     * given here.
     */
    private static final String[] WORKCONTACTEDU_FIELDS = new String[]{
            "marriagestatus",//婚姻状况
            "personage",//年龄
            "phone",//手机号码
            "busemail",//邮箱
            "admissiondate",//入学时间
            "gradutiondate",//毕业时间
            "graduateschool",//毕业院校
            "major",//专业
            "diploma",//学历
            "serviceyeaelength"//工龄
    };

    /**
     * The mixed casing here, such as personName next to SUPERIORHEADIMAGE, carries straight into
     * the returned map keys, so callers must use these exact spellings.
     */
    private static final String[] PERSONBASE_FIELDS = new String[]{
            "personName",//姓名
            "personGender",//性别
            "jobName",//职务
            "adminOrgName",//组织
            "superiorName",//上级
            "empNumber",//工号
            "personHeadImage",//头像
            "SUPERIORHEADIMAGE"//上级头像
    };


    /**
     * Returns name, gender, employee number, both head images, job, org and superior name for one
     * person. When personId is null or flocaleId is empty, no SQL runs and the result is an empty
     * map.
     */
    @Override
    public Map<String, Object> queryPersonBaseInfo(Long personId, String flocaleId) {
        Map<String, Object> results = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("PL.FNAME PERSONNAME,PROP.FGENDER PERSONGENDER, E.FEMPNUMBER EMPNUMBER,");//姓名|性别|工号
        sql.append("PROP.FHEADSCULPTURE PERSONHEADIMAGE,");//本人头像
        sql.append("PROP2.FHEADSCULPTURE SUPERIORHEADIMAGE,");//上级头像
        sql.append("JOBL.FNAME JOBNAME,");//职务
        sql.append("HRBUL.FNAME ADMINORGNAME,");//组织
        sql.append("P2L.FNAME SUPERIORNAME");//上级
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERSON_L PL ON PL.FID = P.FID AND PL.FLOCALEID =?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");//非时间段的熟悉信息
        sql.append(" LEFT JOIN T_HRPI_EMPLOYEE E ON E.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_DEPEMP D ON D.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON D.FJOBID = JOB.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOB.FID = JOBL.FID AND JOBL.FLOCALEID =?");
        sql.append(" LEFT JOIN T_HBSS_HRBU HRBU ON D.FADMINORGID = HRBU.FID");
        sql.append(" LEFT JOIN T_HBSS_HRBU_L HRBUL ON HRBU.FID = HRBUL.FID AND HRBUL.FLOCALEID =?");

        sql.append(" LEFT JOIN T_HERS_EMPSUPREL SUP ON SUP.FPERSONID = P.FID");//直接上级关系
        sql.append(" LEFT JOIN T_HRPI_PERSON P2 ON SUP.FSUPERIORID = P2.FID");//上级主表

        sql.append(" LEFT JOIN T_HRPI_PERSON_L P2L ON P2L.FID = P2.FID AND P2L.FLOCALEID =?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP2 ON PROP2.FID = P2.FID");//上级的非时间段信息
        sql.append(" WHERE P.FID = ?");
        // Because D is filtered in WHERE rather than in its join, a person with no D row where
        // FISPRIMARY = 1 produces no row at all, and the method then returns an empty map.
        sql.append(" AND D.FISPRIMARY = 1");


        List<Object> paramList = new ArrayList<>();
        // The binding order must follow the placeholders: the four locale values fill PL, JOBL,
        // HRBUL and P2L in that order, and personId fills the final P.FID.
        if ((personId != null) && !HRStringUtils.isEmpty(flocaleId)) {
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(personId);
            Object[] params = paramList.stream().toArray(Object[]::new);

            results = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                    new ResultSetHandler<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> handle(ResultSet rs) throws Exception {
                            // Only the first row is read, so when the joins yield several rows,
                            // for example more than one superior, the rest are ignored.
                            Map<String, Object> result = putValueToMap(rs,PERSONBASE_FIELDS);
                            return result;
                        }
                    });
        }
        return results;
    }

    /**
     * Returns constellation, service length, labor type, business status, variation type and work
     * place for one person. When personId is null or flocaleId is empty, no SQL runs and the
     * result is an empty map.
     */
    @Override
    public Map<String, Object> queryPersonTagInfo(Long personId, String flocaleId) {
        Map<String, Object> results = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CSLL.FNAME CONSTELNAME, PROP.FENTSERVICELEN ENTSERVICELEN, LABL.FNAME LABORNAME");//星座|司龄|用工性质
        sql.append(", REL.FBUSINESSSTATUS BUSSSTATUS, VTTL.FNAME VARIANAME, GERL.FWORKPLACEID WORKPLACE");//业务状态|异动类型|工作地点
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = P.FID");//非时间段熟悉
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION CSL ON CSL.FID = PROP.FCONSTELLATIONID");//星座
        sql.append(" LEFT JOIN T_HBSS_CONSTELLATION_L CSLL ON CSL.FID = CSLL.FID AND CSLL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPENTREL REL ON REL.FPERSONID = P.FID");//雇员任职经历
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE LAB ON REL.FLABORRELTYPEID = LAB.FID");//用工性质
        sql.append(" LEFT JOIN T_HBSS_LABORRELTYPE_L LABL ON LAB.FID = LABL.FID AND LABL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL GER ON GER.FPERSONID = P.FID");//任职经历
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL_L GERL ON GER.FID = GERL.FID AND GERL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_VARIATIONTYPE VTT ON GER.FVARIATIONTYPEID = VTT.FID");//变动类型
        sql.append(" LEFT JOIN T_HBSS_VARIATIONTYPE_L VTTL ON VTT.FID = VTTL.FID AND VTTL.FLOCALEID = ?");

        sql.append(" WHERE P.FID = ?");
        sql.append(" AND GER.FISPRIMARY = ?");

        List<Object> paramList = new ArrayList<>();
        if ((personId != null) && !HRStringUtils.isEmpty(flocaleId)) {
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(flocaleId);
            paramList.add(personId);
            // This binds GER.FISPRIMARY as the string "1". The five values before it fill the
            // CSLL, LABL, GERL and VTTL locale placeholders and then P.FID.
            paramList.add("1");
            Object[] params = paramList.stream().toArray(Object[]::new);

            results = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                    new ResultSetHandler<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> handle(ResultSet rs) throws Exception {
                            Map<String, Object> result = putValueToMap(rs,PERSONTAG_FIELDS);
                            return result;
                        }
                    });
        }
        return results;
    }

    /**
     * Combines two queries into one map. The first reads marriage status, age, contact details,
     * highest-degree education and service length. The second contributes a 'lastjob' entry.
     */
    @Override
    public Map<String, Object> queryWorkContactEduInfo(Long personId, String localeId) {
        Map<String, Object> results = new HashMap<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT MAL.FNAME MARRIAGESTATUS,NPROP.FAGE PERSONAGE,CONT.FPHONE PHONE");//婚姻状况|年龄|手机号码
        sql.append(",CONT.FBUSEMAIL BUSEMAIL,PEXP.FADMISSIONDATE ADMISSIONDATE,PEXP.FGRADUTIONDATE GRADUTIONDATE");//邮箱|入学时间|毕业时间
        sql.append(",PEXPL.FGRADUATESCHOOL GRADUATESCHOOL,PEXPL.FMAJOR MAJOR,DIPL.FNAME DIPLOMA");//毕业院校|专业名称|文化程度
        sql.append(",EPG.FSERVICEYEAELENGTH SERVICEYEAELENGTH");//工龄
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        sql.append(" LEFT JOIN T_HRPI_PERTSPROP PROP ON PROP.FID = P.FID");//人员熟悉字段
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS MA ON PROP.FMARRIAGESTATUSID = MA.FID");//婚姻状况
        sql.append(" LEFT JOIN T_HBSS_MARRIAGESTATUS_L MAL ON MAL.FID = MA.FID AND MAL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP NPROP ON NPROP.FID = P.FID");//非时间段人员熟悉
        sql.append(" LEFT JOIN T_HRPI_PERCONTACT CONT ON CONT.FPERSONID = P.FID");//个人联系信息
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP PEXP ON PEXP.FPERSONID = P.FID AND PEXP.FISHIGHESTDEGREE = ?");//个人教育经历
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP_L PEXPL ON PEXPL.FID = PEXP.FID AND PEXPL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA DIP ON DIP.FID = PEXP.FEDUCATIONID");//文化程度
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA_L DIPL ON DIPL.FID = DIP.FID AND DIPL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL EPG ON EPG.FPERSONID = P.FID AND EPG.FISPRIMARY = ?");
        sql.append(" WHERE P.FID = ?");

        List<Object> paramList = new ArrayList<>();
        if ((personId != null) || !HRStringUtils.isEmpty(localeId)) {
            // The six binds follow the placeholders in order: MAL locale, PEXP highest-degree flag
            // "1", PEXPL locale, DIPL locale, EPG primary flag "1", then P.FID.
            paramList.add(localeId);
            paramList.add("1");
            paramList.add(localeId);
            paramList.add(localeId);
            paramList.add("1");
            paramList.add(personId);
            Object[] params = paramList.stream().toArray(Object[]::new);

            results = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                    new ResultSetHandler<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> handle(ResultSet rs) throws Exception {
                            Map<String, Object> result = putValueToMap(rs,WORKCONTACTEDU_FIELDS);
                            return result;
                        }
                    });
        }

        //单独查最近一次任职经历
        Map<String, Object> jobRs = new HashMap<>();
        // Keeps only this person's rows whose end date is strictly before the largest FENDDATE in
        // the whole T_HRPI_EMPPOSORGREL table and sorts them newest first. putValueToMap then
        // takes the first row, so the job with the latest such end date is returned.
        StringBuilder jobSql = new StringBuilder();
        jobSql.append("SELECT JOBL.FNAME LASTJOB");
        jobSql.append(" FROM");
        jobSql.append(" T_HRPI_PERSON P");
        jobSql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL EPG ON EPG.FPERSONID = P.FID");//任职经历
        jobSql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = EPG.FJOBID");//职务
        jobSql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID");
        jobSql.append(" WHERE P.FID = ?");
        jobSql.append(" AND JOBL.FLOCALEID = ?");
        jobSql.append(" AND EPG.FENDDATE < ");
        jobSql.append(" (SELECT MAX(FENDDATE) FROM T_HRPI_EMPPOSORGREL)");//最后一次结束日期
        jobSql.append(" ORDER BY EPG.FENDDATE DESC");//按照结束日期排序，取第一条

        List<Object> param = new ArrayList<>();
        if ((personId != null) || !HRStringUtils.isEmpty(localeId)) {
            // personId fills P.FID and localeId fills JOBL.FLOCALEID, matching the two
            // placeholders in order.
            param.add(personId);
            param.add(localeId);
            Object[] params = param.toArray();

            jobRs = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, jobSql.toString(), params,
                    new ResultSetHandler<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> handle(ResultSet rs) throws Exception {
                            String[] fields = new String[]{"lastjob"};
                            Map<String, Object> result = putValueToMap(rs,fields);
                            return result;
                        }
                    });
        }
        // If the job query returns no row, jobRs is empty and the merged map has no 'lastjob' key.
        // If a row is found, the key is present even when its value is null.
        results.putAll(jobRs);
           return results;
    }


    /**
     * Reads only the first row of rs and stores each requested label's value under that same
     * label. An empty result set yields an empty map, while a row with null columns still yields
     * keys mapped to null.
     */
    private Map<String, Object> putValueToMap(ResultSet rs, String[] fields) throws SQLException {
        Map<String, Object> result = new HashMap<>();
        if (rs.next()) {
            int len=fields.length;
            for (int i = 0; i < len; i++) {
                // The value and its type are both looked up by label.
                Object object = rs.getObject(fields[i]);
                //按数据库字段类型来区分
                if (object == null) {
                    result.put(fields[i],object);
                } else {
                    // The column type name is fetched for each non-null value by converting the
                    // label to a column index with findColumn. The conversion chosen below
                    // therefore depends on the type names the database driver reports.
                    ResultSetMetaData metaData = rs.getMetaData();
                    String columnType = metaData.getColumnTypeName(rs.findColumn(fields[i]));
                    // Type names are matched case-insensitively. Any type not listed keeps the
                    // driver's object.
                    switch (columnType.toUpperCase()) {
                        case "CHAR":
                        case "VARCHAR":
                            result.put(fields[i], (String)object);
                            break;
                        // Both integer widths end up as Long; for example, an Integer 42 is stored
                        // as 42L, so callers can cast either to Long.
                        case "INTEGER":
                        case "BIGINT":
                            // BIGINT columns come back as Long, INTEGER as Integer
                            result.put(fields[i], ((Number)object).longValue());
                            break;
                        case "DATE":
                            result.put(fields[i], (Date)object);
                            break;
                        case "DATETIME"://需要适配数据库字段类型
                            result.put(fields[i], (Timestamp)object);
                            break;
                        case "DECIMAL":
                            result.put(fields[i], (BigDecimal)object);
                            break;
                        default:
                            result.put(fields[i], object);
                            break;
                    }
                }
            }
        }
        return result;
    }
}
