/*
 * Validates the single selected bill. For more than one row it defers to the next handler;
 * otherwise it loads that bill's retire info, validates it, and on a non-empty message shows it
 * and cancels the operation.
 */
package kd.hr.hers.business.retire.service.handler;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.retire.service.RetireServiceHelper;
import kd.hr.hers.business.retire.validator.ValidateHandler;

/**
 * 单个单据校验的处理器
 */
public class SingleBillTransactionHandler extends BaseBillHandler {

    private static final int CAPACITY = 1;

    @Override
    public void handler(final BillValidateContext ctx) {

        ListSelectedRowCollection listSelectedRows = ctx.getListSelectedRows();
		if(listSelectedRows.size() > CAPACITY) {
			nextHandler.handler(ctx);
			return;
		}
		ListSelectedRow row = listSelectedRows.get(0);

		// Only element 0 of the query result is used, matching the one id passed.
		DynamicObject dynamicObjects =
				RetireServiceHelper.queryRetireInfoBySelectedDataIds(Collections.singletonList((Long) row.getPrimaryKeyValue()))[0];

		String result = ValidateHandler.doValidate(dynamicObjects);

		// A passing bill leaves the operation running and calls no further handler.
		if(HRStringUtils.isNotEmpty(result)){
			ctx.getPlugin().getView().showErrorNotification(result);
			ctx.getArgs().setCancel(true);
		}
    }
}
