/*
 * Read-only queries for regularization screens: apply info and regularization status for one
 * employee, labor-relation status for many employees, and a reusable filter that selects probation
 * employees. Each method builds its own service helper for the entity it reads, and the methods
 * share no state.
 */
package kd.hr.hers.business.reg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 个性单据特殊代码处理工具类
 */
public class RegPeronalBillHelper {

    /**
     * filter is the comparison operator applied to auditstatus; when auditStatus is null or empty,
     * only the employee condition is used.
     */
    public static DynamicObject[] queryRegApplyInfo(Long employeeId, String filter, String auditStatus) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regapplysource");
        QFilter idFilter = new QFilter("bemployee", QCP.equals, employeeId);
        QFilter[] filters = new QFilter[]{idFilter};
        if (!HRStringUtils.isEmpty(auditStatus)) {
            QFilter statusFilter = new QFilter("auditstatus", filter, auditStatus);
            filters = new QFilter[]{idFilter, statusFilter};
        }
        String select = "id,regcategory,regcomment,effectdate";
        return serviceHelper.query(select, filters);

    }

    public static Map<String, String> queryLaborRelStatusByEmployeeId(List<Long> employeeIds) {
        //初始化
        Map<String, String> result = new HashMap<>(employeeIds.size());
        for (Long personId : employeeIds) {
            if (personId == null) {
                continue;
            }
            result.put(personId.toString(), "");
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter idFilter = new QFilter("employee", QCP.in, employeeIds);
        QFilter[] filters = new QFilter[]{idFilter};
        String select = "id,person,laborrelstatus.id,employee.id";
        DynamicObject[] empentrelInfos = serviceHelper.query(select, filters);
        // Each relation row overwrites its employee's entry with the status id as text, or with an
        // empty string when the status is absent; if one employee has several rows, the last one
        // read wins.
        for (DynamicObject empentrel : empentrelInfos) {
            long employeeId = empentrel.getLong("employee.id");
            String laborRelStatus = empentrel.get("laborrelstatus.id") != null ? empentrel.get("laborrelstatus.id").toString() : "";
            result.put(Long.toString(employeeId), laborRelStatus);
        }
        return result;
    }

    /**
     * 查询转正状态
     * @param employeeId
     * @return 返回转正的基础状态
     */
    public static String queryRegularStatus(Long employeeId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regprocess");
        QFilter personFilter = new QFilter("bemployee", QCP.equals, employeeId);
        String select = "id,regstatus,bemployee";
        DynamicObject regProcess = serviceHelper.queryOne(select, new QFilter[]{personFilter});
        // Returns the regstatus of the employee's process row, or an empty string when there is
        // none.
        if (regProcess != null) {
            String regStatus = (String) regProcess.get("regstatus");
            return regStatus;
        }
        return "";
    }


    /**
     * 获取试用期人员的过滤条件
     * @return QFilter
     */
    public static QFilter getProbationFilter() {
        List<Long> laborStatus = new ArrayList<>();
        laborStatus.add(10102010L);
        laborStatus.add(10102020L);
        laborStatus.add(10203010L);
        // Labor status must be one of these three fixed ids.
        QFilter laborStatusFilter = new QFilter("hers_empentrel.laborrelstatus.id", QCP.in, laborStatus);
        QFilter statusFilter = new QFilter("status", QCP.equals, "1");
        QFilter quitStatusFilter = new QFilter("hers_quitfile.enable", QCP.equals, "1");
        // statusFilter and quitStatusFilter are built by calling and and or on the objects
        // themselves without keeping the return values, to express status "1", or an enabled quit
        // file with status "-1".
        quitStatusFilter.and(new QFilter("status", QCP.equals, "-1"));
        statusFilter.or(quitStatusFilter);
        // The probation flag, file type 1010, labor status, status part and primary position
        // relation must all hold for an employee to match.
        QFilter probationFilter = new QFilter("hers_empentrel.isprobation", QCP.equals, true)
                .and("filetype", QCP.in, new Long[]{1010L})
                .and(laborStatusFilter).and(statusFilter)
                .and("hers_empposorgrel.isprimary", QCP.equals, true);
        return probationFilter;
    }


}
