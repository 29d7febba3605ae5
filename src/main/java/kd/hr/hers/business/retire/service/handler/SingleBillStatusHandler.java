/*
 * Checks the approval status only when a single row is selected; with more rows it hands the
 * context to the next handler untouched. It queries that bill's auditstatus, and if the
 * save-or-recommit check fails it shows an operation-specific error and cancels. Otherwise it
 * passes on, leaving the context's id lists unset.
 */
package kd.hr.hers.business.retire.service.handler;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.hr.hers.business.retire.service.CommonQueryService;
import kd.hr.hers.business.retire.service.RetireApplyBillListService;

/**
 * 单个单据的审批状态校验。
 */
public class SingleBillStatusHandler extends BaseBillHandler {

    private static final int CAPACITY = 1;

    private static final String SUBMITLIST = "submitlist";

    private static final String SUBMITEFFECTLIST = "submiteffectlist";

    @Override
    public void handler(final BillValidateContext ctx) {

        ListSelectedRowCollection listSelectedRows = ctx.getListSelectedRows();
		// Selections larger than CAPACITY skip this stage and go straight on.
		if(listSelectedRows.size() > CAPACITY) {
			nextHandler.handler(ctx);
			return;
		}

		ListSelectedRow row = listSelectedRows.get(0);

		Long billId = (Long) row.getPrimaryKeyValue();

		DynamicObjectCollection billStatus =
				CommonQueryService.queryAuditStatusByBillIds(Collections.singletonList(billId));

		// Only the first returned status row is read, since the query asks for one id.
		boolean billStatusSaveOrToRecommit =
				RetireApplyBillListService.isBillStatusSaveOrToReCommit(((DynamicObject) billStatus.get(0)).getString("auditstatus"));

		if(!billStatusSaveOrToRecommit){
			String kdString = "";
			// Any other operation key leaves the message empty while still cancelling.
			switch (ctx.getOperateKey()) {
				case SUBMITLIST:
					kdString = ResManager.loadKDString("只可提交审批状态为暂存或待重新提交的单据",
							"SingleBillStatusHandler_0", "hr-hers-formplugin");
					break;
				case SUBMITEFFECTLIST:
					kdString = ResManager.loadKDString("只可提交并生效审批状态为暂存或待重新提交的单据",
							"SingleBillStatusHandler_1", "hr-hers-formplugin");
					break;
				default:
					break;
			}
			ctx.getPlugin().getView().showErrorNotification(kdString);
			ctx.getArgs().setCancel(true);
			return;
		}
        nextHandler.handler(ctx);
    }
}
