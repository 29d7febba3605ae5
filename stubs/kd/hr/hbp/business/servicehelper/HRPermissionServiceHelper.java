// Stand-in for the host platform: HR permission checks, which grant: every org of the store is permitted.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.entity.filter.PermissionFilterUtil;

public class HRPermissionServiceHelper {
    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        return true;
    }

    public static boolean hasPerm(Long userId, String appId, String entityName, String permItemId) {
        return true;
    }

    public static List<Long> getPermHROrgs(String appId, String entityName) {
        return PermissionFilterUtil.getMainOrgIds(null, entityName);
    }

    public static List<Long> getPermHROrgs(Long userId, String appId, String entityName) {
        return PermissionFilterUtil.getMainOrgIds(null, entityName);
    }
}
