/*
 * Loads completeness statistics rows from hers_resultitemstatis, keeping only rows whose hrbu and
 * adminorg both fall in the given id lists.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryResultitemstatisData {
	
	public static DynamicObject[] queryResultorgstatis(List<Long> hrbuIds, List<Long> adminorgIds) {	
		String fileds = "hrbu,adminorg,parentorg,comavgitem,endtime,comitem";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultitemstatis");
		QFilter hrbuFilter = new QFilter("hrbu", "in", hrbuIds);
		QFilter adminorgFilter = new QFilter("adminorg", "in", adminorgIds);
		// Both conditions are chained onto hrbuFilter, so the array below needs only that one
		// filter.
		hrbuFilter.and(adminorgFilter);
		QFilter[] filters = {hrbuFilter};
		DynamicObject[] dys = helper.query(fileds,filters);
		// An empty result is turned into null, so callers must check for null rather than for a
		// zero-length array.
		if (null != dys && dys.length > 0) {
			return dys;
		}
		return null;
	}

}
