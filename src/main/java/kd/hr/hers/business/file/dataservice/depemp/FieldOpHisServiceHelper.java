/*
 * Reads the hers_fieldoperationhis rows of one person that are still in the NOT_VALID state
 * (status 0). One method reduces them to the latest modifytime. The other reports whether any of
 * them has a number equal to a given page number.
 */
package kd.hr.hers.business.file.dataservice.depemp;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.common.FieldOpStatus;

public class FieldOpHisServiceHelper {

    public static Date queryModifyDate(long personId) {

        String fileds = "number,fieldstatus,modifytime,person";

        HRBaseServiceHelper modifyDateHelper = new HRBaseServiceHelper("hers_fieldoperationhis");
        QFilter modifyDateFilter = new QFilter("fieldstatus","=",FieldOpStatus.NOT_VALID.getStatus());
        QFilter personFilter = new QFilter("person","=",personId + "");
        QFilter[] modifyDateFilters = {modifyDateFilter,personFilter};

        DynamicObject[] dys= modifyDateHelper.query(fileds,modifyDateFilters);
        // An empty result array passes this check, and the loop then leaves recentDate null, so
        // callers get null both when nothing is pending and when the query returns null.
        if (dys == null){
            return null;
        }

        //存在多条待审核字段维护记录时，取最近的修改时间
        Date recentDate  = null;
        for (DynamicObject dy: dys) {
            // Keeps the largest modifytime: for rows with times T1, T3 and T2 in that order,
            // recentDate becomes T1, then T3, and T2 is skipped because it compares lower.
            if (recentDate == null){
                recentDate = dy.getDate("modifytime");
            }else if (dy.getDate("modifytime").compareTo(recentDate) > 0){
                recentDate = dy.getDate("modifytime");
            }

        }

        return recentDate;
    }

    /**
     * 检查页面是否变化，未审核状态
     * @param personId
     * @param pageNumber
     * @return
     */
    public static boolean isPageChanged(long personId, String pageNumber) {
        String fileds = "number,fieldstatus,modifytime,person";

        HRBaseServiceHelper modifyDateHelper = new HRBaseServiceHelper("hers_fieldoperationhis");
        QFilter modifyDateFilter = new QFilter("fieldstatus","=",FieldOpStatus.NOT_VALID.getStatus());
        QFilter personFilter = new QFilter("person","=",personId + "");
        QFilter[] modifyDateFilters = {modifyDateFilter,personFilter};

        DynamicObject[] dys= modifyDateHelper.query(fileds,modifyDateFilters);

        // The page number is matched against the number field of each pending row, and one match
        // is enough to return true.
        long count = Arrays.asList(dys).stream().filter(x -> pageNumber.equals(x.getString("number"))).count();

        return count != 0;
    }
}
