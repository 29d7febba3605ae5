/*
 * Reads and writes a person's basic data across hers_person, the two property tables
 * hers_pernontsprop and hers_pertsprop, the document table hers_percre and their history tables.
 * Current-row lookups filter on person.id, or on id for hers_person. History lookups come in two
 * forms: one takes the latest row by bsed, skipping datastatus "-1" and "-2"; the other takes the
 * row whose datastatus is "1". Update methods copy values from the caller's IFormView model onto
 * the fetched row and save it. The two property updates insert a new row when none exists yet for
 * the person.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description:查询人员基本数据表
 */
public class QueryPersonData {

    /**
     * 根据人员id查询无体温附表
     * @param personId
     * @return
     */
    public static DynamicObject queryPernontsprop(Long personId){

        HRBaseServiceHelper pntInfoHelper = new HRBaseServiceHelper("hers_pernontsprop");
        QFilter pntInfoIdFilter = new QFilter("person.id", "=",personId);

        QFilter[] pntInfoFilters = {pntInfoIdFilter};
        // birthdaytype is read here but is not in the update method's select list.
        DynamicObject pntInfo = pntInfoHelper.queryOriginalOne("person,nameen,formername,nativename,title,gender,birthday," +
                "age,height,bloodtype,symbolicanimals,constellation,beginservicedate," +
                "birthdaytype,enname,folk,julianbirthday,lunarcalendarbirthday,nationality",pntInfoFilters);
          return pntInfo;
    }

    /**
     * 根据人员id更新数据
     * @param personId
     * @param targetPage
     * @param fileds
     * @param view
     * @return
     */

    public static boolean updatePernontsprop(Long personId, String targetPage, String[] fileds, IFormView view) {
        // The entity queried, updated and saved is the targetPage argument.
        HRBaseServiceHelper dyHelper = new HRBaseServiceHelper(targetPage);
        QFilter dyIdFilter = new QFilter("person.id", "=",personId);
        QFilter[] dyFilters = {dyIdFilter};
            DynamicObject dy = dyHelper.queryOne("person,nameen,formername,nativename,title,gender,birthday," +
                    "age,height,bloodtype,symbolicanimals,constellation,beginservicedate," +
                    "enname,folk,julianbirthday,lunarcalendarbirthday,nationality",dyFilters);
            if (dy != null) {
            // Each name in fileds serves as both the form property and the entity field. In this
            // branch null form values are written, so a field emptied on the form is cleared on
            // the row.
            for(int i = 0;i<fileds.length;i++){
                Object value = view.getModel().getValue(fileds[i]);
                dy.set(fileds[i],value);
            }

            dyHelper.updateOne(dy);
            }
        else if(dy == null){
                // The new object always takes its type from hers_pernontsprop, whatever targetPage
                // is, and is then saved through the targetPage helper.
                dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hers_pernontsprop"));
                for(int i = 0;i<fileds.length;i++){
                    Object value = view.getModel().getValue(fileds[i]);
                    // Null form values are skipped on insert, so those fields stay at the new
                    // object's defaults.
                    if(value!=null) {
                        dy.set(fileds[i], value);
                    }
                }
                // person is set after the loop, so it overrides any person value copied from the
                // form.
                dy.set("person",personId);
                dyHelper.saveOne(dy);
            }
        // true is returned on both paths; save failures would surface only as exceptions.
        return true;
    }

    /**
     * 根据人员id查询带体温附表
     * @param personId
     * @return
     */
    public static DynamicObject queryPertsprop(Long personId){

        HRBaseServiceHelper tspropInfoHelper = new HRBaseServiceHelper("hers_pertsprop");
        QFilter tspropInfoIdFilter = new QFilter("person.id", "=",personId);

        QFilter[] tspropInfoFilters = {tspropInfoIdFilter};
        DynamicObject tspropInfo = tspropInfoHelper.queryOriginalOne("healthstatus,marriagestatus,procreatstatus",tspropInfoFilters);
        return tspropInfo;
    }

    /**
     * 根据人员id更新数据
     * @param personId
     * @param targetPage
     * @param fileds
     * @param view
     * @return
     */

