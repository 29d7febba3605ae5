/*
 * Static checks that look up an employee's transfer, resignation and regularization records and
 * turn them into blocking messages or id lists. Transfer detection takes two queries: history rows
 * give change event ids, and change records of a transfer class are mapped back to employees
 * through an event-to-employee map. Resignation checks read the resignation bill view and choose a
 * message from the first bill's audit and resignation status; isQuited reuses getQuitMsg and
 * compares the returned text. Other checks delegate to PersonnelChangeServiceHelper or the
 * workflow runtime service, and no state is shared apart from the logger.
 */
package kd.hr.hers.business.reg.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

/**
 * @description 转正单单据校验辅助类
 */
public class RegBillValidatorServiceHelper {

    /**
     * Written to only by getQuitMsg, when no resignation bill is found.
     */
    private static Log LOGGER = LogFactory.getLog(RegBillValidatorServiceHelper.class);

    /**
     * All members are static, so instances are not created.
     */
    private RegBillValidatorServiceHelper() {
    }

    /**
     * 通过员工判断员工是否存在转岗流程
     *
     * @param employeeList 员工id
     * @return resultMap 返回单号、人员和员工，不存在转岗时返回null
     */
    public static Map<String, Object> validatorTransferByEmployee(List<Long> employeeList) {

        // The bill query below is limited to employees that already have a transfer change record.
        List<Long> transferList = RegBillValidatorServiceHelper.batchValidatTransferByEmployee(employeeList);

        Map<String, Object> resultMap = new HashMap<>(64);

        HRBaseServiceHelper transferBillHelper = new HRBaseServiceHelper("hers_basetransferbill");

        // queryOne yields a single bill, so when several employees match, only one bill's number,
        // person and employee are reported.
        DynamicObject transferObj = transferBillHelper.queryOne("id,billno,person,bemployee",
                new QFilter[]{new QFilter("bemployee.id", "in", transferList)});
        if (null != transferObj) {
            resultMap.put("billno", transferObj.getString("billno"));
            resultMap.put("person", transferObj.getString("person.name"));
            resultMap.put("employee", transferObj.getLong("bemployee.id"));
            return resultMap;
        }
        // Callers must null-check: null means no transfer bill was found.
        return null;
    }

    /**
     * 员工转岗业务校验，返回存在转岗变动记录的员工id
     *
     * @param employeeList 员工id
     * @return 存在转岗的员工id
     */
    public static List<Long> batchValidatTransferByEmployee(List<Long> employeeList) {

        QFilter employeeFilter = new QFilter("employee", "in", employeeList);
        // Only history rows whose datastatus is "0" supply events.
        QFilter scheduleEffectStatusFilter = new QFilter("datastatus", "=", "0");

        QFilter[] filters = {employeeFilter, scheduleEffectStatusFilter};

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");

        DynamicObject[] hisDys = serviceHelper.query("ce,employee", filters);

        int hisDysCount = hisDys.length;

        List<Long> eventList = new ArrayList<>(hisDysCount);
        // Keyed by event id; if two history rows share an event, the later row's employee
        // overwrites the earlier one.
        Map<Long, Long> employeeMap = new HashMap<>(128);

        for (int i = 0; i < hisDysCount; i++) {

            DynamicObject hisDy = hisDys[i];

            Long eventId = hisDy.getLong("ce");

            eventList.add(eventId);

            employeeMap.put(eventId, hisDy.getLong("employee.id"));

        }

        List<Long> existTranferList = new ArrayList<>(hisDysCount);

        // The change record query is skipped entirely when no history rows were found, leaving the
        // result empty.
        if (!eventList.isEmpty()) {

            HRBaseServiceHelper chgHelper = new HRBaseServiceHelper("hers_filechgred");

            QFilter eventFilter = new QFilter("event", "in", eventList);

            // Only these three change classes count as a transfer.
            List<String> pchgclsList = Arrays.asList("pchgcls_transfer", "pchgcls_transferout", "pchgcls_transferin");

            QFilter pchgclsFilter = new QFilter("pchgcls", "in", pchgclsList);

            DynamicObject[] chgObjs = chgHelper.query("event,bill", new QFilter[]{eventFilter, pchgclsFilter});

            // Each matching change record adds its employee, so one employee can appear several
            // times when it has several transfer records.
            for (int i = 0; i < chgObjs.length; i++) {
                DynamicObject chgObj = chgObjs[i];
                Long event = chgObj.getLong("event");
                // A null lookup means the event is not in the map, so that record is ignored.
                Long employeeId = employeeMap.get(event);
                if (null != employeeId) {
                    existTranferList.add(employeeId);
                }
            }
        }

        return existTranferList;
    }

