/*
 * Reads labor-contract rows of the hers_empcontract entity for one person and returns the same
 * fixed list of contract fields from each query. The first method returns every contract of the
 * person. The second narrows the match to a single contract start date and returns one row.
 */
package kd.hr.hers.business.file.dataservice.employee;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 查询劳动合同的信息
 */
public class QueryLaborcontractData {

	/**
	 * Matches contracts on the person's id only, so the array holds every contract the person has,
	 * in whatever order the query returns them.
	 */
	public static DynamicObject[] queryLaborcontractInfo(Long personId) {

		String fields = "person,signdate,enddate,contracttype,preterminationdate,contractterm,"
				+ "contractnumber,partya,lastcontractnumber,status,probationenddate,country,stopreason,orderlabortype,"
				+ "link,eleccontractstatus,length,probationlength,year,month,startdate,employee,islatest,"
				+ "isprobation";
		HRBaseServiceHelper labInfoHelper = new HRBaseServiceHelper("hers_empcontract");
		QFilter labInfoIdFilter = new QFilter("person.id", "=", personId);
		QFilter[] labInfoFilters = {labInfoIdFilter};
		DynamicObject[] labInfo = labInfoHelper.query(fields, labInfoFilters);
		return labInfo;
	}

	/**
	 * 按员工和合同开始时间查询一条劳动合同
	 */
	public static DynamicObject queryLaborcontractDateInfo(Long personId, Date startDate) {

		String fields = "person,signdate,enddate,contracttype,preterminationdate,contractterm,"
				+ "contractnumber,partya,lastcontractnumber,status,probationenddate,country,stopreason,orderlabortype,"
				+ "link,eleccontractstatus,length,probationlength,year,month,startdate,employee,islatest,"
				+ "isprobation";
		HRBaseServiceHelper labInfoHelper = new HRBaseServiceHelper("hers_empcontract");
		QFilter labInfoIdFilter = new QFilter("person.id", "=", personId);
		QFilter statusFilter = new QFilter("startdate", "=", startDate);
		// The and() call adds the start-date condition to the person filter, so the single filter
		// passed to the query holds both conditions.
		labInfoIdFilter.and(statusFilter);
		QFilter[] labInfoFilters = {labInfoIdFilter};
		// queryOne yields one object; if several contracts of the person share this start date,
		// only one of them comes back.
		DynamicObject labInfo = labInfoHelper.queryOne(fields, labInfoFilters);
		return labInfo;
	}
}
