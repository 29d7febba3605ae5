/*
 * Reads business events raised by part-time bills. Both methods filter the given service helper's
 * entity on event status, source bill id and source entity name, and sort by creation time with
 * the newest first. getEventsByBills returns all matches for a list of bills, while getEvent asks
 * queryOne for a single event of one bill.
 */
package kd.hr.hers.business.parttime.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 兼职界面事件操作类
 */
public class ParttimeEventHelper {
    private static final String KEY_SOURCEBILL = "sourcebill";

    /**
     * 获取业务对象事件
     */
    public static DynamicObject[] getEventsByBills(List<Long> billIds, String status, HRBaseServiceHelper serviceHelper, String sourceEntityName) {
        QFilter filter = new QFilter("status", "=", status);
        filter.and(new QFilter(KEY_SOURCEBILL, "in", billIds));
        filter.and(new QFilter("sourceentity", "=", sourceEntityName));
        // Only the source bill, source bill entry, status and creation time are loaded, so callers
        // can read just these fields.
        DynamicObject[] eventDys = serviceHelper.query("sourcebill,sourcebillentry,status,createtime", new QFilter[]{filter}, "createtime desc");
        return eventDys;
    }

    /**
     * 获取业务对象事件
     */
    public static DynamicObject getEvent(long billId, String status, HRBaseServiceHelper serviceHelper, String entityName) {
        QFilter filter = new QFilter("status", "=", status);
        filter.and(new QFilter(KEY_SOURCEBILL, "=", billId));
        filter.and(new QFilter("sourceentity", "=", entityName));
        // Unlike the list query, this one loads no source bill entry field, only status, source
        // bill and creation time.
        DynamicObject eventDy = serviceHelper.queryOne("status,sourcebill,createtime", new QFilter[]{filter}, "createtime desc");
        return eventDy;
    }
}
