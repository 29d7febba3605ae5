/*
 * Marks planned transfer bills as overdue once their planned transfer-out or transfer-in date is
 * before today, for bills whose transferstatus is "0" or "1". execute runs the out-bill pass and
 * then the in-bill pass. Each pass queries matching records through HRBaseServiceHelper, sets the
 * flag fields to "1" in memory, and saves them. The in-bill pass also flags the intra-transfer
 * bill that each in-bill references through its transferbill field. Both passes share the status
 * filter built by getCommonFilter.
 */
package kd.hr.hers.business.transfer.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class TransferUpdateOverDueTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TransferUpdateOverDueTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //更新是否超期字段
        updateIsOverDue();
    }

    /**
     * The out-bill pass has no try/catch, so an exception there leaves execute before the in-bill
     * pass runs.
     */
    private void updateIsOverDue() {
        /**
         * 更新调出单中的是否超期
         */
        updateOutBill();
        /**
         * 更新调入单中的是否超期
         */
        updateInBill();
    }

    private void updateInBill() {
        // Today is truncated to midnight and compared with a strict "<". When the task runs on day
        // D, a bill due on D-1 is flagged but one due on D is not.
        HRBaseServiceHelper transferInBillServiceHelper = new HRBaseServiceHelper(
                "hers_transferinbill");
        //应该调入日期早于当天
        QFilter ptransferindateFilter = new QFilter("ptransferindate", "<",
                HRDateTimeUtils.truncateDate(new Date()));
        //未生效和生效中的
        DynamicObject[] transfertypes = transferInBillServiceHelper
                .query("transferbill,isoverdue", new QFilter[]{
                        getCommonFilter(), ptransferindateFilter});
        // Holds the ids of the linked intra-transfer bills, sized to the number of matched
        // in-bills.
        List<Long> transferOutBillIds = new ArrayList<>(transfertypes.length);
        //更新调入单中的是否超期字段
        for (DynamicObject transfertype : transfertypes) {
            transfertype.set("isoverdue", "1");
            transferOutBillIds.add(transfertype.getLong("transferbill"));
        }
        //更新调出单中的是否调入超期
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
                "hers_intratransferbill");
        // The linked bills are selected by id alone, so they get both flags whatever their own
        // transferstatus is.
        QFilter idFilter = new QFilter("id", "in", transferOutBillIds);
        DynamicObject[] transferoutbills = hrBaseServiceHelper.query(
                "isoverdue,inisoverdue", new QFilter[]{idFilter});
        for (DynamicObject transferoutbill : transferoutbills) {
            transferoutbill.set("isoverdue", "1");
            transferoutbill.set("inisoverdue", "1");
        }
        //保存更改后的结果
        try (TXHandle requiresNew = TX.required()) {
            try {
                transferInBillServiceHelper.update(transfertypes);
                hrBaseServiceHelper.update(transferoutbills);
            } catch (Exception e) {
                requiresNew.markRollback();
                logger.error("更新调入单中的是否超期字段报错", e);
            }
        }
    }

    private void updateOutBill() {
        HRBaseServiceHelper transferOutBillServiceHelper = new HRBaseServiceHelper(
                "hers_intratransferbill");
        //应该调出日期早于当天
        QFilter qFilter = new QFilter("ptransferoutdate", "<",
                HRDateTimeUtils.truncateDate(new Date()));
        // Only the fields that are read or written below are loaded, and the same objects are
        // passed back to update.
        DynamicObject[] transferBills = transferOutBillServiceHelper
                .query("transfertype,isoverdue,outisoverdue,inisoverdue",
                        new QFilter[]{getCommonFilter(), qFilter});
        for (DynamicObject transferBill : transferBills) {
            transferBill.set("outisoverdue", "1");
            transferBill.set("isoverdue", "1");
            // Only bills whose transfertype equals "1010" also get inisoverdue set here. Other
            // types keep their current in-overdue value.
            if (HRStringUtils.equals(transferBill.getString("transfertype"),
                    "1010")) {
                transferBill.set("inisoverdue", "1");
            }
        }
        //保存更改后的结果
        transferOutBillServiceHelper.update(transferBills);
    }

    /**
     * 获取单据状态的过滤条件
     *
     * @return 单据状态的过滤条件
     */
    private QFilter getCommonFilter() {
        //未生效
        QFilter qFilter = new QFilter("transferstatus", "=", "0");
        //生效中
        qFilter.or(new QFilter("transferstatus", "=", "1"));
        // The status filter is an OR of the two values. The query then ANDs it with the date
        // filter passed alongside it.
        return qFilter;
    }


}
