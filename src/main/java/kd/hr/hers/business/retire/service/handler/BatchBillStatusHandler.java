/*
 * Splits the selected list rows by approval status. Rows whose queried auditstatus passes the
 * save-or-recommit check stay in the context's ids, and the rest go to its status-unfit list. If
 * none remain, it shows an error for the operation and cancels it. Otherwise it hands the same
 * context to the next handler.
 */
package kd.hr.hers.business.retire.service.handler;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hers.business.retire.service.CommonQueryService;
import kd.hr.hers.business.retire.service.RetireApplyBillListService;

public class BatchBillStatusHandler extends BaseBillHandler {

    private static final String SUBMITLIST = "submitlist";

    private static final String SUBMITEFFECTLIST = "submiteffectlist";

    @Override
    public void handler(final BillValidateContext ctx) {

        // Primary keys are cast to Long, so each selected row must carry a Long key.
        List<Long> ids = ctx.getListSelectedRows().stream().
                map(d -> (Long) d.getPrimaryKeyValue()).collect(Collectors.toList());

        DynamicObjectCollection dynamicObjects = CommonQueryService.queryAuditStatusByBillIds(ids);

        List<Long> statusUnfitPkIds = dynamicObjects.parallelStream().filter(p -> {

            String auditStatus = p.getString("auditstatus");
            // 筛选出单据状态不符合的数据。
            return !RetireApplyBillListService.isBillStatusSaveOrToReCommit(auditStatus);
        }).map(p -> p.getLong("id")).collect(Collectors.toList());

        // removeAll leaves only passing ids; e.g. selected [1,2,3] with 2 unfit gives ids [1,3]
        // and unfit [2]. An id with no queried status row is never put in the unfit list, so it
        // stays.
        ids.removeAll(statusUnfitPkIds);

        ctx.setIds(ids);

        ctx.setBillStatusUnFitIds(statusUnfitPkIds);

        if (ids.isEmpty()) {
            String kdString = "";
            // Operation keys other than the two submit keys leave the message empty, but the
            // operation is still cancelled.
            switch (ctx.getOperateKey()) {
                case SUBMITLIST:
                    kdString = ResManager.loadKDString("只可提交审批状态为暂存或待重新提交的单据",
                            "BatchBillStatusHandler_0", "hr-hers-formplugin");
                    break;
                case SUBMITEFFECTLIST:
                    kdString = ResManager.loadKDString("只可提交并生效审批状态为暂存或待重新提交的单据",
                            "BatchBillStatusHandler_1", "hr-hers-formplugin");
                    break;
                default:
                    break;
            }
            ctx.getPlugin().getView().showErrorNotification(kdString);
            // Cancelling the before-operation args stops the operation, and returning here keeps
            // later handlers from running.
            ctx.getArgs().setCancel(true);
            return;
        }

        nextHandler.handler(ctx);
    }
}
