/*
 * Finds a person's primary position-and-organisation relation in hers_empposorgrel and returns the
 * fields the caller names for the first match, or null when none exists.
 */
package kd.hr.hers.business.file.dataservice.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryDepempData {


    public static DynamicObject queryDepempInfo(String queryFileds, Long personId){

        HRBaseServiceHelper depInfoHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter depInfoIdFilter = new QFilter("person.id", "=", personId);
        // isprimary = 1 restricts the lookup to the main assignment, so a person with several
        // relations still yields one row.
        QFilter statusFilter = new QFilter("isprimary", "=", "1");
        depInfoIdFilter.and(statusFilter);
        QFilter[] depInfoFilters = {depInfoIdFilter};
        DynamicObject depInfo = depInfoHelper.queryOne(queryFileds, depInfoFilters);
        if(depInfo!=null){
            return depInfo;
        }
        return null;
    }

}
