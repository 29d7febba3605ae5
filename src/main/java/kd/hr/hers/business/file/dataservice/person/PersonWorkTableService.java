/*
 * Resolves the organizations permitted for the file pages and hands them out in three forms: a
 * list, a QFilter and an SQL fragment. getMainOrgFilter and getMainOrgList both read the org
 * basedata property from the hers_ermanfile entity metadata and pass it, with the hers_erfilequery
 * page key, to PermissionFilterUtil.getMainOrgIds. getOrgSQL builds its fragment from
 * getMainOrgList.
 */
package kd.hr.hers.business.file.dataservice.person;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个人工作台服务类
 */
public class PersonWorkTableService {
    //档案管理
    private static final String PAGE_HERS_ERMANFILE= "hers_ermanfile";
    //档案中心
    private static final String PAGE_HERS_ERFILEQUERY= "hers_erfilequery";

    /**
     * 档案管理有权限组织过滤条件
     * @param propKey
     * @return
     */
    public static QFilter getMainOrgFilter(String propKey){
        // An empty object is generated only to reach the entity type and its property collection;
        // the cast expects org to be a basedata property.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        DataEntityPropertyCollection props= serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        BasedataProp bdProp=(BasedataProp)props.get("org");
        List<Long> orgLists= PermissionFilterUtil.getMainOrgIds(bdProp,PAGE_HERS_ERFILEQUERY);
        // propKey names the field matched against the permitted ids, so callers choose which
        // column of their own entity is restricted.
        return new QFilter(propKey, QCP.in,orgLists);
    }
    /**
     * 静态方法：返回档案管理有权限组织
     * @return
     */
    public static List<Long> getMainOrgList(){
        List<Long> orgLists=new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        DataEntityPropertyCollection props= serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        BasedataProp bdProp=(BasedataProp)props.get("org");
        orgLists= PermissionFilterUtil.getMainOrgIds(bdProp,PAGE_HERS_ERFILEQUERY);
        return orgLists;
    }
    /**
     * 拼接SQL，获取有权限组织
     * @param sqlFiled
     * @return
     */
    public static StringBuffer getOrgSQL(String sqlFiled) {
        // Builds a fragment to append after an existing condition: field "t.forgid" with ids 10
        // and 20 gives " AND t.forgid IN (10,20)", with sqlFiled inserted exactly as given.
        StringBuffer sql = new StringBuffer();
        List<Long> mainOrgList = getMainOrgList();
        int size = mainOrgList.size();
        // With no permitted organization a clause that matches no row is returned.
        if(size ==0){
            sql.append(" AND 1 = 0");
            return sql;
        }
        sql.append(" AND ");
        sql.append(sqlFiled);
        sql.append(" IN ");
        sql.append("(");
        // The first id is written before the loop so that commas fall only between ids.
        sql.append(mainOrgList.get(0));
        for(int i=1;i<size;i++){
            sql.append(",");
            sql.append(mainOrgList.get(i));
        }
        sql.append(")");
        return sql;
    }

}
