/*
 * Loads organisation completeness statistics from hers_resultorgstatis for the given business
 * units. The two methods read the same fields and differ only in the column the organisation list
 * is matched against. The first matches it against parentorg, which yields the child rows of those
 * organisations. The second matches it against adminorg, which yields the organisations' own rows.
 * Unlike the item statistics query, both return the query result as it is.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryResultorgstatisData {
	
	public static DynamicObject[] queryResultorgstatis(List<Long> hrbuIds, List<Long> adminorgIds) {	
		String fileds = "hrbu,adminorg,parentorg,comorgavg,endtime";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultorgstatis");
		QFilter hrbuFilter = new QFilter("hrbu", "in", hrbuIds);
		// The organisation ids are compared with parentorg here, not adminorg.
		QFilter adminorgFilter = new QFilter("parentorg", "in", adminorgIds);
		hrbuFilter.and(adminorgFilter);;
		QFilter[] filters = {hrbuFilter};
		DynamicObject[] dys = helper.query(fileds,filters);
		return dys;
		
	}
	
	public static DynamicObject[] queryResultorgstatisByHrbuAndAdminorg(List<Long> hrbuIds, List<Long> adminorgIds) {	
		String fileds = "hrbu,adminorg,parentorg,comorgavg,endtime";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_resultorgstatis");
		QFilter hrbuFilter = new QFilter("hrbu", "in", hrbuIds);
		// Here the ids are matched against the row's own adminorg.
		QFilter adminorgFilter = new QFilter("adminorg", "in", adminorgIds);
		hrbuFilter.and(adminorgFilter);;
		QFilter[] filters = {hrbuFilter};
		return helper.query(fileds,filters);
		
	}
}
