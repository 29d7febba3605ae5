/*
 * Reads an employee's current work details and a person's direct superiors with raw SQL over the
 * HERS database route, returning rows as maps keyed by upper-case column aliases. Each public
 * query builds its SQL text and binds positional parameters in placeholder order. It then runs the
 * SQL through HRDBUtil.query with a callback that converts the ResultSet via putValueToMap. The
 * work-details query collapses to its first row or an empty map, while the superior query returns
 * every row. A separate check hands bill types to personnel-change helpers, and one shared
 * instance is exposed through getInstance.
 */
package kd.hr.hers.business.file.service.person;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.common.constans.HERSChartDataConstans;

public class PersonInfoService {

    private static final Log logger = LogFactory.getLog(PersonInfoService.class);
    /**
     * Aliases read from each row, listed in the same order as the SELECT columns; putValueToMap
     * looks up the column type by position, so reordering only this array or only the SELECT
     * mismatches the types.
     */
    private static final String[] PERSONBASIC_FIELDS = {"PERSONID", "PERSONNUM", "PERSONNAME", "PERSONHEADIMAGE",
            "ENTRELSTARTDATE", "ADMINORGNAME", "COMPANYNAME", "POSITIONNAME", "JOBNAME", "ENTERPRISENAME",
            "LABORTYPENAME", "LABORSTATUNAME", "PERSONGENDER"};
    /**
     * Must follow the SELECT column order of getSuperiorLeadersSql for the same positional type
     * lookup.
     */
    private static final String[] SUPLEADERS_FIELDS = {"SUPNAME", "SUPID", "SUPHEADIMAGE", "SUPJOBNAME",
            "SUPADMINORGNAME"};
    private static final PersonInfoService personInfoService = new PersonInfoService();

    public static PersonInfoService getInstance() {
        return personInfoService;
    }



    /**
     * 根据员工id查询当前工作信息
     *
     * @param employeeId 员工id
     * @return 员工基础信息
     */
    public Map<String, Object> queryPersonInfoByEmployeeId(long employeeId) {
        StringBuffer sql = generateSql();
        List<Object> paramList = new ArrayList<>();
        // The single parameter fills the only placeholder, the FEMPLOYEEID filter.
        paramList.add(employeeId);
        Object[] params = paramList.toArray();
        Map<String, Object> map = getQueryResultMap(sql, PERSONBASIC_FIELDS, params);
        return map;
    }

