/*
 * Collects what a batch confirmation form shows and returns. FormBuilder gathers the caption,
 * content lines, export sheet, custom data and a callback id, and build() packs them into the
 * form's custom parameters under the PARAM_ keys. ContentTemplate supplies the usual three count
 * lines for setFormContentList.
 */
package kd.hr.hers.common.retire.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 批量操作确认表单：标题、提示内容、可导出的明细以及回调数据，弹出为模态窗口。
 */
public class ConfirmFormUtil {

    /**
     * 确认表单标识
     */
    public static final String FORM_ID = "hers_batchconfirm";

    /**
     * Keys of the custom parameters written by build(), one per builder value.
     */
    public static final String PARAM_CAPTION = "caption";
    public static final String PARAM_CONTENT = "contentlist";
    public static final String PARAM_EXCEL_NAME = "excelname";
    public static final String PARAM_EXCEL_HEADER = "excelheader";
    public static final String PARAM_EXCEL_DATA = "exceldata";
    public static final String PARAM_CUSTOM_DATA = "customdata";

    private ConfirmFormUtil() {
    }

    /**
     * 构造确认表单的显示参数；关闭时回调发起的插件
     */
    public static class FormBuilder {
        /**
         * Plugin that receives the close callback; it is used only when a callback id is set.
         */
        private final AbstractFormPlugin plugin;
        private String caption;
        private List<String> contentList;
        private String excelName;
        private List<HRExportHeadObject> excelHeader;
        private List<Map<String, Object>> excelData;
        private Map<String, Object> customData;
        /**
         * Action id of the close callback; null means the form closes without calling back.
         */
        private String callback;

        public FormBuilder(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        public FormBuilder setCaption(String caption) {
            this.caption = caption;
            return this;
        }

        public FormBuilder setFormContentList(List<String> contentList) {
            this.contentList = contentList;
            return this;
        }

        /**
         * Name, header and rows are stored together. For any of them passed as null, build() puts
         * the name as null and an empty list for the header or rows.
         */
        public FormBuilder setExcel(String excelName, List<HRExportHeadObject> excelHeader, List<Map<String, Object>> excelData) {
            this.excelName = excelName;
            this.excelHeader = excelHeader;
            this.excelData = excelData;
            return this;
        }

        public FormBuilder setCustomData(Map<String, Object> customData) {
            this.customData = customData;
            return this;
        }

        public FormBuilder setCallback(String callback) {
            this.callback = callback;
            return this;
        }

        /**
         * 模态打开 FORM_ID；标题等各项内容放入自定义参数，给了回调标识时设置关闭回调
         */
        public FormShowParameter build() {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORM_ID);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Caption and excelName go in even when null, while the four collections fall back to
            // empty ones, so those four keys never hold null.
            Map<String, Object> params = new HashMap<>(8);
            params.put(PARAM_CAPTION, caption);
            params.put(PARAM_CONTENT, contentList == null ? new ArrayList<>() : contentList);
            params.put(PARAM_EXCEL_NAME, excelName);
            params.put(PARAM_EXCEL_HEADER, excelHeader == null ? new ArrayList<>() : excelHeader);
            params.put(PARAM_EXCEL_DATA, excelData == null ? new ArrayList<>() : excelData);
            params.put(PARAM_CUSTOM_DATA, customData == null ? new HashMap<>() : customData);
            parameter.setCustomParams(params);
            if (callback != null) {
                parameter.setCloseCallBack(new CloseCallBack(plugin, callback));
            }
            return parameter;
        }
    }

    /**
     * 确认表单的提示内容
     */
    public static class ContentTemplate {

        private ContentTemplate() {
        }

        /**
         * 三行提示：选中总数、符合条件数、不符合条件数
         */
        public static List<String> buildDefaultContentLine(int allCount, int fitCount, int unfitCount) {
            // Lines come in a fixed order of total, fit and unfit, and nothing checks that fit
            // plus unfit equals the total.
            List<String> lines = new ArrayList<>(3);
            // Counts are passed as strings so that MessageFormat inserts them as they are. An int
            // argument would be number-formatted, e.g. 1000 shown as "1,000" in many locales.
            lines.add(MessageFormat.format(ResManager.loadKDString("共选择{0}条数据", "ConfirmFormUtil_0", "hr-hers-common"), String.valueOf(allCount)));
            lines.add(MessageFormat.format(ResManager.loadKDString("符合条件的数据{0}条", "ConfirmFormUtil_1", "hr-hers-common"), String.valueOf(fitCount)));
            lines.add(MessageFormat.format(ResManager.loadKDString("不符合条件的数据{0}条，确认后仅处理符合条件的数据", "ConfirmFormUtil_2", "hr-hers-common"), String.valueOf(unfitCount)));
            return lines;
        }
    }
}
