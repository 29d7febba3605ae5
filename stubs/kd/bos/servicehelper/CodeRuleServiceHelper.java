// Stand-in for the host platform: bill numbers from a counter per entity (older entry point).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
    }
}
