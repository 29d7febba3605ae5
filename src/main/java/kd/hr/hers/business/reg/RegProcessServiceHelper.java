/*
 * Keeps one registration-process record per employee in the hers_regprocess entity and copies
 * status changes to the probation entities. Each public method loads the employee's process
 * record, or builds a new one, through queryProcessByEmp or queryProcessByEmps. It then sets a
 * status or reminder field and saves the record with the shared processServiceHelper. The reg, ask
 * and exam methods then pass the same status to updateEmpProbation, which writes it to matching
 * hers_empprobationhis and hers_empprobation rows; the reminder methods stop after the process
 * save. The batch variants expect personIds to line up by index with employees.
 */
package kd.hr.hers.business.reg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class RegProcessServiceHelper {

    private static final String PAGE_REGPROCESS = "hers_regprocess";
    private static final String PAGE_HERS_EMPPROBATION = "hers_empprobation";
    private static final String PAGE_HERS_EMPPROBATIONHIS = "hers_empprobationhis";

    /**
     * Shared by every method here, and public, so other code works with the same process entity;
     * the probation entities instead get a fresh helper on each updateEmpProbation call.
     */
    public static final HRBaseServiceHelper processServiceHelper = new HRBaseServiceHelper(
            PAGE_REGPROCESS);


    public static void updateWhenReg(long employee, long personId, boolean isDirectReg,
                                     String status) {
        // The lookup selects only regstatus and isdirectreg. An employee with no process record
        // gets a newly built one, so the first call for an employee also creates the record.
        DynamicObject processObject = queryProcessByEmp(employee, personId,
                "regstatus,isdirectreg");
        processObject.set("regstatus", status);
        processObject.set("isdirectreg", isDirectReg);

        processServiceHelper.saveOne(processObject);

        List<Long> employees = new ArrayList<>();
        employees.add(employee);
        // Null ask and exam arguments make updateEmpProbation skip those fields, so only regstatus
        // changes on the probation rows.
        updateEmpProbation(employees, status, null, null);
    }

    /**
     * 批量更新员工的转正完成状态
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     * @param isDirectReg 是否直接转正
     * @param status 转正完成状态
     */
    public static void updateWhenRegBatch(List<Long> employees, List<Long> personIds, boolean isDirectReg,
                                          String status) {
        // Employees that have no process record get a new one, and all records, loaded and new, go
        // to a single save call.
        DynamicObjectCollection processObjects = queryProcessByEmps(employees, personIds);
        for (DynamicObject processObject : processObjects) {
            processObject.set("regstatus", status);
            processObject.set("isdirectreg", isDirectReg);
        }
        processServiceHelper.save(processObjects);

        // The whole employee list is passed on, including employees whose process record was only
        // just created.
        updateEmpProbation(employees, status, null, null);
    }

    /**
     * Same flow as updateWhenReg but for askstatus; the status goes in the ask position, so only
     * askstatus changes on the probation rows.
     */
    public static void updateWhenAsk(long employee, long personId, String status) {
        DynamicObject processObject = queryProcessByEmp(employee, personId,
                "askstatus");
        processObject.set("askstatus", status);

        processServiceHelper.saveOne(processObject);

        List<Long> employees = new ArrayList<>();
        employees.add(employee);
        updateEmpProbation(employees, null, status, null);
    }

    /**
     * 批量更新员工的评价完成状态
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     * @param status 评价完成状态
     */
    public static void updateWhenAskBatch(List<Long> employees, List<Long> personIds, String status) {
        DynamicObjectCollection processObjects = queryProcessByEmps(employees, personIds);
        for (DynamicObject processObject : processObjects) {
            processObject.set("askstatus", status);
        }
        processServiceHelper.save(processObjects);

        updateEmpProbation(employees, null, status, null);
    }

    /**
     * Exam counterpart: sets examstatus on the process record and passes the status in the third
     * position, so only examstatus changes on the probation rows.
     */
    public static void updateWhenExam(long employee, long personId, String status) {
        DynamicObject processObject = queryProcessByEmp(employee, personId,
                "examstatus");
        processObject.set("examstatus", status);

        processServiceHelper.saveOne(processObject);

        List<Long> employees = new ArrayList<>();
        employees.add(employee);
        updateEmpProbation(employees, null, null, status);
    }

    /**
     * 批量更新员工的考核完成状态
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     * @param status 考核完成状态
     */
    public static void updateWhenExamBatch(List<Long> employees, List<Long> personIds, String status) {
        DynamicObjectCollection processObjects = queryProcessByEmps(employees, personIds);
        for (DynamicObject processObject : processObjects) {
            processObject.set("examstatus", status);
        }
        processServiceHelper.save(processObjects);

        updateEmpProbation(employees, null, null, status);
    }

    /**
     * Marks the ask reminder as sent, with the current time; unlike the status methods, it leaves
     * the probation entities unchanged.
     */
    public static void updateWhenAskRemind(long employee, long personId) {
        DynamicObject processObject = queryProcessByEmp(employee, personId,
                "isaskremind,askremindtime");
        processObject.set("isaskremind", true);
        processObject.set("askremindtime", new Date());

        processServiceHelper.saveOne(processObject);
    }

    /**
     * 批量更新员工的评价提醒状态
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     */
    public static void updateWhenAskRemindBatch(List<Long> employees, List<Long> personIds) {
        DynamicObjectCollection processObjects = queryProcessByEmps(employees, personIds);
        for (DynamicObject processObject : processObjects) {
            processObject.set("isaskremind", true);
            // A new Date is created for each record, so timestamps within one batch can differ by
            // the time the loop takes.
            processObject.set("askremindtime", new Date());
        }
        processServiceHelper.save(processObjects);
    }

    /**
     * Exam counterpart of updateWhenAskRemind; it also leaves the probation entities alone.
     */
    public static void updateWhenExamRemind(long employee, long personId) {
        DynamicObject processObject = queryProcessByEmp(employee, personId,
                "isexamremind,examremindtime");
        processObject.set("isexamremind", true);
        processObject.set("examremindtime", new Date());

        processServiceHelper.saveOne(processObject);
    }

    /**
     * 批量更新员工的考核提醒状态
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     */
    public static void updateWhenExamRemindBatch(List<Long> employees, List<Long> personIds) {
        DynamicObjectCollection processObjects = queryProcessByEmps(employees, personIds);
        for (DynamicObject processObject : processObjects) {
            processObject.set("isexamremind", true);
            processObject.set("examremindtime", new Date());
        }
        processServiceHelper.save(processObjects);
    }

    /**
     * Writes each non-empty status argument first to the probation history rows, then to the
     * current probation rows, of the given employees. A null or empty argument leaves that field
     * unchanged, so a call with (list, "x", null, null) changes only regstatus. Only queried rows
     * are changed, so an employee with no probation rows is skipped.
     */
    private static void updateEmpProbation(List<Long> employees, String regsStatus,
                                           String askStatus, String examStatus) {
        String statusFiled = "regstatus,askstatus,examstatus";
        QFilter employeeFilter = new QFilter("employee", QCP.in, employees);
        // History rows are limited to datastatus "0" or "1"; the current-probation query below
        // uses only the employee filter.
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "0").or("datastatus", QCP.equals, "1");
        HRBaseServiceHelper probationHisService = new HRBaseServiceHelper(
                PAGE_HERS_EMPPROBATIONHIS);
        DynamicObject[] hisObjects = probationHisService.query(statusFiled,
                new QFilter[]{employeeFilter, dataStatusFilter});
        for (DynamicObject hisObject : hisObjects) {
            if (!HRStringUtils.isEmpty(regsStatus)) {
                hisObject.set("regstatus", regsStatus);
            }
            if (!HRStringUtils.isEmpty(askStatus)) {
                hisObject.set("askstatus", askStatus);
            }
            if (!HRStringUtils.isEmpty(examStatus)) {
                hisObject.set("examstatus", examStatus);
            }
        }
        // History rows are written before the current probation records are looked up.
        probationHisService.update(hisObjects);

        HRBaseServiceHelper probationService = new HRBaseServiceHelper(
                PAGE_HERS_EMPPROBATION);
        // Reuses employeeFilter from the history query, with no datastatus condition.
        DynamicObject[] objects = probationService.query(statusFiled, new QFilter[]{employeeFilter});
        for (DynamicObject object : objects) {
            if (!HRStringUtils.isEmpty(regsStatus)) {
                object.set("regstatus", regsStatus);
            }
            if (!HRStringUtils.isEmpty(askStatus)) {
                object.set("askstatus", askStatus);
            }
            if (!HRStringUtils.isEmpty(examStatus)) {
                object.set("examstatus", examStatus);
            }
        }

        probationService.update(objects);
    }

    /**
     * 查找员工的流程实例信息,如果没有则生成一个空的实例
     *
     * @param employee         员工
     * @param personId         人员
     * @param selectProperties DynamicObject对象中需要查询的字段属性
     * @return DynamicObject
     */
    private static DynamicObject queryProcessByEmp(long employee, long personId,
                                                   String selectProperties) {
        // Matches on bemployee only; personId is used just to fill in a newly generated record.
        QFilter filter = new QFilter("bemployee", QCP.equals, employee);
        DynamicObject processObject = processServiceHelper
                .queryOne(selectProperties, new QFilter[]{filter});
        // A generated record is not saved here; callers save it after setting their own fields.
        if (processObject == null) {
            processObject = processServiceHelper.generateEmptyDynamicObject();
            processObject.set("bemployee", employee);
            processObject.set("person", personId);
        }
        return processObject;
    }

    /**
     * 适用批量更新员工的转正完成状态、评价完成状态、考核完成状态和提醒状态
     * 查找员工的流程实例信息，如果没有则生成一个空的实例
     *
     * @param employees 员工id的集合
     * @param personIds 人员person的id集合
     * @return DynamicObjectCollection
     */
    private static DynamicObjectCollection queryProcessByEmps(List<Long> employees, List<Long> personIds) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Unlike queryProcessByEmp, this loads whole objects rather than a list of selected
        // fields.
        QFilter filter = new QFilter("bemployee", QCP.in, employees);
        DynamicObject[] processObjects = processServiceHelper
                .loadDynamicObjectArray(new QFilter[]{filter});

        // Holds the employees that already have a process record, so the loop below generates only
        // the rest. Example: employees [11, 12, 13] with a record only for 12 yields the loaded
        // record for 12 first, then new records for 11 with personIds.get(0) and for 13 with
        // personIds.get(2).
        List<Long> existProcessEmps = new ArrayList<>(processObjects.length);
        for (DynamicObject processObject : processObjects) {
            result.add(processObject);
            existProcessEmps.add(processObject.getLong("bemployee"));
        }
        int size = employees.size();
        for (int i = 0; i < size; i++) {
            Long employee = employees.get(i);
            // An employee listed twice without a stored record gets two generated records, because
            // existProcessEmps is not updated inside this loop.
            if (!existProcessEmps.contains(employee)) {
                DynamicObject processObject = processServiceHelper.generateEmptyDynamicObject();
                processObject.set("bemployee", employee);
                processObject.set("person", personIds.get(i));
                result.add(processObject);
            }
        }

        return result;
    }
}
