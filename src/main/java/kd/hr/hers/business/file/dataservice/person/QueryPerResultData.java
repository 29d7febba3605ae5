/*
 * Looks up one hers_completelist record by its id and returns only its person field.
 */
package kd.hr.hers.business.file.dataservice.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryPerResultData {
    public static   DynamicObject queryPersonInfo(Long id){

        HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hers_completelist");
        QFilter personInfoIdFilter = new QFilter("id", QCP.equals, id);
        QFilter[] personInfoFilters = {personInfoIdFilter};
        // The queried object is returned in both branches, so the result is null when no record
        // matches.
        DynamicObject percentResult = personHelper.queryOne("person", personInfoFilters);
        if (percentResult != null) {
            return percentResult;
        } else {
            return null;
        }
    }
}
