/*
 * Static helpers that read the employee file entity and the organization entity to map people to
 * organizations and to build organization permission scopes. The three permission methods share
 * one pattern: an empty hers_ermanfile object is generated only to read the metadata of its org
 * property, which is cast to BasedataProp and passed with the hers_erfilequery page key to
 * PermissionFilterUtil. No state is kept between calls; each method creates its own service
 * helper.
 */
package kd.hr.hers.business.file.service.integrity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IntegrityWorkTableService {
    /**
     * Entity queried for person, org and employment relation, and the source of the org property
     * metadata.
     */
    private static final String PAGE_HERS_ERMANFILE="hers_ermanfile";
    /**
     * Page key under which the organization permission scope is looked up.
     */
    private static final String PAGE_HERS_ERFILEQUERY="hers_erfilequery";
    /**
     * 根据任职经历获取人员及其所属组织
     * @return key=人员id，value=组织id
     */
    public static Map<Long,Long> getBuByEmpposo(List<Long> empPosoId){
        // 用于存放结果集
        Map<Long,Long> result = new HashMap<>(16);

        // 获取人员
        HRBaseServiceHelper ermanFileService = new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        // Rows are matched on their employment relation id; a person found in several matching
        // rows keeps the org of the last row read, because put replaces the earlier value.
        QFilter empposoFilter = new QFilter("empposrel", "in", empPosoId);
        DynamicObject[] ermanFileObjects = ermanFileService.queryOriginalArray("person,org",new QFilter[]{empposoFilter});
        for (DynamicObject ermanFileObject : ermanFileObjects) {
            result.put(ermanFileObject.getLong("person"),ermanFileObject.getLong("org"));
        }
        return result;
    }

    /**
     * 再--人员信息查询界面生成--组织--过滤
     * @return 过滤组织范围
     */
    public static QFilter getMainOrgFilter(){

        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        //获取dyns(表单数据包)字段集合
        DataEntityPropertyCollection props = serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        //查询字段
        BasedataProp bdProp = (BasedataProp) props.get("org");
        // Main org ids visible to the current user for the query page, which are then wrapped as
        // an org in-filter.
        List<Long> orgLists =   PermissionFilterUtil.getMainOrgIds(bdProp,PAGE_HERS_ERFILEQUERY);
        QFilter qFilter=new QFilter("org","in",orgLists);
        return qFilter;
    }

    /**
     * 再--获取组织权限范围
     * @return 组织权限ids
     */
    public static List<Long> getMainOrgList(){
        List<Long> orgLists=new ArrayList<Long>();
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        //获取dyns(表单数据包)字段集合
        DataEntityPropertyCollection props = serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        //查询字段
        BasedataProp bdProp = (BasedataProp) props.get("org");
        // Same lookup as getMainOrgFilter, but the ids are returned as a list; the list created
        // above is replaced by this result.
        orgLists  =  PermissionFilterUtil.getMainOrgIds(bdProp,PAGE_HERS_ERFILEQUERY);
        return orgLists;
    }

    /**
     * 得到所有的hr组织
     * @return hr组织ids
     */
    public static List<Long> getHROrgList(){
        List<Long> hrOrgLists=new ArrayList<Long>(16);
        //HR组织
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper("bos_org");
        // Only organizations whose fishr flag equals the string 1 are collected, and their ids are
        // returned in query order.
        QFilter filter=new QFilter("fishr","=","1");
        DynamicObject[] objects=serviceHelper.queryOriginalArray("id",new QFilter[]{filter});
        for (DynamicObject object:objects) {
            hrOrgLists.add(object.getLong("id"));
        }
        return  hrOrgLists;
    }

    /**
     * F7 使用的组织权限过滤
     * @return 组织过滤条件
     */
    public static QFilter getMainOrgFilterForF7(){

        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(PAGE_HERS_ERMANFILE);
        //获取dyns(表单数据包)字段集合
        DataEntityPropertyCollection props = serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        //查询字段
        BasedataProp bdProp = (BasedataProp) props.get("org");
        // Unlike getMainOrgFilter, the filter is built by PermissionFilterUtil itself instead of
        // from an id list.
        QFilter orgfilter=PermissionFilterUtil.getMainOrgFilter(bdProp,PAGE_HERS_ERFILEQUERY);
        return  orgfilter;
    }
}
