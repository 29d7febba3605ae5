/*
 * Computes a person's years of service from hers_perworkinglife records, either for one admin org
 * or across records whose adminorgtypestd.id is 1010. Both public methods query the matching
 * records sorted by start date ascending, then pass them to calulateByRule. calulateByRule picks a
 * strategy from caculateRule, which is fixed at construction and defaults to "1". Rule 1 takes the
 * servicelength of the last record with posstatus "1". Rule 2 counts years and months from the
 * earliest start date to now. Rule 3 sums servicelength over all records. Any other rule value
 * yields zero.
 */
package kd.hr.hers.business.worklife;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMathUtils;

/**
 * 计算个人任职中的工作司龄以及组织司龄
 */
public class GetPersonWorkingLifeService {
	private static Log logger = LogFactory.getLog(GetPersonWorkingLifeService.class);
	private static final String WORKLIFE_PAGE = "hers_perworkinglife";
	private static final String POSTTYPE_EFFECT = "1";
	private String caculateRule = "1";	//计算方式 1：最后一条工作司龄 2：第一条工作司龄记录至今的司龄 3：历史工作司龄合计

	public GetPersonWorkingLifeService() {

	}

	public GetPersonWorkingLifeService(String caculateRule) {
		this.caculateRule = caculateRule;
	}

	/**
	 * @param personId 人员
	 * @param adminorgId 组织
	 * @return
	 */
	public BigDecimal caculateDepOrComYears(long personId, long adminorgId) {
		BigDecimal perYears = BigDecimal.ZERO;
		// A zero id returns zero at once, without querying.
		if (personId == 0 || adminorgId == 0) {
			return perYears;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(WORKLIFE_PAGE);
		QFilter filter = new QFilter("person", "=", personId).and("adminorg", "=", adminorgId);
		QFilter[] filters = new QFilter[]{filter};
		String perWorkLifePro = "id,person,adminorg,startdate,enddate,servicelength,posstatus,sourceop,modifier,modifytime";
		// The ascending start-date order matters: rule 1 keeps the last effective record it meets,
		// and rule 2 reads index 0 as the earliest record.
		DynamicObject[] perWorkLifeDys = helper.query(perWorkLifePro, filters, "startdate asc");
		perYears = calulateByRule(perWorkLifeDys);
		return perYears;
	}
	
	public BigDecimal caculateGroupYears(long personId) {
		BigDecimal perYears = BigDecimal.ZERO;
		if (personId == 0) {
			return perYears;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(WORKLIFE_PAGE);
		QFilter filter = new QFilter("person", "=", personId).and("adminorgtypestd.id", "=", 1010l);
		QFilter[] filters = new QFilter[]{filter};
		String perWorkLifePro = "id,person,adminorg,startdate,enddate,servicelength,posstatus,sourceop,modifier,modifytime";
		DynamicObject[] perWorkLifeDys = helper.query(perWorkLifePro, filters, "startdate asc");
		if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
			return perYears;
		}
		perYears = calulateByRule(perWorkLifeDys);
		return perYears;
	}
	
	private BigDecimal calulateByRule(DynamicObject[] perWorkLifeDys) {
		BigDecimal perYears = BigDecimal.ZERO;
		if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
			return perYears;
		}
		// The comparisons are exact string matches, so a null or unknown rule falls through and
		// returns zero.
		if ("1".equals(caculateRule)) {
			perYears = caculateByLast(perWorkLifeDys);
		} else if ("2".equals(caculateRule)) {
			perYears = caculateByFirst(perWorkLifeDys);
		} else if ("3".equals(caculateRule)) {
			perYears = caculateByTotal(perWorkLifeDys);
		}
		return perYears;
	}

	/**
	 * 取所有记录中最后一条生效的工作经历记录司龄
	 * @param perWorkLifeDys
	 * @return
	 */
	private BigDecimal caculateByLast(DynamicObject[] perWorkLifeDys) {
		BigDecimal perYears = BigDecimal.ZERO;
		if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
			return perYears;
		}
		// Each effective record overwrites the result, so the latest one by start date wins. If no
		// record has posstatus "1", the result stays zero.
		for (DynamicObject dy : perWorkLifeDys) {
			if (dy != null) {
				String posType = dy.getString("posstatus");
				if (POSTTYPE_EFFECT.equals(posType)) {
					perYears = dy.getBigDecimal("servicelength");
				}
			}
		}
		return perYears;
	}
	
	/**
	 * 从第一条记录至今的司龄
	 * @param perWorkLifeDys
	 * @return
	 */
	private BigDecimal caculateByFirst(DynamicObject[] perWorkLifeDys) {
		BigDecimal perYears = BigDecimal.ZERO;
		if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
			return perYears;
		}
		DynamicObject firstDy = perWorkLifeDys[0];
		Date firstDate = null;
		if (firstDy != null) {
			firstDate = firstDy.getDate("startdate");
		}
		if (firstDate == null) {
			return perYears;
		}
		Date now = new Date();
		// Only year and month count; days are ignored. Example: a start in November of year Y and
		// now in March of Y+5 give 5 + (3-11)/12 = 4.333.
		int yearDiff = HRDateTimeUtils.getYear(now) - HRDateTimeUtils.getYear(firstDate);
		int monthDiff = HRDateTimeUtils.getMonth(now) - HRDateTimeUtils.getMonth(firstDate);
		double joinCompanyYears = yearDiff + monthDiff / 12d;
		// The result goes below zero only when the first start date is in a later month than now;
		// it is clamped to 0.
		if (joinCompanyYears < 0) {
			joinCompanyYears = 0d;
		}
		// Rounded half-up to two decimals, so 4.333 becomes 4.33.
		perYears = HRMathUtils.getRoundValue(joinCompanyYears, 2, BigDecimal.ROUND_HALF_UP);
		return perYears;
	}
	
	/**
	 * 历史司龄合计
	 * @param perWorkLifeDys
	 * @return
	 */
	private BigDecimal caculateByTotal(DynamicObject[] perWorkLifeDys) {
		BigDecimal perYears = BigDecimal.ZERO;
		if (perWorkLifeDys == null || perWorkLifeDys.length < 1) {
			return perYears;
		}
		// Every non-null record is added regardless of posstatus.
		for (DynamicObject dy : perWorkLifeDys) {
			if (dy != null) {
				BigDecimal serviceLen = dy.getBigDecimal("servicelength");
				perYears = perYears.add(serviceLen);
			}
		}
		return perYears;
	} 
}
