/*
 * Runs read-only queries over the administrative-organization structure tables.
 * getSubAdminOrgCountMap builds a grouped SQL count of children per parent, narrowed by the two
 * flags in AdminOrgQueryParamInfo. getCompanyByAdminOrgId matches an organization's long number
 * against its own and its ancestors' long numbers, then loads the enabled, status 'C' ancestor of
 * type standard 1020 with the highest level. getSubAdminOrgList uses the same long-number prefix
 * rule to collect an organization and everything below it. The methods share no state except the
 * structure entity name.
 */
package kd.hr.hers.business.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 与实际业务有关的行政组织查询方法
 */
public class AdminOrgBusinesServiceHelper {

    //页面
    private static final String PAGE_HAOS_ADMINSTRUCT = "haos_adminstruct";
    /**
     * 统计各父节点下的行政组织子节点数量
     * @param queryParamInfo 筛选条件
     * @param orgIdList 父节点
     * @return 父节点id与子节点数量的映射
     */
    public static Map<String,Integer> getSubAdminOrgCountMap(AdminOrgQueryParamInfo queryParamInfo, List<String> orgIdList) {
        // The joins run structure to organization to type to type standard, so later conditions
        // can filter on the type standard and the enable flag. Counting fadminorgid grouped by
        // fparentid gives each parent the number of its structure children that pass those
        // filters.
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fadminorgid) as \"suborgcount\"")
                .append(" from t_haos_adminstruct orgstruct ")
                .append(" inner join t_haos_adminorg adminOrg on adminOrg.fid=orgstruct.fadminorgid")
                .append(" inner join t_haos_adminorgtype orgtype on orgtype.fid=adminOrg.fadminorgtypeid")
                .append(" inner join t_haos_adminorgtypestd orgtypestd on orgtypestd.fid=orgtype.fadminorgtypestdid");
        // 条件列表
        selectSql.append(" where 1=1");
        // Holds bind values in the same order as their "?" placeholders; only the parent-id list
        // adds any.
        List<Object> params = new ArrayList<>();
        // A null or empty list adds no parent condition, so every parent in the table is counted.
        if (null != orgIdList && orgIdList.size() > 0) {
            // One "?" per id, e.g. three ids give "?,?,?", so the ids are bound as parameters
            // rather than written into the SQL text.
            String placeholders = String.join(",", Collections.nCopies(orgIdList.size(), "?"));
            selectSql.append(" and orgstruct.FPARENTID in (").append(placeholders).append(")");
            for (String parentId : orgIdList) {
                // Each id is trimmed and parsed to Long, e.g. " 123 " binds 123; a non-numeric id
                // throws NumberFormatException before any query runs, and a null entry binds as
                // null.
                params.add(parentId == null ? null : Long.valueOf(parentId.trim()));
            }
        }
        // 是否显示部门
        if (!queryParamInfo.isShowDept()) {
            // With departments hidden, only rows whose type standard is 1010, 1020 or 1030 are
            // counted.
            selectSql.append(" and orgtypestd.fid in (").append("1010").append(",")
                    .append("1020").append(",").append("1030")
                    .append(")");
        }
        // 是否显示禁用  默认查询的是启用
        if (!queryParamInfo.isShowDisable()) {
            // Unless disabled organizations are requested, only rows with fenable '1' are counted.
            selectSql.append(" and adminOrg.fenable='").append("1").append("'");
        }
        selectSql.append(" group by orgstruct.fparentid");
        // 查询子节点
        Map<String, Integer> subOrgCountMap = new HashMap<>();
        DataSet rs = null;
        try {
            // An empty parameter list is passed as null rather than as an empty array.
            rs = HRDBUtil.queryDataSet("hr_haos_getsuborgcount", new DBRoute("haos"), selectSql.toString(),
                    params.isEmpty() ? null : params.toArray());
            Iterator<Row> iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                Row data = iterator.next();
                // A parent with no qualifying child yields no row, so it is absent from the map
                // rather than mapped to 0; callers should read a missing key as zero.
                subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
            }
        }catch (Exception e){
            throw e;
        }finally {
            // The finally block closes the DataSet whether the loop finishes or throws.
            if(rs != null) {
                rs.close();
            }
        }
        return subOrgCountMap;
    }
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId){
        // The self-join keeps the organization's own structure row plus every row whose long
        // number followed by '!' starts the organization's long number, e.g. "A!B!C" matches "A!B"
        // because "A!B!" is found at position 1. Those ancestors are then narrowed to enabled,
        // status 'C', type standard 1020, ordered by highest level first.
        String sql ="select adminorgstruct.fid,adminorgstructtypestd.fid " +
                " from t_haos_adminorg adminorg "+
                " inner join t_haos_adminstruct adminstruct "+
                " on adminorg.fid = adminstruct.fadminorgid "+
                " inner join t_haos_adminstruct struct "+
                " on (charindex(concat(struct.flongnumber,'!'), adminstruct.flongnumber) = 1 "+
                " or struct.flongnumber = adminstruct.flongnumber ) "+
                " inner join t_haos_adminorg adminorgstruct "+
                " on struct.fadminorgid = adminorgstruct.fid "+
                " inner join t_haos_adminorgtype adminorgstructtype "+
                " on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid "+
                " inner join t_haos_adminorgtypestd adminorgstructtypestd "+
                " on adminorgstructtype.fadminorgtypestdid = adminorgstructtypestd.fid "+
                " where adminorg.fid = ? " +
                " and adminorgstruct.fstatus = 'C' "+
                " and adminorgstruct.fenable='1' "+
                " and adminorgstructtypestd.fid = 1020 "+
                " order by struct.flevel desc ";



        List<Long> companyList = HRDBUtil.query(new DBRoute("haos"), sql, new Object[] { adminOrgId },
                new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> list = new ArrayList<>();
                        while(rs.next()){
                            // The SQL already limits rows to type standard 1020, so the first row
                            // is taken and the loop stops; the list holds at most one id.
                            if(rs.getLong(2) == 1020){
                                list.add(rs.getLong(1));
                                break;
                            };
                        }
                        return list;

                    }
                });
        // No qualifying organization on the chain gives null instead of an object.
        if(companyList.size() == 0){
            return null;
        }
        long companyId = companyList.get(0);
        // Loads the full organization object for the chosen id.
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorg").queryOne(companyId);
        return companyDy;
    }

    /**
     * Returns the given organization's id plus those of all organizations whose structure long
     * number starts with its long number and "!", e.g. "A!B" picks up "A!B!C" and "A!B!C!D" but
     * not "A!BX". orgId must parse as a long.
     */
    public static List<Long> getSubAdminOrgList(String orgId){
        List<Long> ids = new ArrayList<>(16);
        QFilter orgIdFilter = new QFilter("adminorg.id", "=", Long.parseLong(orgId));
        DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(PAGE_HAOS_ADMINSTRUCT).queryOne("longnumber", orgIdFilter);
        String longNumber = (String) focusNodeDy.get("longnumber");
        QFilter filter = new QFilter("longnumber", "like", longNumber + "!" + "%");
        // The OR with the id filter is needed because the node's own long number has no trailing
        // "!" and would not match the like pattern.
        filter.or(orgIdFilter);
        QFilter[] filters = {filter};
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(PAGE_HAOS_ADMINSTRUCT).queryColl("adminorg.id adminorg", filters,null);
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            ids.add(dyColl.get(i).getLong("adminorg"));

        }
        return ids;
    }

}
