/*
 * Records each action taken on a transfer bill in a details entity and keeps one running summary
 * row per operator and bill in a summary entity. The public single and batch entry points build a
 * detail record for each call or bill, save it, and then insert or update the matching summary.
 * Action code "G" is handled differently: it deletes the bill's summary rows and writes no detail.
 * The single-record path can run inside its own transaction or in the caller's transaction.
 */
package kd.hr.hers.business.transfer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 调动业务操作明细及流水工具类
 */
public class TransferDetailsUtil {
    private static final Log logger = LogFactory.getLog(TransferDetailsUtil.class);

    /**
     * Shared helper for the details entity, created once when the class loads and used by every
     * method that writes details.
     */
    private static HRBaseServiceHelper transferDetailsServiceHelper = new HRBaseServiceHelper("hers_transferdetails");

    /**
     * 记录明细及统计
     * @param operatorId 操作人
     * @param opNameCode 动作编码
     * @param opTime 动作时间
     * @param billId 业务单据ID
     * @param billPersonNum 业务单据涉及人数
     * @param transferTypeId 调动业务类型ID
     */
    public static void logDetails(long operatorId, String opNameCode, Date opTime, long billId, int billPersonNum, long transferTypeId) {

        // Code "G" only deletes rows in hers_transfersummary with this billid; detail rows already
        // saved stay in place.
        if(HRStringUtils.equals(opNameCode, "G")) {

            deleteDetails(billId);

        } else {

            DynamicObject detailsDynamicObject = transferDetailsServiceHelper.generateEmptyDynamicObject();
            detailsDynamicObject.set("operator", operatorId);
            detailsDynamicObject.set("opname", opNameCode);
            detailsDynamicObject.set("optime", opTime);
            detailsDynamicObject.set("billid", billId);
            detailsDynamicObject.set("billpersonnum", billPersonNum);
            detailsDynamicObject.set("transfertype", transferTypeId);

            // Goes through the private overload, which saves the detail and the summary in one
            // transaction.
            logDetails(detailsDynamicObject);

        }
    }

