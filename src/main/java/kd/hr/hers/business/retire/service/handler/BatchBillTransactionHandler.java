/*
 * Runs the per-bill validation over the ids left by the status stage and gathers the outcome into
 * one AfterTransactionData held by this handler. handler records the total and the status-unfit
 * ids, then doValidate loads the retire info and validates each record. Callers read the result
 * through getAfterTransactionData once handler has run. It calls no next handler.
 */
package kd.hr.hers.business.retire.service.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.retire.service.RetireServiceHelper;
import kd.hr.hers.business.retire.validator.ValidateHandler;

/**
 * 批量单据校验的处理器
 */
public class BatchBillTransactionHandler extends BaseBillHandler {

    /**
     * Created once per handler instance; unfitCount is only added to, never reset, so it
     * accumulates across runs on the same instance.
     */
    private AfterTransactionData afterTransactionData;

    public BatchBillTransactionHandler() {
        afterTransactionData = new AfterTransactionData();
    }

    @Override
    public void handler(final BillValidateContext ctx) {

        // allCount is status-unfit plus remaining ids, e.g. 2 + 3 = 5; both lists must already
        // have been set by the status stage.
        afterTransactionData.setAllCount(ctx.getBillStatusUnFitIds().size() + ctx.getIds().size());

        afterTransactionData.setStatusUnfitPkIds(ctx.getBillStatusUnFitIds());

        // Status-unfit bills count as unfit here, and doValidate adds its own failures on top.
        afterTransactionData.addUnfitDataCount(ctx.getBillStatusUnFitIds().size());

        DynamicObject[] dynamicObjects =
                RetireServiceHelper.queryRetireInfoBySelectedDataIds(ctx.getIds());

		doValidate(dynamicObjects);
    }

	public void doValidate(DynamicObject[] data) {
		List<List<Object>> results = new ArrayList<>(data.length);
		List<Long> fitPkIds = new ArrayList<>();

		int fitCount = 0;
		int unfitCount = 0;
		// Each result row is [record, message], with null as the message when validation passes;
		// an empty message counts as a pass.
		for(DynamicObject dot : data) {
			List<Object> list = new ArrayList<>(2);
			list.add(dot);
			String validate = ValidateHandler.doValidate(dot);
			if(HRStringUtils.isNotEmpty(validate)) {
				unfitCount++;
				list.add(validate);
			}else {
				list.add(null);
				fitCount++;
				fitPkIds.add(dot.getLong("id"));
			}
			results.add(list);
		}

		// fitCount is set, not added; e.g. 3 loaded records with 1 failure and 2 earlier status
		// failures give fit 2 and unfit 3.
		afterTransactionData.setFitCount( fitCount);
		afterTransactionData.addUnfitDataCount(unfitCount);
		afterTransactionData.setTransactionData(results);
		afterTransactionData.setFitPkIds(fitPkIds);
	}

	public AfterTransactionData getAfterTransactionData() {
		return afterTransactionData;
	}

	public static class AfterTransactionData {

		private int allCount;

		private int fitCount;

		private int unfitCount;

		private List<List<Object>> transactionData;

		private List<Long> fitPkIds;

		private List<Long> statusUnfitPkIds;

		public int getAllCount() {
			return allCount;
		}

		void setAllCount(int allCount) {
			this.allCount = allCount;
		}

		public int getFitCount() {
			return fitCount;
		}

		void setFitCount(int fitCount) {
			this.fitCount = fitCount;
		}

		public int getUnfitCount() {
			return unfitCount;
		}

		void setUnfitCount(int unfitCount) {
			this.unfitCount = unfitCount;
		}

		/**
		 * The getters wrap lists in read-only views and throw NullPointerException if the matching
		 * setter has not run, since Collections.unmodifiableList rejects null.
		 */
		public List<List<Object>> getTransactionData() {
			return Collections.unmodifiableList(transactionData);
		}

		void setTransactionData(List<List<Object>> transactionData) {
			this.transactionData = Collections.unmodifiableList(transactionData);
		}

		void addUnfitDataCount(int unfit) {
			this.unfitCount += unfit;
		}

		public List<Long> getStatusUnfitDataPks() {
			return Collections.unmodifiableList(statusUnfitPkIds);
		}

		void setStatusUnfitPkIds(List<Long> statusUnfitPkIds) {
			this.statusUnfitPkIds = Collections.unmodifiableList(statusUnfitPkIds);
		}

		public List<Long> getFitPkIds() {
			return Collections.unmodifiableList(fitPkIds);
		}

		public void setFitPkIds(List<Long> fitPkIds) {
			this.fitPkIds = Collections.unmodifiableList(fitPkIds);
		}
	}
}
