/*
 * Loads one hers_completeitem record by primary key through HRBaseServiceHelper with id, number,
 * name, entityidentity and singlerow, returning that row or null when queryOne finds none.
 */
package kd.hr.hers.business.file.dataservice.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryComItemData {


    public static DynamicObject queryComItemData(Long id){

        String fields = "id,number,name,entityidentity,singlerow";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_completeitem");
        QFilter filter = new QFilter("id", "=", id);
        QFilter[] filters = {filter};
        DynamicObject labInfo = helper.queryOne(fields, filters);
        if (labInfo!=null){
            return labInfo;
        }
        return null;
    }

}
