/*
 * Answers questions about a person's change records in hers_filechgred and the pages those records
 * cover. Most methods follow the same chain: find the person's change record ids by data status,
 * load their rows from hers_filechgredpage, parse each row's value as a JSON set of page numbers,
 * and merge the sets. getChangeAttachItemIconMap intersects that merged set with the pages linked
 * through hbss_relatepanelset and hers_pageentitylink, and hasUncheckedValue turns its keys into
 * original table names. canEditSpecialPage blocks a page that is listed on a record awaiting
 * audit, while canEditPersonInfo checks three person history entities instead. All methods are
 * static and share only the logger and the entity name constant.
 */
package kd.hr.hers.business.file.servicehelper;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hers.common.empenum.DataStatus;
import kd.hr.hers.common.transfer.util.HisBaseDataReflectUtil;

public class EmPFileChangedServiceHelper {

    private static Log logger = LogFactory.getLog(EmPFileChangedServiceHelper.class);

    private static final String PAGE_NAME = "hers_filechgred";

    /**
     * Returns the modify time, formatted as yyyy/MM/dd, of the person's latest change record
     * awaiting audit. It returns null when there is no such record, and a localized placeholder
     * text when that record has no modify time. A non-numeric personId makes Long.parseLong throw
     * NumberFormatException before any query runs.
     */
    public static String recentModified(String personId) {

        long person = Long.parseLong(personId);

        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(PAGE_NAME);
        QFilter idFilter = new QFilter("person", QCP.equals, person);
        QFilter statusFilter = new QFilter("datastatus", QCP.equals, String.valueOf(DataStatus.TO_AUDIT.getCode()));
        QFilter[] idFilterArray = {idFilter, statusFilter};

        // Descending order makes queryOne return the most recently modified record among the
        // matches.
        String orderby = "modifytime desc";
        DynamicObject infoObject = baseServiceHelper.queryOne("datastatus,modifytime", idFilterArray, orderby);
        if (infoObject == null) {
            return null;
        } else if (infoObject.getDate("modifytime") == null) {
            return ResManager.loadKDString("未填写时间", "EmPFileChangedServiceHelper_0", "hr-hers-business");
        } else {
            String recentTime = HRDateTimeUtils.format(infoObject.getDate("modifytime"), "yyyy/MM/dd");
            return recentTime;
        }
    }

