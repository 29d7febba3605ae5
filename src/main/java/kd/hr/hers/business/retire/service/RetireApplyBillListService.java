/*
 * Validates the selected retirement apply bills before the list-level submit and submit-and-effect
 * operations. A new chain of four handlers shares one BillValidateContext and runs in order:
 * single-bill status, single-bill transaction, batch status and batch transaction checks. The last
 * handler then holds the counts and the ids of the bills that passed. When several rows are
 * selected and some fail, a confirmation form is shown with a summary and an Excel sheet of the
 * results. The original operation is then cancelled, so the form's callback can repeat it on the
 * passing ids only.
 */
package kd.hr.hers.business.retire.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.retire.service.handler.BatchBillStatusHandler;
import kd.hr.hers.business.retire.service.handler.BatchBillTransactionHandler;
import kd.hr.hers.business.retire.service.handler.BillValidateContext;
import kd.hr.hers.business.retire.service.handler.SingleBillStatusHandler;
import kd.hr.hers.business.retire.service.handler.SingleBillTransactionHandler;
import kd.hr.hers.common.retire.util.ConfirmFormUtil;

/**
 * @description 退休申请单列表校验服务。退休申请单
 */
public class RetireApplyBillListService {

    /**
     * 回调操作标识
     */
    public static final String CALLBACK_OPERATE_KEY = "CALLBACK_OPERATE_KEY";
    /**
     * 回调中入参标识
     */
    public static final String CALLBACK_DATA = "CALLBACK_DATA";
    /**
     * 回调标识
     */
    public static final String CALLBACK_CONFIRM = "CALLBACK_CONFIRM";

    /**
     * Operation keys for the two list operations; the caller passes one of them as operateKey, and
     * only SUBMITEFFECTLIST changes the form caption.
     */
    public static final String SUBMITLIST = "submitlist";
    public static final String SUBMITEFFECTLIST = "submiteffectlist";

    /**
     * 共用的提交列表和提交并生效列表的单据校验
     *
     * @param pluginObject 列表对象
     * @param args         操作参数
     * @param operateKey   操作标识
     */
    public static void doBeforeOperationOnSubmitListAndSubmitEffectList(AbstractListPlugin pluginObject, BeforeDoOperationEventArgs args, String operateKey) {

        ListSelectedRowCollection listSelectedDatas = args.getListSelectedData();
        // Same collection as listSelectedDatas; its row count later picks between the single-row
        // path and the confirmation-form path.
        int size = args.getListSelectedData().size();

        BillValidateContext ctx = new BillValidateContext(pluginObject, args, listSelectedDatas, operateKey);

        SingleBillStatusHandler singleBillStatusHandler = new SingleBillStatusHandler();
        SingleBillTransactionHandler singleBillTransactionHandler = new SingleBillTransactionHandler();
        BatchBillStatusHandler batchBillStatusHandler = new BatchBillStatusHandler();
        BatchBillTransactionHandler batchBillTransactionHandler = new BatchBillTransactionHandler();

        // 设置处理链
        singleBillStatusHandler.setNextHandler(singleBillTransactionHandler);
        // Links must be set before the first handler runs, since handler(ctx) starts at
        // singleBillStatusHandler and each handler passes on to the next; a missing link leaves
        // the later checks unrun and the batch data unfilled.
        singleBillTransactionHandler.setNextHandler(batchBillStatusHandler);
        batchBillStatusHandler.setNextHandler(batchBillTransactionHandler);

        singleBillStatusHandler.handler(ctx);
        // Read from the last handler, so it holds the batch result only after the whole chain has
        // run on ctx.
        BatchBillTransactionHandler.AfterTransactionData data = batchBillTransactionHandler.getAfterTransactionData();

        //选择一条时，走原来校验逻辑
        if (1 == size || args.isCancel()) {
            // With one selected row, or when every bill failed the status check, no confirmation
            // form is built; the chain's checks alone decide the outcome.
            return;
        }

        // 总数
        int allCount = data.getAllCount();
        // 符合的单据数量
        int fitCount = data.getFitCount();
        // 不符合的单据数量
        int unfitCount = data.getUnfitCount();
        // 符合的单据的id列表
        List<Long> fitPkIds = data.getFitPkIds();

        // 设置回调中的数据
        Map<String, Object> map = new HashMap<>(2, 1);
        // 回调用, 当前确认的操作标识：提交列表和提交并生效列表的操作
        map.put(CALLBACK_OPERATE_KEY, operateKey);
        // The form callback receives the operation key to repeat and only the ids that passed, so
        // failing bills stay out of the repeated operation.
        map.put(CALLBACK_DATA, fitPkIds);

        // 未过滤，直接提交
        if (0 == unfitCount) {
            // When every bill passes, the operation is not cancelled and goes ahead on all
            // selected rows without a form.
            return;
        }
        // 构造excel的头
        List<HRExportHeadObject> excelHeader = ExcelHandlerService.ExcelHeader.buildExcelHeader();
        // 构造excel的内容
        ExcelHandlerService.ExcelContentHandler excelContentHandler = new ExcelHandlerService.ExcelContentHandler(data);
        List<Map<String, Object>> excelExportData = excelContentHandler.getExcelExportData();

        // 构造确认表单
        ConfirmFormUtil.FormBuilder formBuilder = new ConfirmFormUtil.FormBuilder(pluginObject);
        // Loaded through ResManager with a resource id and the hr-hers-formplugin project; the
        // default is the submit confirmation title.
        String caption = ResManager.loadKDString("提交确认", "RetireApplyBillListService_0", "hr-hers-formplugin");
        // 提交并生效列表使用对应的确认标题
        if (SUBMITEFFECTLIST.equals(operateKey)) {
            caption = ResManager.loadKDString("提交并生效确认", "RetireApplyBillListService_1", "hr-hers-formplugin");
        }
        // The content line gets all three counts, e.g. 5 selected with 3 fitting shows 5, 3 and 2;
        // the same caption also names the Excel export.
        FormShowParameter form = formBuilder.setCaption(caption)
                .setFormContentList(ConfirmFormUtil.ContentTemplate.buildDefaultContentLine(allCount, fitCount, unfitCount))
                .setExcel(caption, excelHeader, excelExportData)
                .setCustomData(map)
                .setCallback(CALLBACK_CONFIRM)
                .build();

        // 展示确认表单
        pluginObject.getView().showForm(form);
        // 取消原操作
        args.setCancel(true);

    }


    /**
     * True only for the two status codes "A" and "G", compared as strings through HRStringUtils.
     */
    public static boolean isBillStatusSaveOrToReCommit(String billStatus) {
        return HRStringUtils.equals(billStatus, "A")
                || HRStringUtils.equals(billStatus, "G");
    }


}
