/*
 * Handles the hers_completefield rows attached to a plan detail: queryCompleteItems lists their
 * item, percent, key, name, preset and table fields, and deleteCompleteFieldData removes them.
 */
package kd.hr.hers.business.file.dataservice.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 取综合完成情况计划的方案项
 **/
public class QueryCompleteFieldData {



    public static DynamicObject[] queryCompleteItems(Long id) {

        String fields = "plandetail,completeitem,percent,completeitemkey,completeitemname,preset,tablename";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_completefield");
        // The match is on plandetail, not on the row's own id, so one call covers every field row
        // of that detail.
        QFilter IdFilter = new QFilter("plandetail", "=", id);
        QFilter[] filter = {IdFilter};
        DynamicObject[] labInfo = helper.query(fields, filter);
        if (labInfo != null) {
            return labInfo;
        }
        return null;
    }

    public static void deleteCompleteFieldData(Long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_completefield");
        // Like the query above, this deletes every row of the plan detail in one call.
        QFilter filter = new QFilter("plandetail", "=", id);
        QFilter[] filters = {filter};
        helper.deleteByFilter(filters);

    }
}
