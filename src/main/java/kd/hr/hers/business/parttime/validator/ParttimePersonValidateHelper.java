/*
 * Decides whether a person may start a part-time assignment. Each check returns a string code,
 * where "0" (VALI_PASS) means pass. The checks look for an employment already gone, a pending
 * quit, a transfer to the same post, and another part-time bill for the same post. The two
 * batchStrongValidate overloads run the checks in a fixed order and stop at the first failure. The
 * DynamicObject overload maps that code to a ValidateResultEnums value, while the
 * ExtendedDataEntity overload turns it into a localized message through getValidateMsg and getMsg,
 * filling the {person} and {billno} placeholders. quitBillValidate works on a list of employees at
 * once and returns found bills instead of a code.
 */
package kd.hr.hers.business.parttime.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.parttime.enums.ValidateResultEnums;
import kd.hr.hers.business.parttime.service.ParttimeServiceHelper;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

public class ParttimePersonValidateHelper {
    // 校验结果标识
    public static final String VALI_PASS = "0";
    /**
     * VALI_PARTTIMESAME is returned with the clashing bill number appended, so callers test for
     * success by comparing with "0" rather than by matching these codes.
     */
    public static final String VALI_QUITED = "quited";
    public static final String VALI_QUIT = "quit";
    public static final String VALI_TRANSFER = "transfer";
    public static final String VALI_PARTTIMESAME = "parttimesame";
    public static final String VALI_TRANSFERING = "transfering";
    public static final String VALI_PARTTIMING = "parttiming";
    private static final String REPLACE_PERSON = "{person}";
    private static final String REPLACE_BILLNO = "{billno}";
    private static final String SYSTEM_TYPE = "hr-hers-business";

    /**
     * The order is gone-employment, pending quit, same-post transfer, same part-time; the first
     * failing check decides the enum value returned.
     */
    public static ValidateResultEnums batchStrongValidate(DynamicObject dataEntity) {
        // 获取兼职流程中的信息
        // 基础校验
        long employeeId = dataEntity.getLong("primaryemployee");
        long positionId = dataEntity.getLong("aposition.id");
        long jobId = dataEntity.getLong("bjob.id");
        long adminorgId = dataEntity.getLong("aadminorg.id");
        String billno = dataEntity.getString("billno");

        // 根据任职ID校验兼职是否离职
        String valiResult = quitedValidate(employeeId);
        // The literal "0" here is the same value as VALI_PASS.
        if (!HRStringUtils.equals(valiResult, "0")) {
            return ValidateResultEnums.QUITED;
        }
        // 离职校验
        valiResult = quitValidate(employeeId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return ValidateResultEnums.QUIT;
        }

        // 校验是否存在与当前兼职岗位相同的调动
        valiResult = transferValidate(employeeId, positionId, jobId, adminorgId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return ValidateResultEnums.TRANSFER_SAME_AS_PARTTIME;
        }

        // 校验是否存在兼职岗位相同的数据
        valiResult = parttimeValidate(billno, employeeId, positionId, jobId, adminorgId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return ValidateResultEnums.PARTTIMESAME;
        }
        return ValidateResultEnums.PASS;
    }

    /**
     * 严格校验
     */
    public static String batchStrongValidate(ExtendedDataEntity dataEntity) {
        // 获取兼职流程中的信息
        // 基础校验
        DynamicObject employee = (DynamicObject)dataEntity.getValue("primaryemployee");
        // Assumes primaryemployee is set; its primary key is cast and unboxed to long.
        long employeeId = (long)employee.getPkValue();
        String personName = employee.getLocaleString("person.name").getLocaleValue();
        long positionId = HRDyObjectPropUtil.getId((DynamicObject)dataEntity.getValue("aposition"));
        long jobId = HRDyObjectPropUtil.getId((DynamicObject)dataEntity.getValue("bjob"));
        long adminorgId = HRDyObjectPropUtil.getId((DynamicObject)dataEntity.getValue("aadminorg"));
        String billno = dataEntity.getBillNo();

        // 离职校验
        String valiResult = quitValidate(employeeId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return getValidateMsg(personName, valiResult);
        }

        // 调动校验
        valiResult = transferValidate(employeeId, positionId, jobId, adminorgId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return getValidateMsg(personName, valiResult);
        }

        // 校验是否存在兼职岗位相同的数据
        valiResult = parttimeValidate(billno, employeeId, positionId, jobId, adminorgId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return getValidateMsg(personName, valiResult);
        }
        return VALI_PASS;
    }