    /**
     * Returns the fvid values from table pageNumber that also appear in the history table named
     * hisPageNumber plus _h with fdatastatus '0', limited to fvid values the hisPageNumber table
     * holds for the person. The table names are joined into the SQL text, while personId is bound
     * as the single ? parameter. The handler builds a fresh list, so no matches give an empty
     * list.
     */
    public static List<Long> cardHisOp(String personId, String pageNumber, String hisPageNumber)  {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("select fvid from ")
                .append(pageNumber)
                .append(" where fvid in (select fvid from ")
                .append(hisPageNumber).append("_h")
                .append(" where fvid in (select fvid from ")
                .append(hisPageNumber)
                .append(" where fpersonid = ?) and fdatastatus ='0');");
        String sql = stringBuilder.toString();
        List<Long> fvidList = HRDBUtil.query(new DBRoute("hers"), sql, new Object[]{personId}, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> list = new ArrayList<>(16);
                while (rs.next()) {
                    list.add(rs.getLong("fvid"));
                }
                return list;
            }
        });
        return fvidList;
    }

    /**
     * 获取员工当前变动单填写的附件项
     *
     * @param entityTypeId 实体类型id
     * @param personId 人员id
     * @return 附件项结合
     */
    public static Map<String,String> getChangeAttachItemIconMap(long entityTypeId,long personId){
        // 获取HR云定制附件设置表中的对应entityTypeId下的pageInfo,若无设置则直接返回
        HRBaseServiceHelper relatePanelHelper = new HRBaseServiceHelper("hbss_relatepanelset");
        QFilter entityTypeFilter = new QFilter("entitytype","=",entityTypeId);
        DynamicObject[] pageInfoArr = relatePanelHelper
                .queryOriginalArray("pageinfo.number", new QFilter[]{entityTypeFilter});
        // With no relate panel settings for the entity type no page can qualify, so an empty
        // mutable map comes back here, as at each later early exit.
        if (pageInfoArr == null || pageInfoArr.length ==0 ){
            return new HashMap<>();
        }
        List<String> hbssPageInfo = Arrays.stream(pageInfoArr)
                .map(dy->dy.getString("pageinfo.number"))
                .collect(Collectors.toList());
        // 再结合关联台账页面与关联台账实体的对应关系表，查询页面的具体附件载体，不存在则返回
        HRBaseServiceHelper pageEntityLinkHelper = new HRBaseServiceHelper("hers_pageentitylink");
        DynamicObject[] linkPageArr = pageEntityLinkHelper
                .query("entryentity.page", new QFilter[]{new QFilter("entryentity.page","in",hbssPageInfo)});
        if (linkPageArr == null || linkPageArr.length == 0 ){
            return new HashMap<>();
        }
        Set<String> linkEntitySet = new HashSet<>();
        // Collects every page number listed in the link entries; the set drops duplicates across
        // link records.
        for (DynamicObject linkPageDy: linkPageArr) {
            DynamicObjectCollection pageCollection = linkPageDy.getDynamicObjectCollection("entryentity");
            if (pageCollection != null && pageCollection.size() >0 ){
                pageCollection.forEach(dy->{
                    linkEntitySet.add(dy.getString("page"));
                });
            }
        }
        // 获取变动单信息分录中已有的页面信息
        HRBaseServiceHelper fileChgHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter personFilter = new QFilter("person","=",personId);
        // Only change records with data status "0" feed the page union here.
        QFilter scheDataFilter = new QFilter("datastatus","=","0");
        DynamicObjectCollection fileChgIdCollection = fileChgHelper
                .queryOriginalCollection("id",new QFilter[]{personFilter,scheDataFilter});
        if (fileChgIdCollection == null || fileChgIdCollection.size() ==0 ){
            return new HashMap<>();
        }
        HRBaseServiceHelper fileChgPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        List<Long> fileChgIdList = fileChgIdCollection.stream()
                .map(dy->dy.getLong("id"))
                .collect(Collectors.toList());
        DynamicObjectCollection fileChgPageCollection = fileChgPageHelper.queryOriginalCollection("value",
                new QFilter[]{new QFilter("filechgred", "in", fileChgIdList)});
        if (fileChgPageCollection == null || fileChgPageCollection.size() == 0){
            return new HashMap<>();
        }
        Set<String> fileChgPageSet = new HashSet<>();
        // Each value holds a JSON set of page numbers. A row that fails to parse is logged and
        // skipped, so one bad row does not stop the union.
        fileChgPageCollection.forEach(dy ->{
            try {
                Set<String> pageSet = HRJSONUtils.cast(dy.getString("value"), Set.class);
                if (pageSet != null && pageSet.size() > 0 ){
                    fileChgPageSet.addAll(pageSet);
                }
            } catch (IOException e) {
                logger.error(e);
            }
        });
        // Example: change pages {A, B, C} and linked pages {B, C, D} give {B, C}, and both map to
        // the same icon path.
        Set<String> resultPage = fileChgPageSet.stream().filter(linkEntitySet::contains).collect(Collectors.toSet());
        Map<String, String> resultMap = new HashMap<>();
        resultPage.forEach(page->{
            String s = resultMap.put(page,"/icons/pc/other/hr_xhd_5_5.png");
        });

        return resultMap;
    }
    /**
     * 判断当前页是否有下步骤未保存项
     * @param personId		    员工id
     * @param pageNumber        功能点
     */
    public static boolean hasUncheckedValue(long personId,String pageNumber){
        // 获取还有未提交数据的功能点集合
        Map<String, String> uncheckedMap = getChangeAttachItemIconMap(1080L, personId);
        // 传入的功能点对应数据库表名称
        String inputTableName = HREntityHelper.getTableName(pageNumber);
        // 未提交数据的功能点转为原始表
        List<String> originTableList = new ArrayList<>(uncheckedMap.size());
        // Each page key from getChangeAttachItemIconMap is mapped by
        // HisBaseDataReflectUtil.hisToOriginTable. The result is true only if the table name of
        // pageNumber from HREntityHelper.getTableName is among those tables, so an empty map gives
        // false.
        for (Map.Entry<String,String> entry:uncheckedMap.entrySet()) {
            String tableName = HisBaseDataReflectUtil.hisToOriginTable(entry.getKey());
            originTableList.add(tableName);
        }
        return originTableList.contains(inputTableName);
    }

    /**
     * 判断当前页是否允许编辑（不在待审核变动单的页面中）
     * @param personId          员工id
     * @param pageNumber        功能点
     */
    public static boolean canEditSpecialPage(long personId,String pageNumber){
        // Looks up the person's change records whose status equals the DataStatus.TO_AUDIT code.
        // If there are none, or they have no page rows, the page is editable.
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter idFilter = new QFilter("person", QCP.equals, personId);
        QFilter statusFilter = new QFilter("datastatus", QCP.equals, String.valueOf(DataStatus.TO_AUDIT.getCode()));
        DynamicObjectCollection fileChgIdCollection = baseServiceHelper
                .queryOriginalCollection("id",new QFilter[]{idFilter,statusFilter});
        if (fileChgIdCollection == null || fileChgIdCollection.size() ==0 ){
            return true;
        }
        HRBaseServiceHelper fileChgPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        List<Long> fileChgIdList = fileChgIdCollection.stream()
                .map(dy->dy.getLong("id"))
                .collect(Collectors.toList());
        DynamicObjectCollection fileChgPageCollection = fileChgPageHelper.queryOriginalCollection("value",
                new QFilter[]{new QFilter("filechgred", "in", fileChgIdList)});
        if (fileChgPageCollection == null || fileChgPageCollection.size() == 0){
            return true;
        }
        Set<String> fileChgPageSet = new HashSet<>();
        // Parse failures are logged and skipped, so a page listed only in an unreadable row does
        // not block editing.
        fileChgPageCollection.forEach(dy ->{
            try {
                Set<String> pageSet = HRJSONUtils.cast(dy.getString("value"), Set.class);
                if (pageSet != null && pageSet.size() > 0 ){
                    fileChgPageSet.addAll(pageSet);
                }
            } catch (IOException e) {
                logger.error(e);
            }
        });
        // Example: pending pages {A, B} with pageNumber B give false, and pageNumber C gives true.
        return !fileChgPageSet.contains(pageNumber);
    }

    /**
     * 判断给定页面是否允许编辑（不存在待审核变动单）
     * @param personId          员工id
     * @param pageNumbers        功能点
     */
    public static boolean canEditSpecialPage(long personId,String[] pageNumbers){
        // The pages of a change record are listed in hers_filechgredpage, as the single-page
        // overload reads them. Any one page on a pending record blocks editing.
        for (String pageNumber : pageNumbers) {
            // An empty array skips the loop and yields true. Each checked page reruns all the
            // queries of the single-page overload, and the first blocked page ends the loop.
            if (!canEditSpecialPage(personId, pageNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断员工基础信息卡片是否允许编辑
     * @param personId		    员工id
     */
    public static boolean canEditPersonInfo(long personId){
        // A matching row in hers_pertsprophis, hers_pernontsprophis or hers_percrehis makes the
        // basic info card read-only. The entities are checked in that order, the same filter array
        // is reused for each, and the first hit returns false.
        String selectFields = "id";
        QFilter personFilter = new QFilter("person.id","=",personId);
        QFilter datastatusFilter = new QFilter("datastatus","=","0");
        personFilter.and(datastatusFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pertsprophis");
        QFilter[] filters = {personFilter};
        DynamicObject perTsPropDy = serviceHelper.queryOriginalOne(selectFields,filters);
        if (perTsPropDy != null) {
            return false;
        }
        serviceHelper = new HRBaseServiceHelper("hers_pernontsprophis");
        DynamicObject perNonTsPropDy = serviceHelper.queryOriginalOne(selectFields,filters);
        if (perNonTsPropDy != null){
            return false;
        }
        serviceHelper = new HRBaseServiceHelper("hers_percrehis");
        DynamicObject perCreHisDy = serviceHelper.queryOriginalOne(selectFields,filters);
        if (perCreHisDy != null) {
            return false;
        }
        return true;
    }

}
