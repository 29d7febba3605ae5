/*
 * Looks up a person's identity documents: all current records from hers_perimmcre, all history
 * records from hers_perimmcrehis, or one current record by its own id. Each method selects the
 * same eleven fields and returns the query result as it is, null included.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryImmigrationData {
    /**
     * 查询证件信息
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryPersonImmiInfo(Long personId){

        String fileds = "person,immigratetype,imminumber,signdate,enddate,signaddress,signorg,savestatus,countrycode,displayname,description";
        HRBaseServiceHelper immiHelper = new HRBaseServiceHelper("hers_perimmcre");
        // The filter is on person.id, so a person with several documents yields several objects,
        // in no order set here.
        QFilter immiIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] immiFilters = {immiIdFilter};
        DynamicObject[] immiInfo = immiHelper.query(fileds, immiFilters);
        if (immiInfo != null) {
            return immiInfo;
        } else {
            return null;
        }
    }
    /**
     * 查询证件信息历史
     * @param personId
     * @return
     */
    public static   DynamicObject[] queryPersonImmiHisInfo(Long personId){

        String fileds = "person,immigratetype,imminumber,signdate,enddate,signaddress,signorg,savestatus,countrycode,displayname,description";
        // History rows come from a separate entity with the same field names, so the same field
        // string serves both methods.
        HRBaseServiceHelper immiHelper = new HRBaseServiceHelper("hers_perimmcrehis");
        QFilter immiIdFilter = new QFilter("person.id", QCP.equals, personId);
        QFilter[] immiFilters = {immiIdFilter};
        DynamicObject[] immiInfo = immiHelper.query(fileds, immiFilters);
        if (immiInfo != null) {
            return immiInfo;
        } else {
            return null;
        }
    }

    /**
     * 查询单条证件信息
     * @param id
     * @return
     */
    public static   DynamicObject queryOneImmiInfo(Long id){
        String fileds = "person,immigratetype,imminumber,signdate,enddate,signaddress," +
                "signorg,savestatus,countrycode,displayname,description";
        HRBaseServiceHelper immiHelper = new HRBaseServiceHelper("hers_perimmcre");
        // Here the filter is on the record id, not the person, so a single object is read with
        // queryOne.
        QFilter immiIdFilter = new QFilter("id", QCP.equals, id);
        QFilter[] immiFilters = {immiIdFilter};
        DynamicObject immiInfo = immiHelper.queryOne(fileds, immiFilters);
        if (immiInfo != null) {
            return immiInfo;
        } else {
            return null;
        }
    }
}
