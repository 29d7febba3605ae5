/*
 * Runs two batch jobs over part-time bills. The first applies approved part-time end bills whose
 * effect date has passed. It marks each bill ended, maps each bill to the event recorded in the
 * file history of its part-time employment, passes both to ParttimeFileHelper.batchEndParttime,
 * then saves the bills, all in one transaction. The second finds apply bills that still have a
 * pending event, keeps those approved and past their effect date, and applies each one in its own
 * transaction. Failures are logged and rolled back, never rethrown, so callers always see a normal
 * return.
 */
package kd.hr.hers.business.parttime.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.parttime.event.ParttimeFileHelper;

public class ParttimeTaskHelper {
    private static final Log logger = LogFactory.getLog(ParttimeTaskHelper.class);

    /**
     * 执行兼职档案终止任务
     */
    public static void executeEndEffectTask() {
        // One transaction covers every due bill, so a failure for any bill rolls back the file
        // changes and the status updates of all of them.
        try (TXHandle tx = TX.required()) {
            try {
                HRBaseServiceHelper parttimeEndHelper = new HRBaseServiceHelper("hers_parttimeendbill");
                // Only bills with audit status "C" and end status "0" whose effect date is
                // strictly before now are picked; bills handled here get status "1" below, so a
                // later run skips them.
                QFilter effectDateFilter = new QFilter("effectdate", "<", new Date());
                QFilter billStatusFilter = new QFilter("auditstatus", "=", "C");
                QFilter partStatusFilter = new QFilter("partendstatus", "=", "0");
                QFilter[] qFilters = {effectDateFilter, billStatusFilter, partStatusFilter};
                logger.info("开始执行兼职档案终止生效任务，查询语句：");
                for (QFilter qfilter : qFilters) {
                    logger.info(qfilter.toString());
                }
                DynamicObject[] parttimeEndBills = parttimeEndHelper.loadDynamicObjectArray(qFilters);
                logger.info("待生效兼职档案终止单数目：" + parttimeEndBills.length);
                if (parttimeEndBills.length == 0) {
                    return;
                }
                // The status change is only in memory until update at the end, which runs only
                // after batchEndParttime returns without an exception.
                List<Long> depempIds = new ArrayList(parttimeEndBills.length);
                for (DynamicObject parttimeEndBill : parttimeEndBills) {
                    // 更新兼职档案状态
                    parttimeEndBill.set("partendstatus", "1");
                    Long depempId = parttimeEndBill.getLong("bdepemp.id");
                    depempIds.add(depempId);
                }
                DynamicObject[] ermanFileHisArray = getErmanFileHis(depempIds);
                // If several history rows share a depemp, the row read last wins because put
                // overwrites the earlier one.
                Map<Long, Long> depempToEventIdsMap = new HashMap<>(ermanFileHisArray.length);
                for (DynamicObject ermanFileHis : ermanFileHisArray) {
                    Long depempId = ermanFileHis.getLong("depemp");
                    Long preEventId = ermanFileHis.getLong("ce");
                    depempToEventIdsMap.put(depempId, preEventId);
                }
                // Keyed by the end bill's primary key; the value is null when no history row
                // matched that bill's depemp.
                Map<Long, Long> preEventIdsMap = new HashMap<>(parttimeEndBills.length);
                for (DynamicObject parttimeEndBill : parttimeEndBills) {
                    Long depempId = parttimeEndBill.getLong("bdepemp.id");
                    Long preEventId = depempToEventIdsMap.get(depempId);
                    preEventIdsMap.put((Long)parttimeEndBill.getPkValue(), preEventId);
                }

                ParttimeFileHelper.batchEndParttime(preEventIdsMap, parttimeEndBills);
                // 保存兼职档案终止单状态
                parttimeEndHelper.update(parttimeEndBills);
            } catch (Exception e) {
                logger.error("兼职档案终止失败：", e);
                // The exception is swallowed after marking rollback, so the error log is the only
                // trace of the failure.
                tx.markRollback();
            }
        }

    }

    /**
     * 按兼职任职ID获取档案历史记录
     */
    private static DynamicObject[] getErmanFileHis(List<Long> depempIds) {
        HRBaseServiceHelper fileServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        String selectFields = "person,employee,depemp,cmpemp,ce,person.name";
        QFilter idFilters = new QFilter("depemp", "in", depempIds);
        return fileServiceHelper.queryOriginalArray(selectFields, new QFilter[]{idFilters});
    }

    /**
     * 执行兼职生效任务
     */
    public static void executeEffectTask() {
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_partbillevent");
        // A pending event has status "0" and source entity hers_baseparttimebill; only its
        // sourcebill ID is used, and createtime is fetched but never read.
        QFilter filter = new QFilter("status", "=", "0");
        filter.and(new QFilter("sourceentity", "=", "hers_baseparttimebill"));
        DynamicObject[] eventDys = eventHelper.query("sourcebill,createtime", new QFilter[]{filter});
        Set<Long> billIds = new HashSet<>(eventDys.length);
        for (DynamicObject eventDy : eventDys) {
            billIds.add(eventDy.getLong("sourcebill"));
        }
        HRBaseServiceHelper parttimeHelper = new HRBaseServiceHelper("hers_parttimeapplybill");
        QFilter idFilter = new QFilter("id", "in", billIds);
        QFilter effectDateFilter = new QFilter("effectdate", "<", new Date());
        QFilter billStatusFilter = new QFilter("auditstatus", "=", "C");
        QFilter[] qFilters = {idFilter, effectDateFilter, billStatusFilter};
        logger.info("开始执行兼职生效任务，查询语句：");
        for (QFilter qfilter : qFilters) {
            logger.info(qfilter.toString());
        }
        DynamicObject[] parttimeBills = parttimeHelper.loadDynamicObjectArray(qFilters);
        logger.info("待生效兼职单数目：" + parttimeBills.length);
        if (parttimeBills.length == 0) {
            return;
        }
        // 循环兼职单
        for (DynamicObject parttimeBill : parttimeBills) {
            // Each bill gets its own transaction, so an exception in either ParttimeFileHelper
            // call undoes only that bill and the loop goes on to the next.
            try (TXHandle tx = TX.required()) {
                try {
                    // 调用生效方法
                    ParttimeFileHelper.effectParttimeBill(parttimeBill);
                    ParttimeFileHelper.batchERManFile(parttimeBill);
                } catch (Exception e) {
                    logger.error("兼职单" + parttimeBill.getLong("id") + "执行事务生效失败：", e);
                    tx.markRollback();
                }
            }
        }
    }


}
