/*
 * Resolves which mobile resignation page to open for the person passed in the current view's
 * "person" custom parameter. enterQuitApply asks getQuitBillInfo to classify that person's
 * resignation bills through getInProcessOrMultiBill and then getOnlyOneBill. It maps the resulting
 * flag to a form opened through showQuitForm or showQuitApplyBillMob. Both openers copy "person"
 * from the calling view into the new form's custom parameters. The remaining public methods are
 * standalone queries: a workflow instance lookup, an in-process bill existence check, and the
 * latest employment-relation record.
 */
package kd.hr.hers.business.quit.mob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QuitMobileHelper {

    private static Log logger = LogFactory.getLog(QuitMobileHelper.class);

    private QuitMobileHelper(){}

    /**
     * Eagerly created singleton; the private constructor makes getInstance the only way to reach
     * it.
     */
    private static final QuitMobileHelper quitMobHelper = new QuitMobileHelper();

    /**
     * Public because the same key names the saved bill id both in the classification result and in
     * the custom parameters handed to the list form.
     */
    public static final String SAVEBILL_ID = "savebillid";

    /**
     * Keys of the map built by getQuitBillInfo.
     */
    private static final String SHOW_FLAG = "showflag";
    private static final String BILL_ID = "billid";

    /**
     * Values stored under SHOW_FLAG; enterQuitApply opens exactly one form for each.
     */
    private static final String ENTER_NEW = "enternew";
    private static final String ENTER_EDIT = "enteredit";
    private static final String ENTER_VIEW = "enterview";
    private static final String ENTER_LIST = "enterlist";
    private static final String ENTER_TIPS = "entertips";

    public static QuitMobileHelper getInstance(){
        return quitMobHelper;
    }

    /**
     * Fails fast with a business exception when the view carries no "person" parameter; otherwise
     * the parameter's text must parse as a long, so a non-numeric value throws
     * NumberFormatException from Long.valueOf.
     */
    public void enterQuitApply(IFormView view){
        Object person = view.getFormShowParameter().getCustomParam("person");
        if (person == null){
            throw new KDBizException("person not be found error");
        }
        Long personId = Long.valueOf(person.toString());
        Map<String, Object> billInfo = getQuitBillInfo(personId);
        String showFlag = (String)billInfo.get(SHOW_FLAG);
        // getQuitBillInfo puts a flag on each of its return paths, so the default branch is not
        // reached by the flags it currently produces.
        switch (showFlag){
            case ENTER_NEW :
                showQuitForm("hers_mobquitchikensoup", view, null);
                break;
            case ENTER_EDIT:
                // Unboxes the Long that getOnlyOneBill stored under BILL_ID.
                long editBillId = (long) billInfo.get(BILL_ID);
                showQuitApplyBillMob(editBillId, "hers_quitapplybillmob", false, view, null);
                break;
            case ENTER_VIEW:
                long viewBillId = (long)billInfo.get(BILL_ID);
                showQuitApplyBillMob(viewBillId, "hers_mobquitapplybill", true, view, null);
                break;
            case ENTER_LIST:
                // The value stays null when several self-service bills exist but none is in audit
                // status "A"; it is passed to the list form either way.
                String saveBillId = (String)billInfo.get(SAVEBILL_ID);
                Map<String, Object> params = new HashMap<>();
                params.put(SAVEBILL_ID, saveBillId);
                showQuitForm("hers_quitapplylistshowmob", view, params);
                break;
            case ENTER_TIPS:
                showQuitForm("hers_quitinprocesstips", view, null);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a bill form by primary key as a floating mobile page. View mode is forced only when
     * isView is true; otherwise the status keeps the parameter's default.
     */
    public void showQuitApplyBillMob(long billId, String formId, boolean isView, IFormView view, Map<String, Object> customParams){
        Object person = view.getFormShowParameter().getCustomParam("person");
        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        if (customParams == null){
            customParams = new HashMap<>();
        }
        // Writes into the caller's map when one is supplied, so "id" and "person" also appear in
        // that map afterwards.
        customParams.put("id", billId);
        customParams.put("person", person);
        billShowParameter.setCustomParams(customParams);
        billShowParameter.setPkId(billId);
        if (isView){
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        view.showForm(billShowParameter);
    }

    /**
     * Opens a plain floating mobile form carrying the caller's parameters plus the current view's
     * "person" value, adding "person" to a supplied map.
     */
    public void showQuitForm(String formId, IFormView view, Map<String, Object> customParams){
        Object person = view.getFormShowParameter().getCustomParam("person");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);

        showParameter.getOpenStyle().setShowType(ShowType.Floating);

        if (customParams == null){
            customParams = new HashMap<>();
        }
        customParams.put("person", person);
        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
    }

    /**
     * 查询离职单信息
     * showFlag:enternew ->进入新增页面
     * showFlag:enteredit ->开启编辑, billId为保存态的自助离职单id
     * showFlag:enterview->开启预览，billId为非保存态的自助离职单id
     * showFlag:enterlist-> 启动列表页面的显示，savebillId:保存态的离职单id
     * showFlag:entertips->启动提示信息页面
     * @param personId
     * @return
     */
    private Map<String, Object> getQuitBillInfo(Long personId){

        Map<String, Object> resultInfoMap = new HashMap<>();

        // Reads every bill of the person from the bill view entity, fetching only the id and the
        // three status codes the classifiers inspect.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitapplybill_view");

        QFilter personFilter = new QFilter("person", QCP.equals, personId);
        // 查询该人员所有的离职单
        DynamicObject[] quitBillDys = serviceHelper.query("id,applytype,auditstatus,quitstatus",
                new QFilter[]{personFilter});
        /*无离职单时进入新增页面；否则先判断是否存在流程中的离职单或多张自助离职单*/
        if (quitBillDys == null || quitBillDys.length == 0){
            resultInfoMap.put(SHOW_FLAG, ENTER_NEW);
            return resultInfoMap;
        }
        // Runs before the single-bill check, so an in-process bill with apply type "2" or more
        // than one self-service bill wins over editing or viewing any one bill.
        resultInfoMap = getInProcessOrMultiBill(quitBillDys);
        if (!resultInfoMap.isEmpty()){
            return resultInfoMap;
        }
        // Reached only when no in-process type "2" bill exists and at most one bill has apply type
        // "1".
        resultInfoMap =
        // 取第一张自助离职单决定进入编辑或预览页面
        getOnlyOneBill(quitBillDys);
        if (!resultInfoMap.isEmpty()){
            return resultInfoMap;
        }
        // Covers bills that are neither in-process type "2" nor type "1", for example a person
        // whose only bill has apply type "3".
        resultInfoMap.put(SHOW_FLAG, ENTER_NEW);
        return resultInfoMap;
    }

    /**
     * 判断是否存在审核流程中且离职状态有效的申请方式为2的离职单，若存在，返回tips标志
     * 若不存在，再次判断是否存在多张自助离职的离职单，若存在返回列表标志，存在保存态的离职单时一并返回SaveBillId
     * 否则返回空result
     * @param quitBillDys
     * @return
     */

    private Map<String, Object> getInProcessOrMultiBill(DynamicObject[] quitBillDys){
        // Returns a tips flag, a list flag with an optional saved bill id, or an empty map meaning
        // neither case applies. Bills are scanned in query order.
        Map<String, Object> resultInfoMap = new HashMap<>(16);
        List<String> auditStatusProcess = new ArrayList<>();
        auditStatusProcess.add("B");
        auditStatusProcess.add("C");
        auditStatusProcess.add("D");
        auditStatusProcess.add("E");
        auditStatusProcess.add("G");

        // A type "2" bill whose quit status is "5" or "6" does not trigger the tips page even when
        // its audit status is in process.
        List<String> quitStatusInvalid = new ArrayList<>();
        quitStatusInvalid.add("5");
        quitStatusInvalid.add("6");

        int applySelfCount = 0;

        for (DynamicObject quitBillDy : quitBillDys) {
            // 获取申请方式
            String applyType = quitBillDy.getString("applytype");
            // 获取审核状态
            String auditStatus = quitBillDy.getString("auditstatus");
            // 获取离职状态
            String quitStatus = quitBillDy.getString("quitstatus");

            // The first matching bill returns at once, discarding any self-service count or saved
            // id gathered from earlier bills.
            if (applyType.equals("2")
                    && auditStatusProcess.contains(auditStatus)
                    && !quitStatusInvalid.contains(quitStatus)) {
                resultInfoMap.put(SHOW_FLAG, ENTER_TIPS);
                return resultInfoMap;
            }

            if (applyType.equals("1")) {
                if (auditStatus.equals("A")){
                    // When several self-service bills are in status "A", the one read last
                    // overwrites the earlier ids.
                    resultInfoMap.put(SAVEBILL_ID, String.valueOf(quitBillDy.getLong("id")));
                }
                applySelfCount = applySelfCount + 1;
            }
        }
        // Example: a type "1" bill with id 10 in status "A" and a type "1" bill in status "C" give
        // a count of 2, so the result is the list flag with savebillid "10".
        if (applySelfCount > 1){
            resultInfoMap.put(SHOW_FLAG, ENTER_LIST);
        }else {
            // Clearing also drops any saved id, so one self-service bill yields an empty map and
            // getQuitBillInfo moves on to getOnlyOneBill.
            resultInfoMap.clear();
        }
        return resultInfoMap;
    }

    /**
     * 获取第一张自助离职的离职单
     * 存在，则审核状态为保存时跳转编辑页面，审核状态为非保存时跳转预览页面
     * 若不存在，返回空result
     * @param quitBillDys
     * @return
     */
    private Map<String, Object> getOnlyOneBill(DynamicObject[] quitBillDys){
        // Only the first bill with apply type "1" in query order decides the result; later
        // self-service bills are ignored.
        Map<String, Object> resultInfoMap = new HashMap<>(16);
        for (DynamicObject quitBillDy : quitBillDys) {
            // 获取申请方式
            String applyType = quitBillDy.getString("applytype");
            // 获取审核状态
            String auditStatus = quitBillDy.getString("auditstatus");

            if (!applyType.equals("1")){
                continue;
            }

            Long billId = quitBillDy.getLong("id");

            // Audit status "A" opens the editable bill, any other status opens the read-only view,
            // each with the bill id stored as a Long.
            if (auditStatus.equals("A")){
                resultInfoMap.put(SHOW_FLAG, ENTER_EDIT);
                resultInfoMap.put(BILL_ID, billId);
            }else {
                resultInfoMap.put(SHOW_FLAG, ENTER_VIEW);
                resultInfoMap.put(BILL_ID, billId);
            }
            return resultInfoMap;
        }
        return resultInfoMap;
    }

    /**
     * 获取单据对应的流程实例Id
     * @param billId
     * @return
     */
    public Long getWfprocInstId(String billId){
        // The bill id is used as the workflow business key to find the running process instance.
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        return wfService.getRuntimeService().getProcInstIdByBusKey(billId);
    }

    /**
     * 判断员工是否存在审核状态未完成的离职单，若includeSaveFilter 为true表示包含申请方式为自助离职且审核状态为保存的离职单
     * @param personId
     * @return true->存在，false->不存在
     */
    public boolean isBillInProcess(Long personId, boolean includeSaveFilter){
        // Every match requires the person and quit status "1" to "4". Without includeSaveFilter,
        // the audit status must be one of B, C, D, E or G for any apply type.
        List<String> auditStatusProcess = new ArrayList<>();
        auditStatusProcess.add("B");
        auditStatusProcess.add("C");
        auditStatusProcess.add("D");
        auditStatusProcess.add("E");
        auditStatusProcess.add("G");

        List<String> applyTypeAgencyFast = new ArrayList<>();
        applyTypeAgencyFast.add("1");
        applyTypeAgencyFast.add("2");
        applyTypeAgencyFast.add("3");

        List<String> quitStatusProcess = new ArrayList<>();
        quitStatusProcess.add("1");
        quitStatusProcess.add("2");
        quitStatusProcess.add("3");
        quitStatusProcess.add("4");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_quitapplybill_view");

        QFilter personFilter = new QFilter("person", QCP.equals, personId);

        QFilter applyTypeSelfFilter = new QFilter("applytype", QCP.equals, "1");
        QFilter applyTypeAgencyFastFilter = new QFilter("applytype", QCP.in, applyTypeAgencyFast);

        QFilter auditSaveFilter = new QFilter("auditstatus", QCP.equals, "A");
        QFilter auditStatusProcessFilter = new QFilter("auditstatus", QCP.in, auditStatusProcess);
        QFilter quitStatusFilter = new QFilter("quitstatus", QCP.in, quitStatusProcess);

        // 审核状态过滤器，不包含保存态
        QFilter applyFilter = auditStatusProcessFilter;
        // 审核状态过滤器，包含保存态
        if(includeSaveFilter){
            // With includeSaveFilter, a bill matches if it is type "1" in status "A", or type "1",
            // "2" or "3" with an in-process audit status; types outside 1 to 3 no longer match on
            // audit status alone.
            applyFilter = applyTypeSelfFilter.and(auditSaveFilter)
                    .or(applyTypeAgencyFastFilter.and(auditStatusProcessFilter));
        }

        // The filters in the array are combined with AND, and only existence is checked, so no
        // rows are loaded.
        return serviceHelper.isExists(new QFilter[]{personFilter, quitStatusFilter, applyFilter});
    }

    /**
     * 根据人员ID查询业务状态为1的最新雇佣关系记录
     * @param personId
     * @return
     */
    public DynamicObject queryEmpentrel(Long personId){
        // Restricts the search to the person's relation records with business status "1".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrel");

        QFilter personFilter = new QFilter("person", QCP.equals, personId);

        QFilter businessStatusFilter = new QFilter("businessstatus", QCP.equals, "1");

        // Sorting by start date descending makes queryOne pick the record that started most
        // recently.
        DynamicObject empentrelDy = serviceHelper.queryOne("id,laborrelstatus,laborrelstatus.name",
                new QFilter[]{personFilter, businessStatusFilter}, "startdate desc");

        return empentrelDy;
    }
}