    /**
     * 校验兼职人是否已离职
     */
    public static String quitedValidate(long employeeId) {
        // Having no relation record for the employee is treated as the employee having already
        // left.
        DynamicObject empposorgrel = ParttimeServiceHelper.getEmpposorgrel(employeeId);
        if (empposorgrel == null) {
            return VALI_QUITED;
        }
        return VALI_PASS;
    }

    /**
     * 校验主任职是否处于离职事务
     */
    public static String quitValidate(long employeeId) {
        boolean quit = PersonnelChangeServiceHelper.isQuit(employeeId);
        if (quit) {
            return VALI_QUIT;
        }
        return VALI_PASS;
    }

    /**
     * 校验兼职人员是否有离职申请单
     */
    public static Map<Long, DynamicObject> quitBillValidate(List<Long> employeeIds) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("hers_quitapplybill_view");
        QFilter employeeFilter = new QFilter("bemployee", QCP.in, employeeIds);
        List<String> auditStatusList = new ArrayList<>();
        auditStatusList.add("B");
        auditStatusList.add("C");
        auditStatusList.add("D");
        auditStatusList.add("G");
        QFilter auditStatusFilter = new QFilter("auditstatus", QCP.in, auditStatusList);
        DynamicObject[] dyObjs =
            billHelper.queryOriginalArray("id,billno,bemployee", new QFilter[] {employeeFilter, auditStatusFilter});
        // Every requested ID is put first with a null value, so the map always holds each ID. A
        // value stays null when no quit bill in status B, C, D or G exists. If an employee has
        // several such bills, the one read last is kept.
        Map<Long, DynamicObject> resultMap = new HashMap<>(16);
        for (Long employeeId : employeeIds) {
            resultMap.put(employeeId, null);
        }
        for (DynamicObject dyObj : dyObjs) {
            long empId = dyObj.getLong("bemployee");
            resultMap.put(empId, dyObj);
        }
        return resultMap;
    }

    /**
     * 校验是否存在与当前兼职岗位或职位相同的调动记录
     * 
     * @param employeeId 员工ID
     * @param positionId 当前兼职岗位
     * @param jobId 当前兼职职位
     * @param adminorgId 当前兼职行政组织
     */
    public static String transferValidate(long employeeId, long positionId, long jobId, long adminorgId) {
        QFilter empposrelFilter = new QFilter("employee", QCP.equals, employeeId);
        QFilter posFilter = new QFilter("position", QCP.equals, positionId);
        QFilter adminorgFilter = new QFilter("adminorg", QCP.equals, adminorgId);
        QFilter jobFilter = new QFilter("job", QCP.equals, jobId);
        QFilter scheduleEffectStatusFilter = new QFilter("datastatus", QCP.equals, "0");
        QFilter[] filters = null;
        // With job 0, only the position must match. With position 0, job and admin org must both
        // match. Otherwise either the same position or the same job in the same org matches.
        // Example: position 0, job 5, org 9 finds a history row with job 5 and org 9. If both IDs
        // are 0, the first branch applies and matches position 0.
        if (jobId == 0) {
            filters = new QFilter[] {empposrelFilter, scheduleEffectStatusFilter, posFilter};
        } else if (positionId == 0) {
            filters = new QFilter[] {empposrelFilter, scheduleEffectStatusFilter, jobFilter.and(adminorgFilter)};
        } else {
            filters = new QFilter[] {empposrelFilter, scheduleEffectStatusFilter,
                posFilter.or(jobFilter.and(adminorgFilter))};
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        // Only one matching row is read, and only its event ID is used.
        DynamicObject hisDy = serviceHelper.queryOne("id,ce,position,adminorg,job", filters);
        if (hisDy == null) {
            return VALI_PASS;
        }
        long eventId = hisDy.getLong("ce");

        HRBaseServiceHelper chgHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter eventFilter = new QFilter("event", QCP.equals, eventId);
        QFilter pageIntraFilter = new QFilter("billsource", QCP.equals, "hers_intratransferbill");
        QFilter pageCrossInFilter = new QFilter("billsource", QCP.equals, "hers_transferinbill");
        QFilter pageFilter = pageIntraFilter.or(pageCrossInFilter);
        // A match counts as a transfer only if its event came from an intra-transfer or
        // transfer-in bill.
        boolean exists = chgHelper.isExists(eventFilter.and(pageFilter));
        if (exists) {
            return VALI_TRANSFER;
        }
        return VALI_PASS;
    }

    /**
     * Looks for another apply bill of the same employee, found by bill number. The status filter
     * admits A, B, C, D and G. On a clash it returns VALI_PARTTIMESAME followed by that bill's
     * number, for example "parttimesame" + "PT01".
     */
    public static String parttimeValidate(String billno, long employeeId, long positionId, long jobId,
        long adminorgId) {
        QFilter employeeFilter = new QFilter("primaryemployee", "=", employeeId);
        Set<String> auditstatusSet = new HashSet<>(16);
        auditstatusSet.add("A");
        auditstatusSet.add("B");
        auditstatusSet.add("D");
        auditstatusSet.add("G");
        QFilter statusFilter = new QFilter("auditstatus", "in", auditstatusSet).or(new QFilter("auditstatus", "=", "C"));
        QFilter positionFilter = new QFilter("aposition", "=", positionId);
        // When jobId is 0, the filter compares bjob with null instead of with ID 0.
        QFilter jobFilter = new QFilter("bjob", "=", jobId != 0 ? jobId : null);
        QFilter adminorgFilter = new QFilter("aadminorg", "=", adminorgId);
        QFilter billnoFilter = new QFilter("billno", "!=", billno);
        QFilter[] filters = {employeeFilter, billnoFilter, statusFilter, positionFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_parttimeapplybill");
        DynamicObject dynamicObject = null;
        // When no position is given, job and admin org alone decide a clash.
        if (positionId == 0) {
            filters = new QFilter[] {employeeFilter, billnoFilter, statusFilter, jobFilter.and(adminorgFilter)};
            dynamicObject = serviceHelper.queryOriginalOne("id,billno,aposition.id", filters);
            if (dynamicObject != null) {
                return VALI_PARTTIMESAME + dynamicObject.getString("billno");
            }
        } else {
            dynamicObject = serviceHelper.queryOriginalOne("id,billno", filters);
            if (dynamicObject != null) {
                return VALI_PARTTIMESAME + dynamicObject.getString("billno");
            }
            // 职位与行政组织相同且未设岗位的兼职单也视为相同
            filters = new QFilter[] {employeeFilter, billnoFilter, statusFilter, jobFilter.and(adminorgFilter)};
            dynamicObject = serviceHelper.queryOriginalOne("id,billno,aposition.id", filters);
            if (dynamicObject != null) {
                long position = dynamicObject.getLong("aposition.id");
                if (position == 0) {
                    return VALI_PARTTIMESAME + dynamicObject.getString("billno");
                }
            }
        }
        return VALI_PASS;
    }

    /**
     * 校验主任职是否有进行中的调动事务流程
     */
    public static String transferingValidate(long employeeId) {
        boolean exists = PersonnelChangeServiceHelper.isTransferByEmployee(employeeId);
        if (exists) {
            return VALI_TRANSFERING;
        }
        return VALI_PASS;
    }

    /**
     * Only checks for an ongoing transfer; its message asks whether to go on, rather than
     * refusing.
     */
    public static ValidateResultEnums batchSimpleValidate(DynamicObject dynamicObject) {
        long employeeId = dynamicObject.getLong("primaryemployee");
        String valiResult = transferingValidate(employeeId);
        if (!HRStringUtils.equals(valiResult, "0")) {
            return ValidateResultEnums.TRANSFERING;
        }
        return ValidateResultEnums.PASS;
    }

    /**
     * 校验是否存在其他暂存状态的兼职单
     */
    public static String parttimingValidate(String billno, long employeeId, long positionId, long jobId,
        long adminorgId) {
        // Like parttimeValidate but limited to saved drafts (status "A"), with no fallback to job
        // and org when a position is given; the code is returned without a bill number.
        QFilter employeeFilter = new QFilter("primaryemployee", "=", employeeId);
        QFilter saveStatusFilter = new QFilter("auditstatus", "=", "A");
        QFilter positionFilter = new QFilter("aposition", "=", positionId);
        QFilter jobFilter = new QFilter("bjob", "=", jobId != 0 ? jobId : null);
        QFilter adminorgFilter = new QFilter("aadminorg", "=", adminorgId);
        QFilter billnoFilter = new QFilter("billno", "!=", billno);
        QFilter[] filters = {employeeFilter, saveStatusFilter, positionFilter, billnoFilter};
        if (positionId == 0) {
            filters = new QFilter[] {employeeFilter, saveStatusFilter, jobFilter.and(adminorgFilter), billnoFilter};
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_parttimeapplybill");
        DynamicObject dynamicObject = serviceHelper.queryOne("id,billno", filters);
        if (dynamicObject != null) {
            return VALI_PARTTIMING;
        }
        return VALI_PASS;
    }

    public static String getValidateMsg(String personName, String valiResult) {
        String valiMsg;
        // contains finds the code at the front of the value, and substring strips it off. Example:
        // "parttimesamePT01" gives the bill number "PT01".
        if (valiResult.contains(VALI_PARTTIMESAME)) {
            String billno = valiResult.substring(VALI_PARTTIMESAME.length());
            String valiMsgTips = getMsg(VALI_PARTTIMESAME);
            valiMsg = valiMsgTips.replace(REPLACE_PERSON, personName).replace(REPLACE_BILLNO, billno);
        } else {
            // A code without a case in getMsg, including "0", yields an empty message.
            valiMsg = getMsg(valiResult).replace(REPLACE_PERSON, personName);
        }
        return valiMsg;
    }

    private static String getMsg(String key) {
        String valiMsg = "";
        // Keys that match no case leave the message empty; the VALI_QUITED text has no {person}
        // placeholder, so the replace in getValidateMsg changes nothing for it.
        switch (key) {
            case VALI_QUITED:
                valiMsg = ResManager.loadKDString("该员工已离职，无法继续进行操作", "ParttimePersonValidateHelper_5", SYSTEM_TYPE);
                break;
            case VALI_QUIT:
                valiMsg =
                    ResManager.loadKDString("检测到【{person}】已有进行中的离职事务，不可发起兼职！", "ParttimePersonValidateHelper_0", SYSTEM_TYPE);
                break;
            case VALI_TRANSFER:
                valiMsg =
                    ResManager.loadKDString("已存在与当前兼职岗位/兼职职位相同的调动流程，不可重复发起兼职！", "ParttimePersonValidateHelper_1", SYSTEM_TYPE);
                break;
            case VALI_PARTTIMESAME:
                valiMsg = ResManager.loadKDString("检测到【{person}】当前有相同的兼职事务，单据编号为{billno}，不可为同一人员重复发起相同兼职！",
                    "ParttimePersonValidateHelper_2", SYSTEM_TYPE);
                break;
            case VALI_TRANSFERING:
                valiMsg = ResManager.loadKDString("已有进行中的调动事务，是否继续？", "ParttimePersonValidateHelper_3", SYSTEM_TYPE);
                break;
            case VALI_PARTTIMING:
                valiMsg = ResManager.loadKDString("已有进行中的兼职事务，是否继续？", "ParttimePersonValidateHelper_6", SYSTEM_TYPE);
                break;
        }
        return valiMsg;
    }
}
