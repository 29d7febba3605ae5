/*
 * Decides whether an employee may start a transfer and returns the outcome as a short result code,
 * which getValidMsg turns into localized text. The single-employee entry points load one
 * employment-relation record, a quit record, a regular bill and existing transfer bills, one query
 * each. The batch methods first collect employee and depemp ids, run one bulk query per source,
 * and then join the results back by id through TransferValidateBean. The four-argument checkers
 * touch no database: each returns "0" when every check passes, or else the code of the first check
 * that fails.
 */
package kd.hr.hers.business.transfer.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.depemp.QueryEmpentrelData;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.business.transfer.validator.bean.TransferValidateBean;

public class TransferPersonValidateHelper {

    /**
     * Entity names that normalValidate passes to getBillByEventId to turn the employee's regular
     * event id into its source bill.
     */
    public static final String PAGE_HERS_REGULARBILL = "hers_regapprov";
    public static final String PAGE_HERS_REGBILLEVENT = "hers_regbillevent";
    private static final Log logger = LogFactory.getLog(TransferPersonValidateHelper.class);

    /**
     * Builds a missing-permission message that names the admin organization, the HR business unit,
     * or both, depending on the two flags; the three conditions exclude each other, so at most one
     * sets the description, and if both flags are true the outer message is built around an empty
     * description.
     */
    public static String getOrgPermMsg(boolean hasOrgPermission,
            boolean hasAdminOrgPermission, String adminOrgName, String orgName) {
        String permDescription = "";

        if (!hasAdminOrgPermission && !hasOrgPermission) {
            permDescription = MessageFormat.format(
                    ResManager.loadKDString("行政组织-{0} 和 人事业务单元-{1}", "TransferPersonValidateHelper_11", "hr-hers-business",
                            new Object[0]), adminOrgName, orgName);
        }

        if (!hasAdminOrgPermission && hasOrgPermission) {
            permDescription = MessageFormat.format(
                    ResManager.loadKDString("行政组织-{0}", "TransferPersonValidateHelper_12", "hr-hers-business", new Object[0]),
                    adminOrgName);
        }

        // 仅缺少人事业务单元权限
        if (hasAdminOrgPermission && !hasOrgPermission) {
            permDescription = MessageFormat.format(
                    ResManager.loadKDString("人事业务单元-{0}", "TransferPersonValidateHelper_13", "hr-hers-business", new Object[0]),
                    orgName);
        }

        String msg = MessageFormat.format(
                ResManager.loadKDString("检测到你没有 {0} 的权限，请联系管理员授权后再查看",
                        "TransferPersonValidateHelper_14", "hr-hers-business", new Object[0]), permDescription);
        return msg;
    }

    /**
     * Single-employee strong check: loads the relation record and quit record by employee id and
     * an intra-company transfer bill with status 1 or 4 by depemp id, then hands all three to the
     * four-argument overload.
     */
    public static String strongValidate(long empId, String billno, long depEmpId) {
        DynamicObject entrelInfo = QueryEmpentrelData.queryEmpentrelByEmp(empId);
        DynamicObject entrelDimissionHis =
                PersonnelChangeServiceHelper.getQuit(empId);
        DynamicObject transferBill =
                getTransferingBill(depEmpId, "hers_intratransferbill");
        String validResult = TransferPersonValidateHelper.strongValidate(billno, transferBill, entrelInfo, entrelDimissionHis);
        return validResult;
    }

