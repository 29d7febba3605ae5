/*
 * Reads and updates a person's document rows in hers_percre, its history in hers_percrehis, and a
 * related panel number in hbss_relatepanelset, all through HRBaseServiceHelper and QFilter
 * conditions. Most lookups key on person.id, and several narrow to the row whose ismajor is "1",
 * the person's major document. The update methods read a row first, change fields on that
 * DynamicObject, then write it back with updateOne, so nothing is written when the read finds no
 * row. Form values reach the data only through the IFormView model passed in by the caller.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryPercreData {

    /**
     * 根据人员id查询证件信息
     * @param personId
     * @return
     */
    public static DynamicObject queryPercreInfo(Long personId){

        String filds = "person,credentialstype,percardname,number,expirationdate,countrycode,ismajor,issuingauthority," +
                "region,isidentity,isnofixedterm,description";

        // The select list includes percardname, isnofixedterm and description, which the update
        // method's list leaves out.
        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper("hers_percre");
        QFilter percreInfoIdFilter = new QFilter("person.id", "=",personId);
        //判断是否是证件主信息
        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        // The ismajor condition is joined onto the person filter, so only the person's major
        // document row can match.
        percreInfoIdFilter.and(isMajorFilter);
        QFilter[] percreInfoFilters = {percreInfoIdFilter};
        DynamicObject percreInfo = percreInfoHelper.queryOne(filds,percreInfoFilters);
        if (percreInfo!=null){
            return percreInfo;
        }
        return null;
    }

    /**
     * 更新证件信息表
     * @param personId
     * @param fileds
     * @param properties
     * @param view
     */
    public static void updatePercreData(Long personId,String[] fileds,String[] properties, IFormView view){
        String filds = "person,credentialstype,number,expirationdate,countrycode,ismajor,issuingauthority," +
                "region,isidentity";
        HRBaseServiceHelper dyHelper = new HRBaseServiceHelper("hers_percre");
        QFilter dyIdFilter = new QFilter("person.id", "=",personId);
        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        dyIdFilter.and(isMajorFilter);
        QFilter[] dyFilters = {dyIdFilter};
        DynamicObject percreInfo = dyHelper.queryOne(filds,dyFilters);
        if (percreInfo == null) {
            return;
        }

        // fileds and properties are paired by index: fileds[i] is the entity field and
        // properties[i] is the form property read for it, e.g. fileds {"number"} with properties
        // {"idno"} copies the form's idno value into number. properties must be at least as long
        // as fileds, or the loop throws ArrayIndexOutOfBoundsException. Null form values are
        // written too, clearing the field.
        for(int i = 0;i<fileds.length;i++){
            percreInfo.set(fileds[i],view.getModel().getValue(properties[i]));
        }

        dyHelper.updateOne(percreInfo);
    }

    /**
     * 根据人员id查询证件信息
     * @param personId
     * @return
     */
    public static DynamicObject[] queryPercre(Long personId){

        String fileds = "percardname,person,credentialstype,number,expirationdate,countrycode,ismajor,issuingauthority," +
                "region,isidentity,isnofixedterm,description";

        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper("hers_percre");
        // No ismajor condition here, so every document row of the person is returned, major or
        // not.
        QFilter percreInfoIdFilter = new QFilter("person.id", "=",personId);

        QFilter[] percreInfoFilters = {percreInfoIdFilter};
        DynamicObject[] percreInfo = percreInfoHelper.query(fileds,percreInfoFilters);
        if (percreInfo!=null){
            return percreInfo;
        }
        return null;
    }

    /**
     * 根据人员id查询除指定证件外的主证件信息
     * @param personId
     * @param pkId
     * @return
     */
    public static DynamicObject queryPercreInfo(Long personId,Long pkId){

        String filds = "person,credentialstype,number,expirationdate,countrycode,ismajor,issuingauthority," +
                "region,isidentity";

        HRBaseServiceHelper percreInfoHelper = new HRBaseServiceHelper("hers_percre");
        QFilter percreInfoIdFilter = new QFilter("person.id", "=",personId);
        //判断是否是证件主信息
        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        percreInfoIdFilter.and(isMajorFilter);

        // With a pkId, the row with that id is excluded, so the result is another major row of the
        // same person. With a null pkId, this matches the one-argument lookup but reads fewer
        // fields.
        if (pkId!=null) {
            QFilter pkid = new QFilter("id","!=",pkId);
            percreInfoIdFilter.and(pkid);
        }

        QFilter[] percreInfoFilters = {percreInfoIdFilter};
        DynamicObject percreInfo = percreInfoHelper.queryOne(filds,percreInfoFilters);
        if (percreInfo!=null){
            return percreInfo;
        }
        return null;
    }

    /**
     * Looks for a row of the person still flagged major other than pkId and resets its ismajor to
     * "0". When no such row exists, nothing is written.
     */
    public static void updateIsmajor(Long personId,Long pkId){
        String fileds = "person,credentialstype,number,expirationdate,countrycode,ismajor,issuingauthority," +
                "region,isidentity";
        HRBaseServiceHelper dyHelper = new HRBaseServiceHelper("hers_percre");
        QFilter dyIdFilter = new QFilter("person.id", "=",personId);
        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        dyIdFilter.and(isMajorFilter);
        if(pkId != null){
            QFilter pkid = new QFilter("id","!=",pkId);
            dyIdFilter.and(pkid);
        }
        QFilter[] dyFilters = {dyIdFilter};
        DynamicObject percreInfo = dyHelper.queryOne(fileds,dyFilters);
        if (percreInfo!=null) {
            percreInfo.set("ismajor","0");

            dyHelper.updateOne(percreInfo);
        }
    }

    /**
     * 查询证件信息最新的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPerCreHis(String selectFields, Long personId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_percrehis");
        String orders = "bsed desc";
        QFilter personFilter = new QFilter("person.id", "=", personId);
        QFilter isMajorFilter = new QFilter("ismajor", "=", "1");
        personFilter.and(isMajorFilter);
        // Rows whose datastatus is "-1" or "-2" are skipped. Sorting by bsed descending with a
        // limit of 1 keeps the row with the latest bsed. For example, given three rows with
        // datastatus 1, -1 and 0 and rising bsed, the -1 row is dropped and the 0 row is returned.
        String[] status = {"-1", "-2"};
        QFilter statusFilter = new QFilter("datastatus", "not in", status);
        personFilter.and(statusFilter);
        DynamicObject[] perCreDys = serviceHelper.query(selectFields, new QFilter[]{personFilter}, orders, 1);
        // An empty or null result gives null rather than an exception.
        DynamicObject dy = (perCreDys != null && perCreDys.length > 0) ? perCreDys[0] : null;
        return dy;
    }

    /**
     * 根据人员和证件类别查询hers_percre
     * @param personId
     * @param credentialsType
     * @return
     */
    public static DynamicObject queryPercreByCreType(Long personId, String credentialsType){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_percre");
        QFilter personFilter = new QFilter("person.id", "=", personId);
        // The two filters in the array must both hold; credentialsType is compared with the id of
        // the credential type, and only id and number are read.
        QFilter creType = new QFilter("credentialstype.id", "=", credentialsType);
        QFilter[] filters = {personFilter, creType};
        DynamicObject percreInfo = serviceHelper.queryOriginalOne("id, number", filters);
        return percreInfo;
    }

    /**
     * 根据页面信息和实体类型查询关联面板编码
     * @param entityTypeId
     * @param pageInfo
     * @return
     */
    public static String queryRelatePanelSetNumber(String entityTypeId, String pageInfo){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_relatepanelset");
        QFilter pageInfoFilter = new QFilter("pageinfo", "=", pageInfo);
        QFilter entityTypeFilter = new QFilter("entitytype", "=", entityTypeId);
        QFilter[] filters = {pageInfoFilter, entityTypeFilter};
        DynamicObject relatePanelSetObj = serviceHelper.queryOriginalOne("id, number", filters);
        // When no panel setting matches both the page and the entity type, an empty string is
        // returned instead of null.
        return relatePanelSetObj != null ? relatePanelSetObj.getString("number") : "";
    }
}
