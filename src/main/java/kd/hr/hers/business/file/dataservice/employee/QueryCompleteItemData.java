/*
 * Works on the t_hers_complanitem table with SQL over the HERS database route instead of the ORM
 * helpers. Rows are addressed in two ways: fentryid picks one plan item when its radiogroupstatus
 * is read or updated, while fid picks all items of a plan when they are listed or deleted.
 * queryCompleteItem returns each row as a map whose keys match the SQL column aliases.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.common.constans.HERSChartDataConstans;

public class QueryCompleteItemData {


    /**
     * @Description 查询方案项的值分层方式
     **/
    public static Map<String, Object> queryCompleteItemRadiogroupstatus(Long id) {

        String sql = "SELECT fradiogroupstatus radiogroupstatus FROM t_hers_complanitem WHERE fentryid = ?";
        // The handler writes one key per row, so the last row read wins; with no matching row the
        // map is empty rather than null.
        Map<String, Object> data = (Map<String, Object>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql, new Object[]{id}, rs -> {
            Map<String, Object> returnMap = new HashMap<String, Object>(16);
            while (rs.next()) {
                returnMap.put("radiogroupstatus", rs.getString("radiogroupstatus"));
            }
            return returnMap;
        });
        return data;

    }

    /**
     * @Description 修改方案项的值分层方式
     **/
    public static void saveItemStatus(Long id, String status){

        // Values are ordered to match the placeholders: status first, then the entry id.
        Object[] obj = new Object[]{status, id};
        String sql = "update t_hers_complanitem set fradiogroupstatus = ? where fentryid = ?";
        HRDBUtil.execute(HERSChartDataConstans.DB_ROUTE_HERS, sql, obj);

    }


    /**
     * @Description 查询方案项
     **/
    public static List<Map<String, Object>> queryCompleteItem(Long complanid) {

        String sql = "SELECT fentryid entryid, fcompleteitemid completeitem, fradiogroupstatus radiogroupstatus, fispreset ispreset, favgpercent avgpercent, fcustompercent custompercent FROM t_hers_complanitem WHERE fid = ?";

        List<Map<String, Object>> data = (List<Map<String, Object>>) HRDBUtil.query(HERSChartDataConstans.DB_ROUTE_HERS, sql, new Object[]{complanid}, rs -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(32);
            while (rs.next()) {
                Map<String, Object> returnMap = new HashMap<String, Object>(16);
                // JDBC getLong turns a null id column into 0, while getBigDecimal leaves null
                // percents as null.
                returnMap.put("completeitem", rs.getLong("completeitem"));
                returnMap.put("avgpercent", rs.getBigDecimal("avgpercent"));
                returnMap.put("custompercent",rs.getBigDecimal("custompercent"));
                // radiogroupstatus is put only when the column is not null, so readers of these
                // maps must allow the key to be missing.
                Object objRadiogroupstatus = rs.getObject("radiogroupstatus");
                if (null != objRadiogroupstatus ) {
                    returnMap.put("radiogroupstatus", rs.getString("radiogroupstatus"));
                }
                // A null ispreset column reads as false through JDBC getBoolean.
                returnMap.put("ispreset",rs.getBoolean("ispreset"));
                returnMap.put("entryid", rs.getLong("entryid"));
                list.add(returnMap);
            }
            return list;
        });

        return data;

    }

    /**
     * @Description 删除方案项
     **/
    public static void deleteCompleteItem(Long id){

        Object[] obj = new Object[]{id};
        // fid is the plan id here, so all items of that plan are removed, not a single entry.
        String sql = "delete from t_hers_complanitem where fid = ?";
        HRDBUtil.execute(HERSChartDataConstans.DB_ROUTE_HERS, sql, obj);

    }

}
