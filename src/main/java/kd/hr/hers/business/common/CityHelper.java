package kd.hr.hers.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * look up city names in the admin division table
 *
 */
public class CityHelper {

    // service call helper
    public static final HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_admindivision");

    /**
     * get name of a city
     *
     * @param cityId city id
     * @return city name
     */
    public static String getName(String cityId) {
        if (HRStringUtils.isEmpty(cityId)) {
            return "";
        }
        DynamicObject object = helper.queryOriginalOne("name", cityId);
        return object == null ? "" : object.getString("name");
    }

    /**
     * get full name of a city
     *
     * @param cityId city id
     * @return city full name
     */
    public static String getFullName(String cityId) {
        if (HRStringUtils.isEmpty(cityId)) {
            return "";
        }
        DynamicObject object = helper.queryOriginalOne("fullname", cityId);
        return object == null ? "" : object.getString("fullname");
    }
}