    public static boolean updatePertsprop(Long personId, String targetPage, String[] fileds, IFormView view) {
        HRBaseServiceHelper dyHelper = new HRBaseServiceHelper(targetPage);
        QFilter dyIdFilter = new QFilter("person.id", "=",personId);
        QFilter[] dyFilters = {dyIdFilter};
            // Only healthstatus, marriagestatus and procreatstatus are selected, so fileds should
            // name only these fields.
            DynamicObject dy = dyHelper.queryOne("healthstatus,marriagestatus,procreatstatus",dyFilters);

            if(dy != null) {
                for (int i = 0; i < fileds.length; i++) {
                 Object value = view.getModel().getValue(fileds[i]);
                 // Unlike the non-temperature update, nulls are skipped on update too, so a value
                 // emptied on the form leaves the stored value unchanged.
                 if(value!=null){
                     dy.set(fileds[i], value);
                 }
                }
                dyHelper.updateOne(dy);
            }
            else if(dy == null){
                // As above, the type is fixed to hers_pertsprop while the save goes through the
                // targetPage helper, and person is set last.
                dy = new DynamicObject(MetadataServiceHelper.getDataEntityType("hers_pertsprop"));
                for(int i = 0;i<fileds.length;i++){
                    Object value = view.getModel().getValue(fileds[i]);
                    if(value!=null) {
                        dy.set(fileds[i], value);
                    }
                }
                dy.set("person",personId);
                dyHelper.saveOne(dy);
            }
        return true;
    }

    /**
     * 根据人员id查询证件信息表
     * @param personId
     * @return
     */
    public static DynamicObject queryPercre(Long personId){

        HRBaseServiceHelper creInfoHelper = new HRBaseServiceHelper("hers_percre");
        // No ismajor condition, so the single row returned may be any of the person's documents.
        QFilter creInfoIdFilter = new QFilter("person.id", "=",personId);

        QFilter[] creInfoFilters = {creInfoIdFilter};
        DynamicObject creInfo = creInfoHelper.queryOne("person,credentialstype,number,expirationdate,countrycode,ismajor," +
                "issuingauthority,region,isidentity",creInfoFilters);
        if (creInfo!=null){
            return creInfo;
        }
        return null;
    }

    /**
     * 根据人员id查询主证件信息
     * @param personId
     * @return
     */
    public static DynamicObject queryPeridentity(Long personId){

        HRBaseServiceHelper identityInfoHelper = new HRBaseServiceHelper("hers_percre");
        QFilter identityInfoIdFilter = new QFilter("person.id", "=",personId);
        // Restricting to ismajor "1" returns only the major document's number and type.
        QFilter isMajor = new QFilter("ismajor","=","1");
        identityInfoIdFilter.and(isMajor);

        QFilter[] identityInfoFilters = {identityInfoIdFilter};
        DynamicObject identityInfo = identityInfoHelper.queryOriginalOne("number,credentialstype",identityInfoFilters);
        return identityInfo;
    }

    /**
     * 根据人员id查询员工姓名
     * @param personId
     * @return
     */
    public static DynamicObject queryPersonName(Long personId) {
        HRBaseServiceHelper person = new HRBaseServiceHelper("hers_person");
        QFilter filter = new QFilter("id","=",personId);
        QFilter[] filters = {filter};
        DynamicObject dy = person.queryOriginalOne("name",filters);
        return dy;
    }

    /**
     * 更新人员姓名
     * @param personId
     * @param view
     * @return
     */

    public static boolean updatePersonName(Long personId, IFormView view) {
        // The person row is matched on its own id, not on person.id.
        HRBaseServiceHelper person = new HRBaseServiceHelper("hers_person");
        QFilter filter = new QFilter("id","=",personId);
        QFilter[] filters = {filter};
        DynamicObject dy = person.queryOne("name",filters);
        if (dy != null) {

            // The form property personname feeds the name field.
            dy.set("name",view.getModel().getValue("personname"));
            person.updateOne(dy);
        }
        // true is returned even when no person row was found and nothing was updated.
        return true;
    }

