/*
 * Checks operation permissions on an entity by mapping an operation key to a fixed permission item
 * id and asking HRPermissionServiceHelper under a single application id.
 */
package kd.hr.hers.business.file.servicehelper;

import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;

public class EmpFilePermissionServiceHelper {

    /**
     * Checks the operation keys new, modify, delete, importdata, exportlist and exportlist_expt
     * against their items, with exportlist and exportlist_expt sharing one item. Any other key,
     * including null, returns true without a check.
     */
    public static boolean hasOpPerm(FormOperate formOperate, String entityName) {
        if ("new".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "47156aff000000ac");
        } else if ("exportlist_expt".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4730fc9f000004ae");
        } else if ("modify".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4715a0df000000ac");
        } else if ("delete".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4715e1f1000000ac");
        } else if ("exportlist".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4730fc9f000004ae");
        } else if ("importdata".equals(formOperate.getOperateKey())) {
            return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4730fc9f000003ae");
        } 
        return true;
    }

    /**
     * hasNewPerm, hasModifyPerm and hasDeletePerm use the same item ids as the matching branches
     * of hasOpPerm. A changed id must therefore be updated in both places.
     */
    public static boolean hasNewPerm(String entityName) {
        return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "47156aff000000ac");
    }

    public static boolean hasModifyPerm(String entityName) {
        return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4715a0df000000ac");
    }

    public static boolean hasDeletePerm(String entityName) {
        return HRPermissionServiceHelper.hasPerm("1830FD9OF/PY", entityName, "4715e1f1000000ac");
    }
}
