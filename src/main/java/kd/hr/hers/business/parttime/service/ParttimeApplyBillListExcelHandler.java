/*
 * Supplies the pieces for exporting the part-time apply bill list to Excel. The header class
 * builds seven localized column titles. The content class holds an export name, the header list
 * and the row maps, and hands the rows back unchanged when asked. The COLUMN_ constants tie the
 * two together: each header's key must match a key in every row map so the exporter can put values
 * in the right column.
 */
package kd.hr.hers.business.parttime.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/***
 * 导出的工具类
 */
public class ParttimeApplyBillListExcelHandler {


    /**
     * Column keys: the first five are property paths on the apply bill and its references, and the
     * last two are computed keys; row maps supplied as export data must use exactly these strings
     * as their keys.
     */
    public static final String COLUMN_BILL_NO = "billno";
    public static final String COLUMN_PERSON_NAME = "person.name";
    public static final String COLUMN_COMPANY_NAME = "company.name";
    public static final String COLUMN_DEPARTMENT_NAME = "adminorg.name";
    public static final String COLUMN_POSITION_NAME = "position.name";
    public static final String COLUMN_IS_ENABLE_COMMIT = "isCommit";
    public static final String COLUMN_UN_COMMIT_REASON = "unEnableReason";

    //构建Excel的表头类
    public static class ParttimeApplyBillListExcelHeader {

        /***
         * 构造Excel的表头对象
         */
        public List<HRExportHeadObject> buildExcelHeader() {

            // Each title is loaded with ResManager.loadKDString using its own resource key under
            // the hr-hers-business project, so translations follow the user's language, then
            // wrapped in a LocaleString and turned into a plain string.
            List<HRExportHeadObject> hrExportHeadObjects = new ArrayList<>();

            //单据编号
            HRExportHeadObject billno = new HRExportHeadObject(COLUMN_BILL_NO,
                    new LocaleString(ResManager.loadKDString("单据编号", "ParttimeApplyBillListExcelHandler_1",
                            "hr-hers-business", new Object[0])).toString());
            //人员姓名
            HRExportHeadObject personNameObject = new HRExportHeadObject(COLUMN_PERSON_NAME,
                    new LocaleString(ResManager.loadKDString("姓名", "ParttimeApplyBillListExcelHandler_2",
                            "hr-hers-business", new Object[0])).toString());
            //兼职公司
            HRExportHeadObject companyObject = new HRExportHeadObject(COLUMN_COMPANY_NAME,
                    new LocaleString(ResManager.loadKDString("兼职公司", "ParttimeApplyBillListExcelHandler_3",
                            "hr-hers-business", new Object[0])).toString());
            //兼职部门
            HRExportHeadObject departmentObject = new HRExportHeadObject(COLUMN_DEPARTMENT_NAME,
                    new LocaleString(ResManager.loadKDString("兼职部门", "ParttimeApplyBillListExcelHandler_4",
                            "hr-hers-business", new Object[0])).toString());
            //兼职岗位
            HRExportHeadObject positionObject = new HRExportHeadObject(COLUMN_POSITION_NAME,
                    new LocaleString(ResManager.loadKDString("兼职岗位", "ParttimeApplyBillListExcelHandler_5",
                            "hr-hers-business", new Object[0])).toString());
            //是否可提交
            HRExportHeadObject isCommit = new HRExportHeadObject(COLUMN_IS_ENABLE_COMMIT,
                    new LocaleString(ResManager.loadKDString("是否可提交", "ParttimeApplyBillListExcelHandler_6",
                            "hr-hers-business", new Object[0])).toString());
            //不可提交原因
            HRExportHeadObject unEnableReason = new HRExportHeadObject(COLUMN_UN_COMMIT_REASON,
                    new LocaleString(ResManager.loadKDString("不可提交原因", "ParttimeApplyBillListExcelHandler_7",
                            "hr-hers-business", new Object[0])).toString());

            // The order of these adds fixes the left-to-right column order of the exported sheet:
            // bill number first, and the commit flag and its reason last.
            hrExportHeadObjects.add(billno);
            hrExportHeadObjects.add(personNameObject);
            hrExportHeadObjects.add(companyObject);
            hrExportHeadObjects.add(departmentObject);
            hrExportHeadObjects.add(positionObject);
            hrExportHeadObjects.add(isCommit);
            hrExportHeadObjects.add(unEnableReason);

            // A new list is built on each call, so callers may change the returned list without
            // affecting later calls.
            return hrExportHeadObjects;
        }
    }

    //表格内容
    public static class ParttimeApplyBillListExcelContent implements ParttimeExcelContent<List<Map<String, Object>>> {
        /**
         * The setters store the given references as they are, with no copy and no null check, so
         * later changes to the caller's list show up here.
         */
        private String excelName;
        private List<Map<String, Object>> excelOriginalData;
        private List<HRExportHeadObject> excelDataListHeader;

        @Override
        public void setExcelName(String excelName) {
            this.excelName = excelName;
        }


        @Override
        public void setExcelHeader(List<HRExportHeadObject> excelDataListHeader) {
            this.excelDataListHeader = excelDataListHeader;
        }

        @Override
        public void setExcelOriginalData(List<Map<String, Object>> excelOriginalData) {
            this.excelOriginalData = excelOriginalData;
        }

        /**
         * Overrides the interface's default name, so this returns null until setExcelName has been
         * called rather than falling back to the default.
         */
        @Override
        public String getExcelName() {
            return this.excelName;
        }

        /**
         * Not part of ParttimeExcelContent, so callers need the concrete type to read the header
         * back.
         */
        public List<HRExportHeadObject> getExcelDataListHeader() {
            return excelDataListHeader;
        }

        @Override
        public List<Map<String, Object>> doExcelDataHandle() {
            // No transformation is applied: the rows given to setExcelOriginalData are returned as
            // they are, or null if never set.
            return this.excelOriginalData;
        }

    }
}