    /**
     * 查询人员信息最新的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPersonHis(String selectFields,Long personId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_personhis");
        // Person history rows are linked through bo rather than person.id.
        QFilter personFilter = new QFilter("bo", "=", personId);
        String orders = "bsed desc";
        // Skips datastatus "-1" and "-2" and keeps the single row with the latest bsed; null when
        // nothing is left.
        String[] status = {"-1", "-2"};
        QFilter statusFilter = new QFilter("datastatus", "not in", status);
        personFilter.and(statusFilter);
        DynamicObject[] dys = serviceHelper.query(selectFields, new QFilter[]{personFilter}, orders, 1);
        DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
        return dy;
    }

    /**
     * 查询人员信息最新的有效的历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPersonHisEffect(String selectFields,Long personId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_personhis");
        QFilter personFilter = new QFilter("bo", "=", personId);

        // Only rows with datastatus "1" qualify; no order is given, so no sorting decides between
        // several matches.
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        personFilter.and(datastatusFilter);
        QFilter[] filters = {personFilter};
        DynamicObject personDy = serviceHelper.queryOne(selectFields, filters);

        return personDy;
    }

    /**
     * 查询证件信息最新的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPerCreHis(String selectFields, Long personId){

        // Same filters and ordering as QueryPercreData.queryPerCreHis: the major document,
        // datastatus not "-1" or "-2", and the latest bsed first, limited to one row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_percrehis");
        QFilter personFilter = new QFilter("person.id", "=", personId);

        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        personFilter.and(isMajorFilter);
        String[] status = {"-1", "-2"};
        QFilter statusFilter = new QFilter("datastatus", "not in", status);
        personFilter.and(statusFilter);
        String orders = "bsed desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, new QFilter[]{personFilter}, orders, 1);
        DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
        return dy;
    }

    /**
     * 查询证件信息有效最近的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPerCreHisEffect(String selectFields, Long personId) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_percrehis");
        QFilter personFilter = new QFilter("person.id", "=", personId);
        QFilter isMajorFilter = new QFilter("ismajor","=","1");
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        // The three filters sit side by side in the array and must all hold: same person, major
        // document, datastatus "1".
        QFilter[] filters = {personFilter,isMajorFilter,datastatusFilter};
        DynamicObject perCreHisDy = serviceHelper.queryOne(selectFields, filters);

        return perCreHisDy;
    }

    /**
     * 查询带体温附表最近的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPerTsPropHis(String selectFields,Long personId){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pertsprophis");
        QFilter personFilter = new QFilter("person.id", "=", personId);

        // Same latest-by-bsed rule as the other history lookups, with no ismajor condition because
        // the property tables have none.
        String[] status = {"-1", "-2"};
        QFilter statusFilter = new QFilter("datastatus", "not in", status);
        personFilter.and(statusFilter);
        String orders = "bsed desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, new QFilter[]{personFilter}, orders, 1);
        DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
        return dy;
    }

    /**
     * 查询带体温附表按状态有效的历史
     * @param selectFields
     * @param personId
     * @return
     */

    public static DynamicObject queryPerTsPropHisEffect(String selectFields, Long personId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pertsprophis");
        QFilter personFilter = new QFilter("person.id", "=", personId);
        // Picks the row with datastatus "1" instead of the latest by bsed.
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        personFilter.and(datastatusFilter);
        QFilter[] filters = {personFilter};
        DynamicObject perTsPropDy = serviceHelper.queryOne(selectFields, filters);
        return perTsPropDy;
    }

    /**
     * 查询无体温附表最近的一条历史
     * @param selectFields
     * @param personId
     * @return
     */
    public static DynamicObject queryPerNonTsPropHis(String selectFields,Long personId){

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pernontsprophis");
        QFilter personFilter = new QFilter("person.id", "=", personId);

        // Latest non-temperature history row by bsed, skipping datastatus "-1" and "-2"; null when
        // none remain.
        String[] status = {"-1", "-2"};
        QFilter statusFilter = new QFilter("datastatus", "not in", status);
        personFilter.and(statusFilter);
        String orders = "bsed desc";
        DynamicObject[] dys = serviceHelper.query(selectFields, new QFilter[]{personFilter}, orders, 1);
        DynamicObject dy = (dys != null && dys.length > 0) ? dys[0] : null;
        return dy;
    }

    /**
     * 查询无体温附表按状态有效的历史
     * @param selectFields
     * @param personId
     * @return
     */

    public static DynamicObject queryPerNonTsPropHisEffect(String selectFields, Long personId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pernontsprophis");
        QFilter personFilter = new QFilter("person.id", "=", personId);
        // Only a row with datastatus "1" is returned; the select list comes entirely from the
        // caller.
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        personFilter.and(datastatusFilter);
        QFilter[] filters = {personFilter};
        DynamicObject perNonTsPropDy = serviceHelper.queryOne(selectFields, filters);
        return perNonTsPropDy;
    }

}
