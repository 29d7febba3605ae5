/*
 * Entry point for reading a person's basic information. Only getPersonBasicInfo(Long) does any
 * work, delegating to the person data instance from HersDataFactory. The other methods return null
 * for any input, so callers must handle a null result.
 */
package kd.hr.hers.business.file.servicehelper;

import java.util.List;
import java.util.Map;

import kd.hr.hers.business.file.dataservice.person.factory.HersDataFactory;

/**
 * 人员基本信息
 **/
public class PersonFileMServiceHelper {

    public static Map<String, Object> getPersonBasicInfo(Long personId) {
        // Passes back whatever queryPersonBasicInfoByPersonID returns, with no filtering here.
        return HersDataFactory.getPersonDataInstance().queryPersonBasicInfoByPersonID(personId);
    }

    public static Map<String, Object> getPersonBasicInfo(Long personId, Long adminOrgId) {
        return null;
    }


    /**
     * 获取上级领导信息
     */
    public static List<Map<String, Object>> getSuperiorLeadersInfo(Long personId) {
        return null;
    }

    /**
     * 获取分管人信息
     */
    public static List<Map<String, Object>> getPersonInChargeInfo(Long personId) {
        return null;
    }

    /**
     * 获取个人档案top信息
     */
    public static Map<String, Object> getPersonalFileTopInfo(Long personId) {
        return null;
    }
}
