/*
 * Builds the new history records that a retirement event needs, and finds the events raised from
 * retirement apply bills. Each builder starts from an empty object of a history entity and fills
 * it from the apply bill, a caller-supplied new employee id and a change event id. It returns the
 * object without saving it, so the caller decides when to persist. The retirement info, person
 * file and employment relation builders each create a new business object id through ORM. The
 * employee builder instead uses the new employee id itself as the business object. The employee
 * and employment-relation builders copy the enterprise and employee number from the old employee's
 * currently effective history row, so that row must exist for the call to succeed. The event
 * lookups filter by status, source bill and source entity, newest first.
 */
package kd.hr.hers.business.retire.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class RetireEventHelper {

    private static final String HERS_RETIREFILEINFOHIS = "hers_retirefileinfohis";

    private static final String HERS_RETIREFILEINFO = "hers_retirefileinfo";

    /**
     * Static helpers shared by getNewEmpNonEntRel and getNewEmployee for reading the old
     * employee's history and creating new employee history rows.
     */
    private static final HRBaseServiceHelper employeeHisServiceHelper = new HRBaseServiceHelper("hers_employeehis");

    private static final HRBaseServiceHelper empNonEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");

    private static final HRBaseServiceHelper retireHisServiceHelper = new HRBaseServiceHelper(HERS_RETIREFILEINFOHIS);
    /**
     * 生成/更新 退休信息His
     * @param retireApplyBill 退休申请单
     * @param newEmployee 新的员工id
     * @param ceId 异动事件id
     */
    public static DynamicObject generateOrUpdateRetireFileHis(DynamicObject retireApplyBill, Long newEmployee, Long ceId) {

        // Each call creates a new history object; nothing here loads an existing one.
        DynamicObject retireDyo = retireHisServiceHelper.generateEmptyDynamicObject();

        // The id comes from the current-entity sequence, not the history entity, so the history
        // row points to a new retirement info business object.
        long bo = ORM.create().genLongId(HERS_RETIREFILEINFO);
        Date retireDate = retireApplyBill.getDate("retiredate");
        retireDyo.set("ce", ceId);
        retireDyo.set("bo", bo);
        retireDyo.set("person", retireApplyBill.get("person"));
        retireDyo.set("employee", newEmployee);
        retireDyo.set("retiretype", retireApplyBill.get("retiretype"));
        retireDyo.set("retiredate", retireDate);
        retireDyo.set("lastworkdate", retireApplyBill.get("lastworkdate"));
        retireDyo.set("retirereason", retireApplyBill.get("retirereason"));
        retireDyo.set("retiredirection",retireApplyBill.get("retiredirection"));
        retireDyo.set("ispaycompensation",retireApplyBill.get("ispaycompensation"));
        retireDyo.set("compensationmark", retireApplyBill.get("compensationmark"));

        retireDyo.set("isprotocol", retireApplyBill.get("isprotocol"));
        retireDyo.set("protocoldesc", retireApplyBill.get("protocoldesc"));

        // The bill's description is stored under the field marked.
        retireDyo.set("marked", retireApplyBill.get("description"));
        // The business start date equals the retirement date, the same value written to
        // retiredate.
        retireDyo.set("bsed", retireDate);

        return retireDyo;
    }

    /**
     * 新员工和组织的关联
     *
     * @param retireApplyBill 退休申请单
     * @param newEmployee     新的员工id
     * @param ceId            异动事件id
     */
    public static DynamicObject getNewErManFile(DynamicObject retireApplyBill, long newEmployee, Long ceId) {
        // Ids are read through the bill's person reference and its a-prefixed references, so those
        // references must be loaded on the object passed in.
        Long personId = retireApplyBill.getLong("person.id");
        Long erFileId = ORM.create().genLongId("hers_ermanfile");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        DynamicObject erFileDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        erFileDy.set("ce", ceId);                                                       // 异动事件
        erFileDy.set("person", personId);                                               // 人员档案
        erFileDy.set("employee", newEmployee);                                          // 任职经历
        erFileDy.set("bo", erFileId);                                                   // His指向业务对象
        erFileDy.set("org", retireApplyBill.getLong("ahrbu.id"));                       // HR业务单元
        erFileDy.set("affiliateadminorg", retireApplyBill.getLong("aaffiliateadminorg.id"));  // 挂靠行政组织
        erFileDy.set("empgroup", retireApplyBill.getLong("aempgroup.id"));              // 人员分组
        // The new person file starts on the retirement date and stays open-ended, with the system
        // maximum date for both enddate and sysenddate.
        erFileDy.set("startdate", retireApplyBill.getDate("retiredate"));               // 生效日期
        erFileDy.set("enddate", HRDateTimeUtils.getSysMaxDate());                       // 失效日期
        erFileDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());                    // 系统失效日期
        erFileDy.set("status", "1");                                                    // 业务数据状态
        // The numeric type constant is written as given; the bill does not supply it.
        erFileDy.set("filetype", 1070L);                                                // 人员类别
        erFileDy.set("bsed", retireApplyBill.getDate("retiredate"));                    // 业务开始日期
        return erFileDy;
    }

    /**
     * 新的员工和用工关系的关联
     * @param retireApplyBill 退休申请单
     * @param newEmployee 新的员工id
     * @param ceId 异动事件id
     */
    public static DynamicObject getNewEmpNonEntRel(DynamicObject retireApplyBill, long newEmployee, long ceId) {
        long personId = retireApplyBill.getLong("person.id");
        long oldEmployeeId = retireApplyBill.getLong("employee");
        Date effectDate = retireApplyBill.getDate("retiredate");
        // The affiliated organization here comes from the bill's adminorg reference, whereas
        // getNewErManFile reads aaffiliateadminorg.
        long aAdminOrgId = retireApplyBill.getLong("adminorg.id");
        // 生成用工关系工作空间数据
        DynamicObject empNonEntRelHisDy = empNonEntRelHisServiceHelper.generateEmptyDynamicObject();
        empNonEntRelHisDy.set("ce", ceId);
        empNonEntRelHisDy.set("bsed", effectDate);
        long empNonEntRelId = ORM.create().genLongId("hers_empnonentrel");
        empNonEntRelHisDy.set("bo", empNonEntRelId);

        // Picks the old employee's history row that the platform's effective-history filter marks
        // as current; that row supplies the enterprise and employee number copied below.
        QFilter oldEmployeeHisFilter = new QFilter("bo", "=", oldEmployeeId);
        QFilter effectHisFilter = HRHistoryHelper.getEffectHisFilter();
        DynamicObject oldEmployeeHisDy = employeeHisServiceHelper.loadDynamicObject(new QFilter[]{oldEmployeeHisFilter, effectHisFilter});
        long enterpriseId = oldEmployeeHisDy.getLong("enterprise.id");
        String empNumber = oldEmployeeHisDy.getString("empnumber");
        // 填充数据
        empNonEntRelHisDy.set("enterprise", enterpriseId);          // 企业
        empNonEntRelHisDy.set("person", personId);                  // 人员
        empNonEntRelHisDy.set("startdate", effectDate);             // 生效日期
        // Both end dates use HRBaseUtils.getMaxEndDate here, while getNewErManFile uses
        // HRDateTimeUtils.getSysMaxDate.
        empNonEntRelHisDy.set("enddate", HRBaseUtils.getMaxEndDate());  // 失效日期
        empNonEntRelHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());   // 系统失效日期
        empNonEntRelHisDy.set("empnumber", empNumber);              // 员工编号
        empNonEntRelHisDy.set("employee", newEmployee);             // 员工
        // Links the new relation back to the employee on the bill, so the path from the old
        // employee to the new one can be followed.
        empNonEntRelHisDy.set("preemployee", oldEmployeeId);        // 前任员工
        empNonEntRelHisDy.set("affiliateadminorg", aAdminOrgId);    // 挂靠行政组织
        empNonEntRelHisDy.set("laborreltype", 101030L);             // 劳动关系类型
        empNonEntRelHisDy.set("laborrelstatus", 10303010L);         // 劳动关系状态
        empNonEntRelHisDy.set("businessstatus", "1");               // 业务状态

        return empNonEntRelHisDy;
    }

    /**
     * 异动申请单生效时 新员工的处理
     * @param retireApplyBill 退休申请单
     * @param newEmployee 新的员工id
     * @param ceId 异动事件id
     */
    public static DynamicObject getNewEmployee(DynamicObject retireApplyBill, long newEmployee, long ceId) {
        long oldEmployeeId = retireApplyBill.getLong("employee");
        long personId = retireApplyBill.getLong("person.id");
        Date effectDate = retireApplyBill.getDate("retiredate");

        DynamicObject employeeNewBoDataHisDy = employeeHisServiceHelper
                .generateEmptyDynamicObject();

        QFilter oldEmployeeHisFilter = new QFilter("bo", "=", oldEmployeeId);
        QFilter effectHisFilter = HRHistoryHelper.getEffectHisFilter();
        DynamicObject oldEmployeeHisDy = employeeHisServiceHelper.loadDynamicObject(new QFilter[]{oldEmployeeHisFilter, effectHisFilter});
        long enterpriseId = oldEmployeeHisDy.getLong("enterprise.id");
        String empNumber = oldEmployeeHisDy.getString("empnumber");

        // The caller's new employee id is used as the business object id, so this history row
        // describes that employee rather than a newly generated one.
        employeeNewBoDataHisDy.set("bo", newEmployee);
        employeeNewBoDataHisDy.set("enterprise", enterpriseId);
        employeeNewBoDataHisDy.set("person", personId);
        employeeNewBoDataHisDy.set("startdate", effectDate);
        employeeNewBoDataHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        employeeNewBoDataHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        // The new employee keeps the old employee's number.
        employeeNewBoDataHisDy.set("empnumber", empNumber);
        employeeNewBoDataHisDy.set("laborreltype", 101030L);
        employeeNewBoDataHisDy.set("ce", ceId);
        employeeNewBoDataHisDy.set("bsed", effectDate);
        employeeNewBoDataHisDy.set("businessstatus", "1");

        return employeeNewBoDataHisDy;
    }

    /**
     * 通过退休申请单获取最新的异动事件ID
     * @param retireApplyBill 退休申请单
     */
    public static long getEventIdByBill(DynamicObject retireApplyBill) {
        // Only events with status "0" that come from the retirement apply bill count; the most
        // recently created one is returned.
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_retireevent");
        QFilter filter = new QFilter("status", "=", "0");
        filter.and(new QFilter("sourcebill", "=", retireApplyBill.getPkValue()));
        filter.and(new QFilter("sourceentity", "=", "hers_retireapplybill"));
        // getLong is called on the result with no check, so the bill must have at least one
        // matching event.
        DynamicObject eventDy = eventHelper.queryOne("status,sourcebill,createtime", new QFilter[]{filter}, "createtime desc");
        return eventDy.getLong("id");
    }

    /**
     * 获取单据对应的异动事件
     * @param billIds 单据id列表
     * @param status 事件状态
     * @param serviceHelper 事件的服务助手
     * @param sourceEntityName 来源单据实体标识
     */
    public static DynamicObject[] getEventsByBills(List<Long> billIds, String status, HRBaseServiceHelper serviceHelper, String sourceEntityName) {

        // Unlike getEventIdByBill, the status, entity name and service helper come from the
        // caller, and every matching event is returned instead of only the newest.
        QFilter filter = new QFilter("status", "=", status);
        filter.and(new QFilter("sourcebill", "in", billIds));
        filter.and(new QFilter("sourceentity", "=", sourceEntityName));
        // The "in" filter on billIds returns the events of all given bills together, sorted newest
        // first across all of them.
        DynamicObject[] eventDys = serviceHelper.query(
                "sourcebill,sourcebillentry,status,createtime",
                new QFilter[]{filter}, "createtime desc");

        return eventDys;
    }

}