    /**
     * Each bean keeps its bill with the employee and depemp ids so that results from the three
     * bulk queries can be joined back; an id missing from a map comes back from Map.get as null,
     * so the employee then fails with "laborrel_empty" or passes the quit check.
     */
    public static List<TransferValidateBean> batchStrongValidate(ExtendedDataEntity[] bills) {
        List<Long> empIds = new ArrayList<>(10);
        List<Long> depempIds = new ArrayList<>(10);
        List<TransferValidateBean> validateBeans = new ArrayList<>(10);
        for (ExtendedDataEntity billExt : bills) {
            DynamicObject bill = billExt.getDataEntity();
            long empId = HRDyObjectPropUtil.getId(bill.getDynamicObject("bemployee"));
            empIds.add(empId);
            long depempId = HRDyObjectPropUtil.getId(bill.getDynamicObject("bdepemp"));
            depempIds.add(depempId);

            TransferValidateBean bean = new TransferValidateBean();
            bean.setBillToValidate(billExt);
            bean.setDepempId(depempId);
            bean.setEmpId(empId);

            validateBeans.add(bean);
        }

        Map<Long, DynamicObject> entrelInfos =
                QueryEmpentrelData.queryEmpentrelByEmps(empIds);
        Map<Long, DynamicObject> quits =
                PersonnelChangeServiceHelper.batchGetQuit(empIds);

        Map<Long, DynamicObject> transferingBills =
                TransferPersonValidateHelper.batchGetTransferingBill(depempIds, "hers_intratransferbill");

        validateBeans.forEach(bean -> {
            DynamicObject transferingBill = transferingBills.get(bean.getDepempId());
            DynamicObject entrelInfo = entrelInfos.get(bean.getEmpId());
            DynamicObject quit = quits.get(bean.getEmpId());

            ExtendedDataEntity billToValidate = bean.getBillToValidate();
            String billnoToValidate = billToValidate.getBillNo();
            // For transfer-in bills the out-bill number is compared instead of the bill's own
            // number, so an intra-company bill carrying that number is not reported as a competing
            // transfer.
            if ("hers_transferinbill".equals(billToValidate.getDataEntity().getDataEntityType().getName())) {
                billnoToValidate = billToValidate.getDataEntity().getString("outbillno");
            }

            bean.setValidateResult(TransferPersonValidateHelper.strongValidate(billnoToValidate, transferingBill,
                    entrelInfo, quit));
        });
        return validateBeans;
    }

    /**
     * The in-bill batch checks only for another transfer-in bill with status 1 or 4 on the same
     * depemp; the employee id is stored on the bean, but no employee-level data is queried.
     */
    public static List<TransferValidateBean> batchStrongValidateInbill(ExtendedDataEntity[] bills) {
        List<Long> depempIds = new ArrayList<>(10);
        List<TransferValidateBean> validateBeans = new ArrayList<>(10);
        for (ExtendedDataEntity billExt : bills) {
            DynamicObject bill = billExt.getDataEntity();
            long empId = HRDyObjectPropUtil.getId(bill.getDynamicObject("bemployee"));
            long depempId = HRDyObjectPropUtil.getId(bill.getDynamicObject("bdepemp"));
            depempIds.add(depempId);

            TransferValidateBean bean = new TransferValidateBean();
            bean.setBillToValidate(billExt);
            bean.setDepempId(depempId);
            bean.setEmpId(empId);

            validateBeans.add(bean);
        }


        Map<Long, DynamicObject> transferingInBills =
                TransferPersonValidateHelper.batchGetTransferingBill(depempIds, "hers_transferinbill");

        validateBeans.forEach(bean -> {
            DynamicObject transferingBill = transferingInBills.get(bean.getDepempId());

            ExtendedDataEntity billToValidate = bean.getBillToValidate();
            String billnoToValidate = billToValidate.getBillNo();

            bean.setValidateResult(TransferPersonValidateHelper.strongValidateInBill(billnoToValidate, transferingBill));
        });
        return validateBeans;
    }


    /**
     * Returns "transfering" followed by the other bill's number when that number is non-empty and
     * differs from the one being validated, for example "A" checked against an existing "B" gives
     * "transferingB"; an empty or equal number gives "0".
     */
    public static String strongValidateInBill(String billnoToValidate, DynamicObject transferingBill) {
        String transferingBillNum = HRDyObjectPropUtil.getString(transferingBill, "billno");
        if (HRStringUtils.isEmpty(transferingBillNum) == false && !HRStringUtils.equals(billnoToValidate, transferingBillNum)) {
            return "transfering" + transferingBillNum;
        }
        return "0";
    }