    private Map<String, Object> getQueryResultMap(StringBuffer sql, String[] fields, Object[] params) {
        return HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                resultSet -> {
                    List<Map<String, Object>> resultList = putValueToMap(resultSet, fields);
                    // No matching employment relation yields an empty map rather than null; with
                    // several rows only the first is kept, in whatever order the database returns
                    // them.
                    if (resultList.size() == 0) {
                        return new HashMap<String, Object>();
                    }
                    return resultList.get(0);
                });
    }

    /**
     * 生成根据员工id查询当前工作信息的SQL
     *
     * @return 查询SQL
     */
    private StringBuffer generateSql() {
        // The locale comes from the request context and falls back to zh_CN only when its string
        // form is empty. It feeds just the labor status and labor type name joins, while person,
        // enterprise, org, position and job names stay on zh_CN.
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        if (HRStringUtils.isEmpty(localeId)) {
            localeId = "zh_CN";
        }
        StringBuffer sb = new StringBuffer();
        // Only the employment relation with FBUSINESSSTATUS '1' is selected, and position details
        // come from the relation marked primary with business status '1'; all joins are left
        // joins, so missing labels come back as null.
        sb.append(
                "SELECT per.fid PERSONID, per.fnumber PERSONNUM, perl.fname PERSONNAME, per.FHEADSCULPTURE PERSONHEADIMAGE,emptrel.FSTARTDATE ENTRELSTARTDATE, ")
                .append(" ORGL.fname ADMINORGNAME, COML.fname COMPANYNAME, POSL.fname POSITIONNAME, JOBL.fname JOBNAME, entl.fname ENTERPRISENAME, ")
                .append(" labtypel.fname LABORTYPENAME, labstatusl.fname LABORSTATUNAME, perprop.FGENDER PERSONGENDER FROM T_HRPI_EMPENTREL emptrel ")
                .append(" left join T_HRPI_PERSON_L perl on perl.fid=emptrel.fpersonid and perl.flocaleid='zh_CN' ").append(" left join T_HRPI_PERSON per on per.fid=emptrel.fpersonid ")
                .append(" left join T_HRPI_PERNONTSPROP perprop on perprop.fid=emptrel.fpersonid ")
                .append(" left join T_HRPI_EMPPOSORGREL rel on rel.fpersonid=emptrel.fpersonid and rel.FISPRIMARY='1' and rel.FBUSINESSSTATUS='1' ")
                .append(" left join T_HBSS_ENTERPRISE_L entl on entl.fid=emptrel.FENTERPRISEID and entl.flocaleid='zh_CN'")
                .append(" left join T_HBSS_LABORRELSTATUS_L labstatusl on emptrel.FLABORRELSTATUSID = labstatusl.fid and labstatusl.FLOCALEID = '").append(localeId)
                .append("' ")
                .append(" left join T_HBSS_LABORRELTYPE_L labtypel on labtypel.fid = emptrel.FLABORRELTYPEID and labtypel.FLOCALEID = '").append(localeId)
                .append("' ")
                .append(" left join T_HAOS_ADMINORG_L ORGL ON ORGL.FID = rel.FADMINORGID AND ORGL.FLOCALEID = 'zh_CN' ")
                .append(" left join T_HAOS_ADMINORG_L COML ON COML.FID = rel.FCOMPANYID AND COML.FLOCALEID = 'zh_CN' ")
                .append(" left join T_HAOS_POSITION_L POSL ON POSL.FID = rel.FPOSITIONID AND POSL.FLOCALEID = 'zh_CN' ")
                .append(" left join T_HJMS_JOB_L JOBL ON JOBL.FID = rel.FJOBID AND JOBL.FLOCALEID = 'zh_CN' ")
                .append(" where emptrel.FBUSINESSSTATUS='1' and emptrel.FEMPLOYEEID = ? ");
        return sb;
    }

    /**
     * 查询直接上级信息SQL
     *
     * @return 查询SQL
     */
    private StringBuffer getSuperiorLeadersSql() {
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" SUP_PERSON_L.FNAME SUPNAME,SUP_PERSON.FID SUPID, PROP.FHEADSCULPTURE SUPHEADIMAGE,");
        sql.append(" JOBL.FNAME SUPJOBNAME, ORGL.FNAME SUPADMINORGNAME");
        sql.append(" FROM");
        sql.append(" T_HRPI_PERSON P");
        // Starting from the person and left-joining superiors means a person with no superior
        // still returns one row whose fields are null.
        sql.append(" LEFT JOIN T_HERS_EMPSUPREL SUP ON SUP.FPERSONID = P.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON SUP_PERSON ON SUP_PERSON.FID = SUP.FSUPERIORID");
        // The three locale placeholders come before the person id placeholder, and
        // querySuperiorLeadersInfo must bind them in that order.
        sql.append(" LEFT JOIN T_HRPI_PERSON_L SUP_PERSON_L ON SUP_PERSON_L.FID = SUP_PERSON.FID AND SUP_PERSON_L.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HRPI_PERNONTSPROP PROP ON PROP.FID = SUP_PERSON.FID");
        // REL is not limited to primary or active relations, so a superior with several position
        // relations appears once per relation.
        sql.append(" LEFT JOIN T_HRPI_EMPPOSORGREL REL ON REL.FPERSONID = SUP_PERSON.FID");
        sql.append(" LEFT JOIN T_HJMS_JOB JOB ON JOB.FID = REL.FJOBID");
        sql.append(" LEFT JOIN T_HJMS_JOB_L JOBL ON JOBL.FID = JOB.FID AND JOBL.FLOCALEID = ?");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG ORG ON ORG.FID = REL.FADMINORGID");
        sql.append(" LEFT JOIN T_HAOS_ADMINORG_L ORGL ON ORGL.FID = ORG.FID AND ORGL.FLOCALEID = ?");
        sql.append(" WHERE P.FID = ?");
        return sql;
    }

    public List<Map<String, Object>> querySuperiorLeadersInfo(Long personId) {
        String localeId = String.valueOf(RequestContext.get().getLang().getLocale());
        StringBuffer sql = getSuperiorLeadersSql();
        List<Object> paramList = new ArrayList<>();
        // Three copies of the locale fill the person-name, job-name and org-name locale
        // placeholders, then personId fills the WHERE clause.
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(localeId);
        paramList.add(personId);
        Object[] params = paramList.toArray();
        List<Map<String, Object>> resultList = getQueryResultList(sql, SUPLEADERS_FIELDS, params);
        return resultList;
    }

    private List<Map<String, Object>> getQueryResultList(StringBuffer sql, String[] fields, Object[] params) {
        return HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                resultSet -> {
                    return putValueToMap(resultSet, fields);
                });
    }

    private List<Map<String, Object>> putValueToMap(ResultSet rs, String[] fields) throws SQLException {
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        while (rs.next()) {
            // Each ResultSet row becomes one HashMap keyed by the given aliases.
            Map<String, Object> resultMap = new HashMap<>();
            int len = fields.length;
            for (int i = 0; i < len; i++) {
                Object object = rs.getObject(fields[i]);
                // SQL NULL is stored as an explicit null entry, so every alias is present as a
                // key.
                if (object == null) {
                    resultMap.put(fields[i], null);
                } else {
                    ResultSetMetaData metaData = rs.getMetaData();
                    // The column type is looked up by position i + 1 while the value is read by
                    // alias, which is why the field arrays must follow the SELECT order; for
                    // example, PERSONID at index 0 checks column 1, and a BIGINT there is stored
                    // as a Long.
                    String columnType = metaData.getColumnTypeName(i + 1);
                    switch (columnType.toUpperCase()) {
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
                        case "NUMBER":
                            // NUMBER values stay BigDecimal when the driver returns one; otherwise
                            // they are read as long.
                            if (rs.getObject(fields[i]) instanceof BigDecimal) {
                                resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            } else {
                                resultMap.put(fields[i], rs.getLong(fields[i]));
                            }
                            break;
                        case "DATE":
                        case "DATETIME":
                            // Both date types are read through getDate, so the map holds
                            // java.sql.Date values.
                            resultMap.put(fields[i], rs.getDate(fields[i]));
                            break;
                        case "DECIMAL":
                            resultMap.put(fields[i], rs.getBigDecimal(fields[i]));
                            break;
                        default:
                            // Any other type name keeps the driver's own object.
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
     * 判断当前事件是不是有效的
     * @param employeeId 员工id
     * @param billType 单据类型
     * @return 是否有效
     */
    public boolean isBillEventValid(long employeeId, String billType) {
        // Bill types other than the three listed keep the default true, so unknown types count as
        // valid; a null billType throws NullPointerException from the switch.
        boolean valid = true;
        switch (billType) {
            case "transfer":
                valid = PersonnelChangeServiceHelper.isTransferByEmployee(employeeId);
                break;
            case "regular":
                valid = PersonnelChangeServiceHelper.isRegular(employeeId);
                break;
            case "quit":
                valid = PersonnelChangeServiceHelper.isQuit(employeeId);
                break;
        }
        return valid;
    }
}
