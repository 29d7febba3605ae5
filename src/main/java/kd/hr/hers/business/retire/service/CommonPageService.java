/*
 * Opens bill forms in a new main tab in add-new state, and moves values between a map and a form's
 * data model. showNewTab builds a BillShowParameter, attaches custom params only when they are
 * non-empty and a close callback only when a callback key is given, then has the plugin's view
 * show it. setMap2ViewData copies map entries into the model, skipping keys the model has no
 * property for. resetViewData first clears a fixed set of retire fields and the entryentity entry,
 * then nulls each named field that exists.
 */
package kd.hr.hers.business.retire.service;

import java.util.Collection;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description:  退休共有服务类
 */
public class CommonPageService {
    // 打开单据页面
    public static void showNewTab(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> customParams) {
        // Passing a null callback means no close callback is registered, so the calling plugin
        // gets no event when the tab closes.
        showNewTab(plugin, formId, caption, customParams, null);
    }

    // 打开单据页面
    public static void showNewTab(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> customParams, String callback) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(caption);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        if (null != customParams && !customParams.isEmpty()) {
            formShowParameter.setCustomParams(customParams);
        }
        if (null != callback) {
            // The CloseCallBack binds the callback key to this plugin, so this plugin is the one
            // told, under that key, when the opened tab closes.
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, callback));
        }
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * The map must not be null, because entrySet is called on it without a check.
     */
    public static void setMap2ViewData(IDataModel model, Map<String, Object> data) {
        for (Map.Entry<String, Object> el : data.entrySet()) {
            // Keys with no matching model property are skipped, so the map can carry extra entries
            // without reaching setValue.
            if (null == model.getProperty(el.getKey())) {
                continue;
            }
            model.setValue(el.getKey(), el.getValue());
        }
    }

    /**
     * 从页面移除数据
     */
    public static void resetViewData(IDataModel model, Collection<String> data) {
        // The fixed fields and the entry rows are cleared before the empty check, so they are
        // reset even when data is null or empty.
        resetExtraViewData(model);
        if (null == data || data.isEmpty()) {
            return;
        }
        for (String next : data) {
            if (null == model.getProperty(next)) {
                continue;
            }
            model.setValue(next, null);
        }
    }

    /**
     * 重置特殊字段
     */
    private static void resetExtraViewData(IDataModel model){
        // 基本信息
        model.setValue("retiretype", null);
        model.setValue("retiredate", null);
        model.setValue("lastworkdate", null);
        model.setValue("retirereason", null);
        model.setValue("ispaycompensation", null);
        model.setValue("compensationmark", null);
        model.setValue("isprotocol", null);
        model.setValue("protocoldesc", null);
        model.setValue("description", null);

        // 归属信息
        model.setValue("bhrbu", null);
        model.setValue("baffiliateadminorg", null);
        model.setValue("bempgroup", null);
        model.setValue("ahrbu", null);
        model.setValue("aaffiliateadminorg", null);
        model.setValue("aempgroup", null);
        model.setValue("retiredirection", null);
        model.setValue("regresidence", null);
        // 清空分录数据
        model.deleteEntryData("entryentity");

    }

}