    /**
     * Runs one query for all depemp ids with status 1 or 4 and keys each bill by its depemp id; if
     * several bills share a depemp, the one read later replaces the earlier entry. Only id,
     * billno, effectdate and bdepemp are loaded.
     */
    private static Map<Long, DynamicObject> batchGetTransferingBill(List<Long> depempIds, String pageId) {
        QFilter personFilter = new QFilter("bdepemp.id", "in", depempIds);
        QFilter statusFilter = new QFilter("transferstatus", "=", "1");
        statusFilter.or(new QFilter("transferstatus", "=", "4"));
        HRBaseServiceHelper transferHelper = new HRBaseServiceHelper(pageId);
        DynamicObject[] transferBills = transferHelper.query("id,billno,effectdate,bdepemp",
                new QFilter[]{personFilter, statusFilter});
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject transferBill : transferBills) {
            result.put(HRDyObjectPropUtil.getIdLongObject(transferBill.getDynamicObject("bdepemp")), transferBill);
        }
        return result;
    }

    /**
     * 强校验：职业信息、用工关系类型、进行中的调动单、离职事务
     */
    public static String strongValidate(String billnoToValided, DynamicObject transferingBill, DynamicObject entrelInfo,
            DynamicObject quitHis) {
        // 1)应提示“非法数据，该员工没有职业信息”
        if (null == entrelInfo) {
            return "laborrel_empty";
        }

        // 2）校验用工关系类型，不属于允许的类型则不可发起调动
        String laborTypeValidity = validateLaborType(entrelInfo);
        // Checks run in a fixed order and the first failure is returned, so an employee who has
        // both a competing bill and a quit record gets the "transfering" code, not "quited".
        if (!"labortype_valid".equals(laborTypeValidity)) {
            return laborTypeValidity;
        }

        // 7）应提示“该员工当前已有进行中的{业务单元}{单据编号}，不可重复发起调动，请重新选择！”
        String transferingBillNum = HRDyObjectPropUtil.getString(transferingBill, "billno");
        if (HRStringUtils.isEmpty(transferingBillNum) == false && !HRStringUtils.equals(billnoToValided, transferingBillNum)) {
            return "transfering" + transferingBillNum;
        }

        // 8）应提示“该员工当前已有离职事务在进行中，请重新选择！”
        if (null != quitHis) {
            // Logs the whole quit record before rejecting, so the record that blocks the employee
            // can be traced.
            logger.info("离职人员信息:" + quitHis.toString());
            return "quited";
        }

        return "0";
    }

    /**
     * Single-employee normal check: looks for a draft intra-company bill on the depemp and
     * resolves the employee's regular event id to a bill; if no bill is found, the regular check
     * passes.
     */
    public static String normalValidate(long empId, long depempId, String billno) {
        DynamicObject entrelInfo = QueryEmpentrelData.queryEmpentrelByEmp(empId);
        DynamicObject transferBill =
                getToTransferBill(depempId, "hers_intratransferbill");

        DynamicObject regBill = getBillByEventId(PAGE_HERS_REGULARBILL, PAGE_HERS_REGBILLEVENT,
                PersonnelChangeServiceHelper.getRegularEvent(empId));

        String validateResult = normalValidate(billno, transferBill, entrelInfo, regBill);
        return validateResult;
    }

    /**
     * 根据事件id和事件实体获取单据
     */
    public static DynamicObject getBillByEventId(String billPageName, String eventPageName, long eventId) {
        // An event id of zero returns null without any query, which normalValidate reads as no
        // regular matter in progress.
        if (0 == eventId) {
            return null;
        }
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventPageName);
        DynamicObject event = eventHelper.queryOriginalOne("sourcebill", eventId);

        HRBaseServiceHelper billHelper = new HRBaseServiceHelper(billPageName);
        // Only billno is loaded from the source bill, so callers can use the result only for its
        // number or to test it against null.
        long billId = event.getLong("sourcebill");
        return billHelper.queryOne("billno", billId);
    }

    /**
     * Transfer-in variant: looks only for a draft transfer-in bill on the depemp and skips the
     * relation and regular checks.
     */
    public static String normalValidateInBill(long depempId, String billno) {
        DynamicObject transferBill = getToTransferBill(depempId, "hers_transferinbill");
        return normalValidateInBill(billno, transferBill);
    }

    public static String normalValidateInBill(String billno, DynamicObject transferInBill) {
        if (isToTransfer(transferInBill, billno)) {
            return "to_transfer";
        }
        return "0";
    }

    /**
     * 一般校验：用工关系状态、暂存中的调动单、转正事务
     */
    public static String normalValidate(String billno, DynamicObject transferBill, DynamicObject entrelInfo, DynamicObject regularInfo) {
        // Order of checks: a missing relation record, then an empty or excluded relation status,
        // then a draft bill with a different number, then a regular bill; the first failure wins.
        if (null == entrelInfo) {
            return "laborrel_empty";
        }

        // 4）校验用工关系状态：为空或处于试用状态
        String laborStatusValidity = validateLaborStatus(entrelInfo);
        if (!"laborstatus_valid".equals(laborStatusValidity)) {
            return laborStatusValidity;
        }

        // 5）应提示“该员工当前已有暂存中的调动申请，请确认是否继续？”
        if (isToTransfer(transferBill, billno)) {
            return "to_transfer";
        }

        // 6）应提示“该员工当前已有转正事务在进行中，请确认请确定是否继续？”
        if (null != regularInfo) {
            return "regularing";
        }

        return "0";
    }

    private static String validateLaborType(DynamicObject entrelInfo) {
        // 只允许指定的用工关系类型发起调动
        String laborRelationTypeNumber = entrelInfo.getString("laborreltype.number");
        // Only these two relation type numbers pass; any other value, an empty one included, gives
        // "labortype_not_regular".
        if (!"101010_S".equals(laborRelationTypeNumber) &&
                !"103010_S".equals(laborRelationTypeNumber)) {
            return "labortype_not_regular";
        }

        return "labortype_valid";
    }

    private static String validateLaborStatus(DynamicObject entrelInfo) {
        String laborRelationStatusNum = entrelInfo.getString("laborrelstatus.number");
        // An empty status is reported before the specific status value is tested.
        if (HRStringUtils.isEmpty(laborRelationStatusNum)) {
            return "laborstatus_empty";
        }

        // 试用状态
        if ("10102010_S".equals(laborRelationStatusNum)) {
            return "laborstatus_ontrail";
        }

        return "laborstatus_valid";
    }


    /**
     * 按条件查询一张单据
     */
    public static DynamicObject getBill(QFilter[] filters, String pageId) {
        HRBaseServiceHelper transferHelper = new HRBaseServiceHelper(pageId);
        // Returns a single match and loads only id, billno and effectdate, so callers can read
        // just those fields.
        DynamicObject transferBill = transferHelper.queryOne("id,billno,effectdate", filters);
        return transferBill;
    }

    /**
     * 查询人员进行中的调动单
     */
    public static DynamicObject getTransferingBill(long depEmpId, String pageId) {
        QFilter personFilter = new QFilter("bdepemp.id", "=", depEmpId);
        QFilter statusFilter = new QFilter("transferstatus", "=", "1");
        // The two status filters are joined with OR, so a bill with status 1 or status 4 counts as
        // in progress.
        statusFilter.or(new QFilter("transferstatus", "=", "4"));
        return TransferPersonValidateHelper.getBill(new QFilter[]{personFilter, statusFilter}, pageId);
    }

    public static DynamicObject getTransferedBill(long depEmpId, String pageId) {
        QFilter personFilter = new QFilter("bdepemp.id", "=", depEmpId);
        QFilter statusFilter = new QFilter("transferstatus", "=", "2");
        return TransferPersonValidateHelper.getBill(new QFilter[]{personFilter, statusFilter}, pageId);
    }

    /**
     * 查询人员暂存中的调动单
     */
    public static DynamicObject getToTransferBill(long depEmpId, String pageId) {
        QFilter personFilter = new QFilter("bdepemp.id", "=", depEmpId);
        QFilter statusFilter = new QFilter("transferstatus", "=", "0");
        // Draft bills (status 0) whose auditstatus equals "LD" are left out of the lookup.
        QFilter auditFilter = new QFilter("auditstatus", "!=", "LD");
        return TransferPersonValidateHelper.getBill(new QFilter[]{personFilter, statusFilter, auditFilter}, pageId);
    }

    /**
     * True only when a bill exists and its number differs from the current one; an equal number
     * means the bill being validated found itself.
     */
    private static boolean isToTransfer(DynamicObject existedBill, String currentBillno) {
        if (null == existedBill) {
            return false;
        }
        if (!HRStringUtils.equals(currentBillno, HRDyObjectPropUtil.getString(existedBill, "billno"))) {
            return true;
        }
        return false;
    }

    public static String getValidMsg(String validity) {
        String msg;
        // Matches by substring and removes the prefix: "transferingTRO001" gives "TRO001", and
        // because it contains "TRO" it gets the cross-company transfer-out label, while any other
        // number gets the intra-company label.
        if (validity.contains("transfering")) {
            String billNum = validity.substring("transfering".length(), validity.length());
            String billType = ResManager.loadKDString("公司内调动单",
                    "TransferPersonValidateHelper_0", "hr-hers-business", new Object[0]);
            if (billNum.contains("TRO")) {
                billType = ResManager.loadKDString("跨公司调出单",
                        "TransferPersonValidateHelper_1", "hr-hers-business", new Object[0]);
            }

            msg = ResManager.loadKDString("该员工当前已有进行中的{billtype}{billnumber}，不可重复发起调动，请重新选择！",
                    "TransferPersonValidateHelper_2", "hr-hers-business", new Object[0]);
            // The template uses named placeholders, so they are filled with String.replace and not
            // with MessageFormat.
            msg = msg.replace("{billnumber}", billNum);
            msg = msg.replace("{billtype}", billType);
        } else {
            // All other codes are looked up in a map that is rebuilt on every call; a code with no
            // entry, "0" included, returns null.
            Map<String, String> messageMap = new HashMap<>();
            messageMap.put("labortype_not_regular",
                    ResManager.loadKDString(ResManager.loadKDString("只可选择用工关系为正式员工的人员发起调动，请重新选择",
                                    "TransferPersonValidateHelper_3", "hr-hers-business", new Object[0]),
                            "TransferPersonValidateHelper_3", "hr-hers-business", new Object[0]));
            messageMap.put("laborstatus_ontrail",
                    ResManager.loadKDString("该员工处于试用状态，请确认是否继续？",
                            "TransferPersonValidateHelper_4", "hr-hers-business", new Object[0]));
            messageMap.put("labortype_empty",
                    ResManager.loadKDString("非法数据，该员工没有用工关系类型",
                            "TransferPersonValidateHelper_5", "hr-hers-business", new Object[0]));
            messageMap.put("laborstatus_empty",
                    ResManager.loadKDString("非法数据，该员工没有用工关系状态",
                            "TransferPersonValidateHelper_6", "hr-hers-business", new Object[0]));
            messageMap.put("laborrel_empty",
                    ResManager.loadKDString("非法数据，该员工没有职业信息",
                            "TransferPersonValidateHelper_7", "hr-hers-business", new Object[0]));
            messageMap.put("transfering",
                    ResManager.loadKDString("该员工当前已有进行中的{billtype}{billnumber}，不可重复发起调动，请重新选择！",
                            "TransferPersonValidateHelper_2", "hr-hers-business", new Object[0]));
            messageMap.put("to_transfer",
                    ResManager.loadKDString("该员工当前已有暂存中的调动申请，请确认是否继续？",
                            "TransferPersonValidateHelper_8", "hr-hers-business", new Object[0]));
            messageMap.put("quited",
                    ResManager.loadKDString("该员工当前已有离职事务在进行中，请重新选择！",
                            "TransferPersonValidateHelper_9", "hr-hers-business", new Object[0]));
            messageMap.put("regularing",
                    ResManager.loadKDString("该员工当前已有转正事务在进行中，请确认请确定是否继续？",
                            "TransferPersonValidateHelper_10", "hr-hers-business", new Object[0]));

            msg = messageMap.get(validity);
        }
        return msg;
    }
}