    /**
     * 记录明细及统计
     * @param detailsDynamicObject 调动业务操作记录动态对象，需包含 operator,opname,optime,billid,billpersonnum,transfertype
     */
    private static void logDetails(DynamicObject detailsDynamicObject) {
        // TX.required joins or opens a transaction. An exception rolls back both saves and is only
        // logged, so the caller is never told that the save failed.
        TXHandle txHandle = TX.required();
        try {
            //保存明细
            transferDetailsServiceHelper.saveOne(detailsDynamicObject);
            //保存统计
            logSummary(
                    detailsDynamicObject.getLong("operator"),
                    detailsDynamicObject.getDate("optime"),
                    detailsDynamicObject.getLong("billid"),
                    detailsDynamicObject.getInt("billpersonnum"),
                    detailsDynamicObject.getLong("transfertype"));
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);

        }finally {
            txHandle.close();
        }
    }
    /**
     * 记录明细及统计
     * @param operatorId 操作人
     * @param opNameCode 动作编码
     * @param opTime 动作时间
     * @param billId 业务单据ID
     * @param billPersonNum 业务单据涉及人数
     * @param transferTypeId 调动业务类型ID
     */
    public static void logDetailsNotran(long operatorId, String opNameCode, Date opTime, long billId, int billPersonNum, long transferTypeId) {

        // Same branching as logDetails, but logDetailsNotran opens no transaction and catches
        // nothing, so exceptions reach the caller and the caller's transaction decides what is
        // kept.
        if(HRStringUtils.equals(opNameCode, "G")) {

            deleteDetails(billId);

        } else {

            DynamicObject detailsDynamicObject = transferDetailsServiceHelper.generateEmptyDynamicObject();
            detailsDynamicObject.set("operator", operatorId);
            detailsDynamicObject.set("opname", opNameCode);
            detailsDynamicObject.set("optime", opTime);
            detailsDynamicObject.set("billid", billId);
            detailsDynamicObject.set("billpersonnum", billPersonNum);
            detailsDynamicObject.set("transfertype", transferTypeId);

            logDetailsNotran(detailsDynamicObject);

        }
    }


    /**
     * 批量记录明细
     * @param operatorId 操作人ID
     * @param opNameCode 操作动作
     * @param opTime 操作时间
     * @param bills 调动单据
     */
    public static void batchLogDetails(long operatorId, String opNameCode, Date opTime, DynamicObject[] bills) {
        if (HRStringUtils.equals(opNameCode, "G")) {
            // All bills' summaries are removed with one "in" filter.
            batchDeleteDetails(bills);
        } else {
            List<DynamicObject> detailsDynamicObjects = new ArrayList<>(bills.length);
            for (DynamicObject bill:bills) {
                DynamicObject detailsDynamicObject = transferDetailsServiceHelper.generateEmptyDynamicObject();
                detailsDynamicObject.set("operator", operatorId);
                detailsDynamicObject.set("opname", opNameCode);
                detailsDynamicObject.set("optime", opTime);
                detailsDynamicObject.set("billid", bill.getPkValue());
                // In a batch, each bill counts as one person, unlike the single path where the
                // caller passes the count.
                detailsDynamicObject.set("billpersonnum", 1);
                // Each bill must have its transfertype reference loaded, because its id is read
                // from it directly.
                detailsDynamicObject.set("transfertype", bill.getDynamicObject("transfertype").getLong("id"));
                detailsDynamicObjects.add(detailsDynamicObject);
            }
            batchLogDetails(detailsDynamicObjects);
        }
    }

    /**
     * 批量记录调动业务操作记录
     */
    private static void batchLogDetails(List<DynamicObject> detailsDynamicObjects) {
        //保存明细
        transferDetailsServiceHelper.save(detailsDynamicObjects.toArray(new DynamicObject[detailsDynamicObjects.size()]));
        //保存统计
        HRBaseServiceHelper transferSummaryServiceHelper = new HRBaseServiceHelper("hers_transfersummary");
        List<DynamicObject> summaryDynamicObjects = new ArrayList<>();
        detailsDynamicObjects.forEach(details -> {
            long operator = details.getLong("operator");
            int billPersonNum = details.getInt("billpersonnum");
            long billId = details.getLong("billid");
            // A lookup is made for every detail and saveOne writes at once. So if one batch has
            // two details for the same operator and bill, the first inserts a row with opnum 1 and
            // the second finds that row and raises it to 2.
            QFilter summaryFilter = (new QFilter("operator", "=", operator)).and("billid", "=", billId);
            DynamicObject[] summaryObjects = transferSummaryServiceHelper.query("id,opnum,billpersonnum", new QFilter[]{summaryFilter});

            if (summaryObjects.length == 0) {

                DynamicObject summaryDynamicObject = transferSummaryServiceHelper.generateEmptyDynamicObject();
                summaryDynamicObject.set("operator", operator);
                // earlyoptime is set only when the row is inserted, so it keeps the time of the
                // first action.
                summaryDynamicObject.set("earlyoptime", details.getDate("optime"));
                summaryDynamicObject.set("billid", billId);
                summaryDynamicObject.set("billpersonnum", billPersonNum);
                summaryDynamicObject.set("transfertype", details.getLong("transfertype"));
                summaryDynamicObject.set("opnum", 1);
                transferSummaryServiceHelper.saveOne(summaryDynamicObject);

            } else {

                DynamicObject summaryDynamicObject = summaryObjects[0];
                summaryDynamicObject.set("opnum", summaryDynamicObject.getInt("opnum") + 1);
                // billpersonnum is replaced with the latest value, not added to. For example, a
                // row with opnum 2 and 3 persons becomes opnum 3 and 1 person after a batch
                // update.
                summaryDynamicObject.set("billpersonnum", billPersonNum);
                transferSummaryServiceHelper.updateOne(summaryDynamicObject);

            }
        });
        transferSummaryServiceHelper.save(summaryDynamicObjects.toArray(new DynamicObject[summaryDynamicObjects.size()]));
    }

    /**
     * 记录明细及统计
     * @param detailsDynamicObject 调动业务操作记录动态对象，需包含 operator,opname,optime,billid,billpersonnum,transfertype
     */
    private static void  logDetailsNotran(DynamicObject detailsDynamicObject) {
            //保存明细
            transferDetailsServiceHelper.saveOne(detailsDynamicObject);
            //保存统计
            logSummary(
                    detailsDynamicObject.getLong("operator"),
                    detailsDynamicObject.getDate("optime"),
                    detailsDynamicObject.getLong("billid"),
                    detailsDynamicObject.getInt("billpersonnum"),
                    detailsDynamicObject.getLong("transfertype"));
    }

    /**
     * 保存调动业务操作统计，相同操作人相同业务单据只需要留一条记录。首次有则新增，后续则修改操作次数
     * @param operator 操作人
     * @param earlyOpTime 最早操作日期
     * @param billId 所属业务单据ID
     * @param billPersonNum 业务单据涉及人数
     * @param transferTypeId 业务类型ID
     */
    private static void logSummary(long operator, Date earlyOpTime, long billId, int billPersonNum, long transferTypeId) {
        // Keeps one summary row per operator and bill. The first call inserts a row with opnum 1,
        // and each later call adds 1 to opnum, for example 1 becomes 2.
        HRBaseServiceHelper transferSummaryServiceHelper = new HRBaseServiceHelper("hers_transfersummary");
        QFilter summaryFilter = (new QFilter("operator", "=", operator)).and("billid", "=", billId);
        DynamicObject[] summaryObjects = transferSummaryServiceHelper.query("id,opnum,billpersonnum", new QFilter[]{summaryFilter});

        if (summaryObjects.length == 0) {
            DynamicObject summaryDynamicObject = transferSummaryServiceHelper.generateEmptyDynamicObject();
            summaryDynamicObject.set("operator", operator);
            summaryDynamicObject.set("earlyoptime", earlyOpTime);
            summaryDynamicObject.set("billid", billId);
            summaryDynamicObject.set("billpersonnum", billPersonNum);
            summaryDynamicObject.set("transfertype", transferTypeId);
            summaryDynamicObject.set("opnum", 1);
            transferSummaryServiceHelper.saveOne(summaryDynamicObject);
        } else {

            // If several rows match, only the first one returned is updated.
            DynamicObject summaryDynamicObject = summaryObjects[0];
            summaryDynamicObject.set("opnum", summaryDynamicObject.getInt("opnum") + 1);
            summaryDynamicObject.set("billpersonnum", billPersonNum);
            // The person count is overwritten with the latest call's value.
            transferSummaryServiceHelper.updateOne(summaryDynamicObject);

        }
    }

    /**
     * 删除该调动单据的操作统计
     * @param billId 调动单据ID
     */
    private static void deleteDetails(long billId) {
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        HRBaseServiceHelper transferSummaryServiceHelper = new HRBaseServiceHelper("hers_transfersummary");
        transferSummaryServiceHelper.deleteByFilter(new QFilter[] { billIdFilter });

    }

    /**
     * 批量删除调动单据的操作统计
     * @param bills 调动单据数组
     */
    private static void batchDeleteDetails(DynamicObject[] bills) {
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill:bills) {
            // The cast requires every bill's primary key to be a Long.
            billIds.add((Long) bill.getPkValue());
        }
        QFilter billIdFilter = new QFilter("billid", "in", billIds);
        HRBaseServiceHelper transferSummaryServiceHelper = new HRBaseServiceHelper("hers_transfersummary");
        transferSummaryServiceHelper.deleteByFilter(new QFilter[] { billIdFilter });
    }
}
