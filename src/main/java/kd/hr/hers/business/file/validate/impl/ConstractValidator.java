/*
 * Checks an employee's contract against probation limits that depend on its length. The facade
 * supplies the contract map, the term is turned into months, and the band the term falls in sets
 * the limit that was exceeded. The result map always carries status, and carries msg only on
 * failure.
 */
package kd.hr.hers.business.file.validate.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hers.business.file.facade.EmpFileValidateFacade;
import kd.hr.hers.business.file.factory.EmpFileValidateFactory;
import kd.hr.hers.business.file.validate.IHERSValidator;
import kd.hr.hers.common.checkenum.CheckStatusEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 员工档案-合同校验
 * 合同期限在3到12个月之间的试用期不能超过1个月；在12到36个月之间的不能超过2个月；超过36个月的不能超过6个月
 */
public class ConstractValidator implements IHERSValidator {

	@Override
	public Map<String, Object> validate(Map<String, Object> param) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", CheckStatusEnum.YES.getName());
		EmpFileValidateFacade facade = EmpFileValidateFactory.getEmpFileValidateFacade();
		Map<String, Object> constractMap = facade.getEmpConstract(param);
		// An empty contract map fails at once, so no term fields are read.
		if (constractMap.size() == 0 ) {
			map.put("status", CheckStatusEnum.NO.getName());
			map.put("msg", ResManager.loadKDString("合同信息为空", "ConstractValidator_0", "hr-hers-business", new Object[0]));
			return map;
		}

		int year = MapUtils.getInteger(constractMap,"year");
		int month = MapUtils.getIntValue(constractMap,"month");
		Double probation = MapUtils.getDouble(constractMap,"probation");
		// E.g. year 1 and month 6 give 18 months; a probation of 3 exceeds the 2-month band limit,
		// so maxMonth becomes 2.
		int monthCount = year * 12 + month;
		// Zero means no band was broken. The bands do not overlap, so at most one sets it, and a
		// term of 3 months or less is never flagged.
		int maxMonth = 0;
		if(monthCount > 3 && monthCount < 12 && probation > 1){
			maxMonth = 1;
		}

		if(monthCount >= 12 && monthCount < 36 && probation > 2){
			maxMonth = 2;
		}

		if(monthCount >= 36 && probation > 6){
			maxMonth = 6;
		}
		

		if (maxMonth > 0) {
			String title = ResManager.loadKDString("合同试用期不能超过", "ConstractValidator_1", "hr-hers-business", new Object[0]);
			String msg = title + String.valueOf(maxMonth);
			map.put("status", CheckStatusEnum.NO.getName());
			map.put("msg", msg);
			return map;
		}
		return map;
	}
}
