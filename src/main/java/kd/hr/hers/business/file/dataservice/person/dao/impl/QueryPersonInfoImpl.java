/*
 * Builds an employee statistics query returning gender, an age figure, education name and job
 * grade name for each matching row. The rows are optionally filtered by a creation-date range and
 * an admin org id taken from the caller's parameter map. The handler flattens all rows into one
 * map with row-numbered keys plus a 'count' entry.
 */
package kd.hr.hers.business.file.dataservice.person.dao.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.ResultSetHandler;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.person.dao.IQueryPersonInfo;
import kd.hr.hers.common.constans.HERSChartDataConstans;

public class QueryPersonInfoImpl implements IQueryPersonInfo {

    @Override
    public Map<String, Object> queryPersonInfo(Map<String, Object> paramsMap) {
        Map<String, Object> resultLists = new HashMap<>(256);
        String masterid = null;
        String startDate = null;
        String endDate = null;
        // A null or empty paramsMap leaves every filter null, so only the two locale placeholders
        // are bound and the query covers all rows.
        if (null != paramsMap && paramsMap.size() > 0) {
            masterid = (String) paramsMap.get("bdorganscope");
            startDate = (String) paramsMap.get("dtstartdate");
            endDate = (String) paramsMap.get("dtenddate");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("c.FGENDER gender,");//员工性别
        // The divisor 365*24*60*60 equals 31,536,000, the number of seconds in a 365-day year, and
        // FLOOR truncates the quotient to a whole number.
        sql.append("FLOOR(DATEDIfF(c.FBIRTHDAY, b.FSTARTDATE) / (365 * 24 * 60 * 60)) age,");//员工年龄
        sql.append("el.FNAME educationname,gl.FNAME jobgradename");//员工文化程度,员工职级
        sql.append(" FROM");
        sql.append(" T_HRPI_EMPENTREL a");
        sql.append(" INNER JOIN T_HRPI_EMPLOYEE b ON a.FEMPLOYEEID=b.FID");
        sql.append(" LEFT JOIN T_HRPI_PERSON c on b.FPERSONID=c.FID");
        sql.append(" LEFT JOIN T_HERS_PEREDUEXP d ON d.FPERSONID=c.fid AND d.FISHIGHESTDEGREE=1");
        sql.append(" LEFT JOIN T_HBSS_DIPLOMA_L el ON el.fid=d.FEDUCATIONID AND el.FLOCALEID=?");
        sql.append(" LEFT JOIN T_HRPI_EMPJOBREL f ON f.FEMPLOYEEID=b.FID");
        sql.append(" LEFT JOIN T_HJMS_JOBGRADE_L gl ON gl.FJOBGRADEID=f.FJOBGRADEID AND gl.FLOCALEID=?");
        sql.append(" LEFT JOIN T_HERS_COMPANYEMP h ON h.FEMPLOYEEID=b.FID");
        sql.append(" LEFT JOIN T_HRPI_DEPEMP i ON h.FID=i.FCOMPANYEMPID");
        sql.append(" LEFT JOIN t_haos_adminorg j ON j.FID=i.FADMINORGID");

        // WHERE 1=1 lets each optional filter below be appended with a leading AND.
        sql.append(" WHERE 1=1 ");

        List<Object> paramList = new ArrayList<>();
        // Binds the locales of the el and gl joins. They are fixed to zh_CN, whatever the caller's locale.
        paramList.add("zh_CN");
        paramList.add("zh_CN");
        // The range filter is applied only when both dates are present. ADD_DAYS(?,1) moves the
        // upper bound one day past endDate, so rows created during endDate are included.
        if (!HRStringUtils.isEmpty(startDate) && !HRStringUtils.isEmpty(endDate)) {
            sql.append(" AND b.FCREATETIME BETWEEN ? AND ADD_DAYS(?,1)");
            paramList.add(startDate);
            paramList.add(endDate);
        }
        if (!HRStringUtils.isEmpty(masterid)) {
            sql.append(" AND j.FID =?");
            paramList.add(masterid);
        }
        // The array is built as String[], so every bound value must be a String; each value added
        // above is one.
        Object[] params = paramList.stream().toArray(String[]::new);

        resultLists = HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql.toString(), params,
                new ResultSetHandler<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> handle(ResultSet rs) throws Exception {
                        Map<String, Object> results = new HashMap<>(256);
                        // Keys are numbered from 1: two rows give gender1 through jobgradename2
                        // plus count "2", and no rows give only count "0".
                        int index = 0;
                        while (rs.next()) {
                            index++;
                            results.put("gender" + index, rs.getString("gender"));
                            results.put("age" + index, rs.getString("age"));
                            results.put("educationname" + index, rs.getString("educationname"));
                            results.put("jobgradename" + index, rs.getString("jobgradename"));
                        }
                        results.put("count", String.valueOf(index));
                        return results;
                    }
                });


        return resultLists;
    }
}
