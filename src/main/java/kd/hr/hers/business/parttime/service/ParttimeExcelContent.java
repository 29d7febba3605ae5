/*
 * Contract for export content: a caller sets a name, a header list and source data of type T, then
 * calls doExcelDataHandle to get the rows as key-to-value maps ready for export.
 */
package kd.hr.hers.business.parttime.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/***
 * Excel表格内容接口
 */
public interface ParttimeExcelContent<T> {

    /***
     * 设置Excel名称
     */
    void setExcelName(String excelName);

    void setExcelHeader(List<HRExportHeadObject> excelDataListHeader);

    /**
     * @param excelOriginalData 待处理的表数据
     */
    void setExcelOriginalData(T excelOriginalData);


    /**
     * Used only by implementations that do not override getExcelName.
     */
    default String getExcelName() {
        return "ParttimeExcelDefaultName";
    }


    /***
     * 最终需要的输出参数
     *
     * @return final excel data form
     */
    List<Map<String, Object>> doExcelDataHandle();


}