    /**
     * 根据员工的离职单获取离职提示信息
     */
    public static String getQuitMsg(List<Long> employeeList) {
        DynamicObject[] quitObjs = queryQuitBillByEmployee(employeeList);
        // Returned unchanged when the employee has no resignation bill in the statuses queried
        // below.
        String quitMsg = ResManager.loadKDString("该员工存在离职事务", "RegBillValidatorServiceHelper_4", "hr-hers-formplugin");
        if (quitObjs.length > 0) {
            DynamicObject quitObj = quitObjs[0];
            String auditStatus = quitObj.getString("auditstatus");
            String quitStatus = quitObj.getString("quitstatus");

            // Only the first bill is examined: auditstatus "C" with quitstatus "4" gives the
            // already-left message; any other combination gives a message naming that bill's
            // person and bill number.
            if (HRStringUtils.equals("C", auditStatus) && HRStringUtils.equals("4", quitStatus)) {
                return ResManager.loadKDString("该员工已离职", "RegBillValidatorServiceHelper_3", "hr-hers-business");
            }
            quitMsg = ResManager.loadKDString("检测到{0}已发生离职事务，单据编码为{1}，不可发起转正！", "RegBillValidatorServiceHelper_0", "hr-hers-business");
            return MessageFormat.format(quitMsg, quitObjs[0].getString("person.name"), quitObjs[0].getString("billno"));
        }
        LOGGER.info("regular validat quit error: can not be find quitBill!" + employeeList);
        return quitMsg;
    }

    /**
     * 员工已离职时返回已离职提示，否则返回null
     */
    public static String isQuited(List<Long> employeeList) {
        String quitMsgStr = ResManager.loadKDString("该员工已离职", "RegBillValidatorServiceHelper_3", "hr-hers-business");
        String quitMsg = getQuitMsg(employeeList);
        // Compares by message text, so it depends on getQuitMsg loading the same resource key; no
        // bill or a bill not yet in the left state both give null.
        return HRStringUtils.equals(quitMsgStr, quitMsg) ? quitMsgStr : null;
    }

    public static DynamicObject[] queryQuitBillByEmployee(List<?> employeeList) {
        // Resignation bills in audit statuses B, G, D and C are returned.
        List<String> statusList = Arrays.asList("B", "G", "D", "C");
        return new HRBaseServiceHelper("hers_quitapplybill_view")
                .queryOriginalArray("id,person.name,billno,auditstatus,quitstatus,bemployee.id",
                        new QFilter[]{new QFilter("bemployee.id", "in", employeeList), new QFilter("auditstatus", "in", statusList)});
    }

    /**
     * 是否存在同类型转正流程，获取错误信息
     *
     * @param existWfObjs 存在的转正列表
     * @return 错误信息
     */
    public static String getRegMsg(DynamicObject[] existWfObjs) {

        String regMsg;

        int existWf = existWfObjs.length;

        if (existWf > 0) {

            List<String> auditStatusList = Arrays.asList("B", "G", "D");
            // Compared as a string against creator.id of each bill.
            String userId = RequestContext.get().getUserId();
            List<String> myRegBillList = new ArrayList<>(existWf);
            List<Long> saveRegBillList = new ArrayList<>(existWf);
            List<Long> auditRegBillList = new ArrayList<>(existWf);

            // Each bill is sorted into lists: status A bills created by the current user, all
            // status A bills, and bills in B, G or D.
            for (int i = 0; i < existWf; i++) {
                DynamicObject existWfObj = existWfObjs[i];
                String creatorStr = existWfObj.getString("creator.id");
                String auditStatus = existWfObj.getString("auditstatus");
                if (HRStringUtils.equals(userId, creatorStr) && HRStringUtils.equals("A", auditStatus)) {
                    myRegBillList.add(userId);
                }
                if (HRStringUtils.equals("A", auditStatus)) {
                    saveRegBillList.add(existWfObj.getLong("id"));
                }
                if (auditStatusList.contains(auditStatus)) {
                    auditRegBillList.add(existWfObj.getLong("id"));
                }
            }

            // The checks run in order: a status A bill alongside a B, G or D bill blocks;
            // otherwise the user's own A bill blocks as a duplicate draft; otherwise any A bill
            // from another creator lets the request through with null; otherwise the first bill is
            // reported. Example: one A bill by another user gives null, and one bill in C gives
            // the formatted message.
            if (!auditRegBillList.isEmpty() && !saveRegBillList.isEmpty()) {
                return ResManager.loadKDString("该员工已有流程中的单据不能发起转正", "RegBillValidatorServiceHelper_5", "hr-hers-business");
            } else if (!myRegBillList.isEmpty()) {
                return ResManager.loadKDString("你已发起一张暂存单据，不可重复发起", "RegBillValidatorServiceHelper_1", "hr-hers-business");
            } else if (!saveRegBillList.isEmpty()) {
                return null;
            } else {
                regMsg = ResManager.loadKDString("检测到{0}存在其他的转正事务，单据编码为{1}，不可重复发起！", "RegBillValidatorServiceHelper_2", "hr-hers-business");
                DynamicObject existWfObj = existWfObjs[0];
                return MessageFormat.format(regMsg, existWfObj.getString("person.name"), existWfObj.getString("billno"));
            }
        }
        return null;

    }

