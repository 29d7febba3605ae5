/*
 * Builds the header and row content for an Excel export of batch retire-bill submission results.
 * ExcelHeader lists eight columns, each pairing a field key with a localized caption.
 * ExcelContentHandler takes the AfterTransactionData from BatchBillTransactionHandler and turns
 * each bill into a map keyed by the same constants. Bills rejected for their status are queried
 * again and added first, each marked not submittable with a fixed reason. Bills from the
 * transaction result follow, marked submittable unless a reason is present. Header and row maps
 * share the column keys, so the two must stay in step.
 */
package kd.hr.hers.business.retire.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hers.business.retire.service.handler.BatchBillTransactionHandler;

/**
 * description: 关于 excel 的各项操作
 */
public class ExcelHandlerService {


    /**
     * 这里放了导出excel列的中文信息及列的英文信息
     */
    public static class ExcelHeader{
        public static List<HRExportHeadObject> buildExcelHeader(){
            List<HRExportHeadObject> list = new ArrayList<>();
            // Each caption is loaded by its resource key from hr-hers-formplugin, so the header
            // follows the user's language.
            HRExportHeadObject billno = new HRExportHeadObject(COLUMN_BILL_NO, ResManager.loadKDString("单据编号","RetireApplyBillList_0","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject personNameObject = new HRExportHeadObject(COLUMN_PERSON_NAME, ResManager.loadKDString("姓名","RetireApplyBillList_1","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject retireDateObject = new HRExportHeadObject(COLUMN_RETIRE_DATE,ResManager.loadKDString("退休时间","RetireApplyBillList_2","hr-hers-formplugin",new Object[0]) );
            HRExportHeadObject companyObject = new HRExportHeadObject(COLUMN_COMPANY_NAME, ResManager.loadKDString("退休后公司","RetireApplyBillList_3","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject positionObject = new HRExportHeadObject(COLUMN_POSITION_NAME, ResManager.loadKDString("退休后岗位","RetireApplyBillList_4","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject departmentObject = new HRExportHeadObject(COLUMN_DEPARTMENT_NAME,ResManager.loadKDString("退休后部门","RetireApplyBillList_5","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject isCommit = new HRExportHeadObject(COLUMN_IS_ENABLE_COMMIT, ResManager.loadKDString("是否可提交","RetireApplyBillList_6","hr-hers-formplugin",new Object[0]));
            HRExportHeadObject unEnableReason = new HRExportHeadObject(COLUMN_UN_COMMIT_REASON,ResManager.loadKDString("不可提交原因","RetireApplyBillList_7","hr-hers-formplugin",new Object[0]));
            // The order of these adds sets the column order: department comes before position,
            // even though position's object is created first.
            list.add(billno);
            list.add(personNameObject);
            list.add(retireDateObject);
            list.add(companyObject);
            list.add(departmentObject);
            list.add(positionObject);
            list.add(isCommit);
            list.add(unEnableReason);
            return list;
        }
    }

    /**
     * 这里处理关于excel的数据开发
     */
    public static class ExcelContentHandler{

        /**
         * The batch result whose count and two lists drive getExcelExportData.
         */
        private BatchBillTransactionHandler.AfterTransactionData data;

        public ExcelContentHandler(BatchBillTransactionHandler.AfterTransactionData data) {
            this.data = data;
        }

        /**
         * 包装业务导出的数据集
         * @return 导出excel文件内容
         */
        public List<Map<String,Object>> getExcelExportData(){
            int allCount = data.getAllCount();
            // allCount only sizes the initial capacity; the list still grows if more rows arrive.
            List<Map<String, Object>> totalData = new ArrayList<>(allCount);
            List<List<Object>> transactionData = data.getTransactionData();
            List<Long> statusUnfitDataPks = data.getStatusUnfitDataPks();
            // Status-rejected bills are added before the transaction rows, so they appear first in
            // the export.
            packageStatusUnfitData(totalData, statusUnfitDataPks);
            packageTransactionData(totalData, transactionData);
            return totalData;
        }

        /**
         * 包装excel数据中 是否可提交为否的的数据
         * @param totalData 数据总集合
         * @param statusUnfitDataPks 状态不满足数据的主键id集合
         */
        public void packageStatusUnfitData(List<Map<String, Object>> totalData,List<Long> statusUnfitDataPks){
            // Values are read back by the same dotted keys, such as person.name, so this query
            // must return fields under those names.
            DynamicObject[] dynamicObjects = RetireServiceHelper.queryRetireInfoBySelectedDataIds(statusUnfitDataPks);
            for (DynamicObject d : dynamicObjects){
                Map<String,Object> tmp = new HashMap<>(16);
                tmp.put(COLUMN_BILL_NO,d.getString(COLUMN_BILL_NO));
                tmp.put(COLUMN_PERSON_NAME,d.getString(COLUMN_PERSON_NAME));
                tmp.put(COLUMN_COMPANY_NAME,d.getString(COLUMN_COMPANY_NAME));
                tmp.put(COLUMN_DEPARTMENT_NAME,d.getString(COLUMN_DEPARTMENT_NAME));
                tmp.put(COLUMN_POSITION_NAME,d.getString(COLUMN_POSITION_NAME));
                tmp.put(COLUMN_RETIRE_DATE,d.get(COLUMN_RETIRE_DATE));
                // Every bill in this list gets the localized "No" and the same fixed reason,
                // without further checks.
                tmp.put(COLUMN_IS_ENABLE_COMMIT,ResManager.loadKDString("否","RetireApplyBillListService_8","hr-hers-formplugin",new Object[0])
                );
                tmp.put(COLUMN_UN_COMMIT_REASON,ResManager.loadKDString("只可提交审批状态为暂存或待重新提交的单据","RetireApplyBillListService_6","hr-hers-formplugin",new Object[0]));
                totalData.add(tmp);
            }
        }

        /**
         * 包装事务中的数据集
         * @param totalData 数据总集合
         * @param transactionData 批量事务处理后的集合 每项依次为单据数据和不可提交原因
         */
        public void packageTransactionData(List<Map<String, Object>> totalData,List<List<Object>> transactionData){

            // Each element is a two-item list holding the bill at index 0 and a reason or null at
            // index 1. For example, [bill, null] gives "Yes" with no reason, and [bill, "reason"]
            // gives "No" with that reason.
            for (List<Object> el : transactionData){
                Map<String,Object> tmp = new HashMap<>(16);
                DynamicObject d = (DynamicObject)el.get(0);
                tmp.put(COLUMN_BILL_NO,d.getString(COLUMN_BILL_NO));
                tmp.put(COLUMN_PERSON_NAME,d.getString(COLUMN_PERSON_NAME));
                tmp.put(COLUMN_COMPANY_NAME,d.getString(COLUMN_COMPANY_NAME));
                tmp.put(COLUMN_DEPARTMENT_NAME,d.getString(COLUMN_DEPARTMENT_NAME));
                tmp.put(COLUMN_POSITION_NAME,d.getString(COLUMN_POSITION_NAME));
                tmp.put(COLUMN_RETIRE_DATE,d.get(COLUMN_RETIRE_DATE));
                tmp.put(COLUMN_IS_ENABLE_COMMIT,ResManager.loadKDString("是","RetireApplyBillListService_7","hr-hers-formplugin",new Object[0]));
                // The "Yes" set just above is overwritten with "No" when a reason is present.
                if (null!=el.get(1)){
                    tmp.put(COLUMN_IS_ENABLE_COMMIT,ResManager.loadKDString("否","RetireApplyBillListService_8","hr-hers-formplugin",new Object[0]));
                }
                // The reason is stored as it is, so rows that can be submitted hold null here.
                tmp.put(COLUMN_UN_COMMIT_REASON,el.get(1));
                totalData.add(tmp);
            }
        }
    }

    // excel 表格固定列的表头信息
    private static final String COLUMN_BILL_NO = "billno";
    /**
     * These dotted keys serve both as field paths read from the bills and as keys of the row maps
     * and header objects.
     */
    private static final String COLUMN_PERSON_NAME = "person.name";
    private static final String COLUMN_RETIRE_DATE = "retiredate";
    private static final String COLUMN_COMPANY_NAME = "company.name";
    private static final String COLUMN_DEPARTMENT_NAME = "adminorg.name";
    private static final String COLUMN_POSITION_NAME = "position.name";
    private static final String COLUMN_IS_ENABLE_COMMIT = "isCommit";
    private static final String COLUMN_UN_COMMIT_REASON = "unEnableReason";

}
