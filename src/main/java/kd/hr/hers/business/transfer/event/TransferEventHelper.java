/*
 * Finds event records by status, source bill and source entity name, and can move the newest
 * matching event to a new status. Every query goes through the service helper the caller passes
 * in.
 */
package kd.hr.hers.business.transfer.event;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TransferEventHelper {
	public static final String KEY_SOURCEBILL = "sourcebill";
	public static final String KEY_SOURCEBILLENTRY = "sourcebillentry";
	
	/**
	 * Sorting by createtime descending with queryOne returns the newest matching event.
	 */
	public static DynamicObject getEvent(long bill, String status, HRBaseServiceHelper serviceHelper, String entityName) {
		QFilter filter = new QFilter("status", "=", status);
		filter.and(new QFilter(KEY_SOURCEBILL, "=", bill)); 
		filter.and(new QFilter("sourceentity","=", entityName));
		DynamicObject eventDy = serviceHelper.queryOne("status,createtime", new QFilter[] {filter}, "createtime desc");
		return eventDy;
	}
	
	/**
	 * Only the newest event in statusBefore is changed. It is loaded with just status and
	 * createtime, then saved with the new status.
	 */
	public static void changeEventState(long billId, String statusBefore, String statusAfter, HRBaseServiceHelper serviceHelper,
			String entityName) {
		DynamicObject eventDy = getEvent(billId, statusBefore, serviceHelper,entityName);
		eventDy.set("status", statusAfter);
		serviceHelper.saveOne(eventDy);
	}
	
	/**
	 * 批量获取事件。
	 */
	public static DynamicObject[] getEventsByBills(List<Long> billIds, String status, HRBaseServiceHelper serviceHelper,
			String sourceEntityName) {
		// Unlike getEvent, this returns every matching event for all the given bills, newest
		// first, so one bill can appear more than once.
		QFilter filter = new QFilter("status", "=", status);
		filter.and(new QFilter(KEY_SOURCEBILL, "in", billIds));
		filter.and(new QFilter("sourceentity", "=", sourceEntityName));
		DynamicObject[] eventDys = serviceHelper.query("sourcebill,sourcebillentry,status,createtime", new QFilter[] { filter},
				"createtime desc");
		return eventDys;
	}

}