    /**
     * 是否存在流程
     *
     * @param billId 单据id
     * @return 存在流程实例时返回true
     */
    public static Boolean validatIsExistWf(String billId) {

        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);

        // The process instance is looked up with the bill id as business key; no instance gives
        // false.
        Long procInstId = wfService.getRuntimeService().getProcInstIdByBusKey(billId);

        if (null == procInstId) {
            return false;
        }

        return true;
    }

    /**
     * 校验离职
     *
     * @param employeeList 员工id
     * @return 存在离职的员工id
     */
    public static List<Long> validatExistQuit(List<Long> employeeList) {
        // Only employees whose map value is true are kept; the result order follows the map's
        // iteration order.
        Map<Long, Boolean> resultMap = PersonnelChangeServiceHelper.batchValidateEmpExistsQuit(employeeList);
        List<Long> isQuitList = new ArrayList<>();
        for (Map.Entry<Long, Boolean> map : resultMap.entrySet()) {
            boolean isReg = map.getValue();
            Long employee = map.getKey();
            if (isReg) {
                isQuitList.add(employee);
            }
        }
        return isQuitList;
    }

    /**
     * 查询某些单据是否存在事件
     *
     * @return 存在事件的来源单据id
     */
    public static List<Long> isHisExistsBatch(List<Long> billIdList, List<Long> employeeIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regbillevent");

        // Only event rows with status "0" are counted.
        QFilter statusFilter = new QFilter("status", "=", "0");

        QFilter billFilter = new QFilter("sourcebill", "in", billIdList);

        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{billFilter, statusFilter});

        // One entry per matching event row, so a source bill with several events appears more than
        // once.
        return Arrays.asList(eventDys).stream().map(x -> x.getLong("sourcebill")).collect(Collectors.toList());

    }

    /**
     * 按员工及附加条件查询已存在的转正单
     */
    public static DynamicObject[] getExistRegBillByCondition(List<Long> employeeList, List<QFilter> filterList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regapplysource");

        // Bills in B, G, A or D match, as do bills in C whose regstatus is "1030", through the or
        // filter added below.
        List<String> statusList = Arrays.asList("B", "G", "A", "D");

        QFilter auditFilter = new QFilter("auditstatus", "=", "C");
        auditFilter.and(new QFilter("regstatus", "=", "1030"));

        // Copied so that the caller's filter list is not modified by the two filters added next.
        List<QFilter> qFilterList = new ArrayList<>(filterList);

        qFilterList.add(new QFilter("bemployee.id", "in", employeeList));
        qFilterList.add(new QFilter("auditstatus", "in", statusList).or(auditFilter));

        // creator, person and auditstatus are selected because getRegMsg reads creator.id,
        // person.name and auditstatus from these rows.
        return serviceHelper.query("id,bemployee,person,billno,regstatus,creator,auditstatus", qFilterList.stream().toArray(QFilter[]::new));
    }


    /**
     * 校验同事件的转正冲突检测
     * @param employeeList 人员id列表
     * @return 存在冲突时返回错误信息，否则返回null
     */
    public static String validateSameEventConflict(List<Long> employeeList) {


        // Any single employee marked true is enough to return the shared message; the message does
        // not name which employee.
        Map<Long, Boolean> resultMap = PersonnelChangeServiceHelper.batchValidateEmpExistsScheduleRegular(employeeList);
        List<Long> isRegList = new ArrayList<>();
        for (Map.Entry<Long, Boolean> map : resultMap.entrySet()) {
            boolean isReg = map.getValue();
            Long employee = map.getKey();
            if (isReg) {
                isRegList.add(employee);
            }
        }
        if(!isRegList.isEmpty()){
            return ResManager.loadKDString("该员工已有流程中的单据不能发起转正", "RegBillValidatorServiceHelper_5", "hr-hers-business");
        }
        return null;
    }
}
