/*
 * Validation checks for employee-file records. Some methods take arrays of DynamicObject rows
 * (credentials, contact info, person) and test them in memory, such as credential expiry and email
 * or phone format. Others query stored rows through HRBaseServiceHelper to find another person
 * holding the same credential, phone, email or number. Results come back as a boolean or as a Map
 * whose keys say what matched; an empty map means nothing matched. The duplicate checks ask
 * PersonnelChangeServiceHelper whether the matched person has quit, and the phone and credential
 * checks also read position data from hers_empposorgrelhis.
 */
package kd.hr.hers.business.file.facade;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.common.sql.EmpFileValidateSql;
import kd.hr.hers.common.util.HERSFormatUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 目前用于员工档案的各项业务校验
 */
public class EmpFileValidateFacade {

	/**
	 * Route to the "hers" database, read only by getEmpConstract for its raw SQL query.
	 */
	public final DBRoute DB_ROUTE = new DBRoute("hers");

	/**
	 * 当前证件生效
	 * 
	 * @param entityName
	 */
	public boolean checkPercreEffective(String entityName, DynamicObject[] coll) {

		// Returns false on the first major credential whose expiration date lies before now.
		// Non-major rows and rows with no expiration date are passed over, so an empty array
		// yields true. entityName is not read.
		DynamicObject percreInfo = null;
		boolean isMajor = false;
		Date loseDate = null;
		Date now = new Date();
		// 查询证件失效日期
		int size = coll.length;
		for (int i = 0; i < size; i++) {
			percreInfo = coll[i];
			isMajor = percreInfo.getBoolean("ismajor");
			loseDate = percreInfo.getDate("expirationdate");

			// Date carries a time of day, so if an expiration date is stored at midnight, a major
			// credential expiring today already fails once the day has begun.
			if (isMajor && loseDate != null && now.after(loseDate)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查是否存在相同证件号的人员
	 * 
	 * @param entityName
	 * @param coll
	 * @return
	 */
	public Map<String, Object> getSamePercre(String entityName, DynamicObject[] coll) {
		// Returns a map holding name and cardNo for the first other person found with a major
		// credential of the same type and number. It returns an empty map when none is found. Rows
		// with a blank number and non-major rows are skipped without a query.
		Map<String, Object> map = new HashMap<>();
		DynamicObject percreInfo = null;
		DynamicObject samePercreInfo = null;
		String selectField = "person.name";
		String cardNo = "";
		String personName = "";
		long personId = 0;
		long cardTypeId = 0;
		boolean isMajor = false;
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);

		QFilter personFilter = null;
		QFilter cardTypeFilter = null;
		QFilter cardNoFilter = null;
		QFilter majorFilter = null;
		QFilter[] filters = null;
		int size = coll.length;
		for (int i = 0; i < size; i++) {
			percreInfo = coll[i];

			cardNo = percreInfo.getString("number");
			isMajor = percreInfo.getBoolean("ismajor");
			if (HRStringUtils.isEmpty(cardNo)) {
				continue;
			}
			if (isMajor) {
				// Major rows must carry both person and credentialstype references, since their
				// ids are read without a null check.
				personId = percreInfo.getDynamicObject("person").getLong("id");
				cardTypeId = percreInfo.getDynamicObject("credentialstype").getLong("id");
				// Excludes the row's own person, so the person's own stored credential never
				// counts as a duplicate.
				personFilter = new QFilter("person.id", "!=", personId);
				cardTypeFilter = new QFilter("credentialstype.id", "=", cardTypeId);
				cardNoFilter = new QFilter("number", "=", cardNo);
				// Only other major credentials are compared; a matching number on a non-major
				// credential is not reported.
				majorFilter = new QFilter("ismajor", "=", "1");
				filters = new QFilter[] { personFilter, cardTypeFilter, cardNoFilter, majorFilter };
				samePercreInfo = helper.queryOne(selectField, filters);
				if (samePercreInfo != null) {
					personName = samePercreInfo.getDynamicObject("person").getString("name");
					map.put("name", personName);
					map.put("cardNo", cardNo);
					// Stops at the first duplicate, so the map holds at most one name and cardNo
					// pair.
					break;
				}
			}

		}

		return map;
	}

	/**
	 * 检查邮箱格式是否正确
	 * 
	 * @param entityName
	 * @param coll
	 * @return
	 */
	public Map<String, Object> checkEmailValid(String entityName, DynamicObject[] coll) {
		// Only busemail is checked. A blank busemail returns status false with no email key, so
		// the caller can tell a missing address from a malformed one, which also sets email.
		// Status is true only when every row passes, including when the array is empty.
		Map<String, Object> resultMap = new HashMap<>();
		DynamicObject contactInfo = null;
		String email = "";
		boolean flag = true;
		int size = coll.length;
		for (int i = 0; i < size; i++) {
			contactInfo = coll[i];

			email = contactInfo.getString("busemail");
			if (HRStringUtils.isEmpty(email)) {
				resultMap.put("status", false);
				return resultMap;
			}
			flag = HERSFormatUtils.checkEmail(email);
			if (!flag) {
				resultMap.put("email", email);
				resultMap.put("status", false);
				return resultMap;
			}
		}
		resultMap.put("status", true);
		return resultMap;
	}

	/**
	 * 检查手机号格式是否正确
	 * 
	 * @param entityName
	 * @param coll
	 * @return
	 */
	public Map<String, Object> checkPhoneValid(String entityName, DynamicObject[] coll) {
		// Same contract as checkEmailValid, applied to the phone field. A blank value gives status
		// false alone, and a bad format gives status false plus phone.
		Map<String, Object> resultMap = new HashMap<>();
		DynamicObject contactInfo = null;
		String phone = "";
		boolean flag = true;
		int size = coll.length;
		for (int i = 0; i < size; i++) {
			contactInfo = coll[i];
			phone = contactInfo.getString("phone");
			if (HRStringUtils.isEmpty(phone)) {
				resultMap.put("status", false);
				return resultMap;
			}
			flag = HERSFormatUtils.checkPhone(phone);
			if (!flag) {
				resultMap.put("phone", phone);
				resultMap.put("status", false);
				return resultMap;
			}
		}
		resultMap.put("status", true);
		return resultMap;
	}

	/**
	 * 检查是否存在相同手机号的人员
	 * 
	 * @param entityName
	 * @param coll
	 * @return
	 */
	public Map<String, Object> getSamePhonePerson(String entityName, DynamicObject[] coll) {
		// Only the first matching phone is reported; rows with a blank phone are skipped. Each
		// non-blank row needs a person reference, because its id is read directly.
		Map<String, Object> map = new HashMap<>();
		DynamicObject contactInfo = null;
		DynamicObject sameContactInfo = null;
		String selectField = "person.name";
		String phone = "";
		String personName = "";
		long personId = 0;
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);

		QFilter personFilter = null;
		QFilter phoneFilter = null;
		QFilter[] filters = null;
		int size = coll.length;
		for (int i = 0; i < size; i++) {
			contactInfo = coll[i];

			phone = contactInfo.getString("phone");
			if (HRStringUtils.isEmpty(phone)) {
				continue;
			}
			personId = contactInfo.getDynamicObject("person").getLong("id");
			// Excluding the row's own person keeps the person's own contact record from counting
			// as a duplicate.
			personFilter = new QFilter("person.id", "!=", personId);
			phoneFilter = new QFilter("phone", "=", phone);
			filters = new QFilter[] { personFilter, phoneFilter };
			sameContactInfo = helper.queryOne(selectField, filters);
			if (sameContactInfo != null) {
				personName = sameContactInfo.getDynamicObject("person").getString("name");
				map.put("name", personName);
				map.put("phone", phone);
				break;
			}
		}

		return map;
	}

	/**
	 * 检查是否存在相同工号的人员
	 * 
	 * @param entityName
	 * @param coll
	 * @return
	 */
	public Map<String, Object> getSameNumberPerson(String entityName, DynamicObject[] coll) {
		Map<String, Object> map = new HashMap<>();
		// Only the first element is checked, and an empty array throws
		// ArrayIndexOutOfBoundsException. The map gets name only when another record with a
		// different id has the same number.
		DynamicObject personInfo = coll[0];
		long personId = personInfo.getLong("id");
		String number = personInfo.getString("number");
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
		String selectField = "name";
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter idFilter = new QFilter("id", "!=", personId);
		QFilter[] filters = { idFilter, numberFilter };
		DynamicObject sameNumPerson = helper.queryOne(selectField, filters);
		if (sameNumPerson != null) {
			map.put("name", sameNumPerson.getString("name"));
		}
		return map;
	}

	/**
	 * 获取员工合同的试用期以及合同年份月份
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> getEmpConstract(Map<String, Object> param) {

		Map<String, Object> map = new HashMap<>();
		// MapUtils.getString yields null when personId is absent, and that null is bound as the
		// SQL parameter.
		String personId = MapUtils.getString(param, "personId");
		String sql = EmpFileValidateSql.getEmpConstractSql();

		Object[] params = new Object[] { personId };

		ResultSetHandler<Map<String, Object>> res = (rs) -> {
			Map<String, Object> tempMap = new HashMap<>(16);

			// Each row overwrites the same three keys, so with several rows the last one wins.
			// With no rows the result is an empty map.
			while (rs.next()) {
				tempMap.put("year", rs.getInt("year"));
				tempMap.put("month", rs.getInt("month"));
				tempMap.put("probation", rs.getDouble("probation"));

			}
			return tempMap;
		};

		map = HRDBUtil.query(DB_ROUTE, sql, params, res);

		return map;
	}

	/**
	 * 检查重复的手机号
	 * 
	 * @param phone
	 * @return
	 */
	public Map<String, Object> checkDupPhone(String phone) {
		Map<String, Object> map = new HashMap<>();
		String selectFields = "person.id, person.name";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percontact");

		// One phone value is matched against both the personal phone field and workphone.
		QFilter perPhoneFilter = new QFilter("phone", QCP.equals, phone);
		QFilter busPhoneFilter = new QFilter("workphone", QCP.equals, phone);
		QFilter phoneFilter = perPhoneFilter.or(busPhoneFilter);
		QFilter[] filters = new QFilter[] { phoneFilter };

		// No sort order is given, so this code does not fix which matching contact row is taken as
		// coll.get(0).
		DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, filters, null);
		if (coll.size() > 0) {
			DynamicObject contactInfo = coll.get(0);
			long personId = contactInfo.getLong("person.id");
			// 判断该员工是否已离职
			boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
			String name = contactInfo.getString("person.name");
			map.put("name", name);
			// Quit status is passed back as the string "Y" or "N", not as a boolean.
			map.put("isQuit", isQuit ? "Y" : "N");
			// 获取在职信息主组织
			HRBaseServiceHelper posOrgRelHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
			QFilter personFilter = new QFilter("person", QCP.equals, personId);
			QFilter isPrimaryFilter = new QFilter("isprimary", QCP.equals, "1");
			QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
			DynamicObject empposorgrel = posOrgRelHelper.queryOriginalOne(
					"id,company.name,adminorg.name,position.name,job.name,startdate",
					new QFilter[] { personFilter, isPrimaryFilter, dataStatusFilter }, "startdate desc");
			if (null != empposorgrel) {
				map.put("company", empposorgrel.getString("company.name"));
				map.put("adminorg", empposorgrel.getString("adminorg.name"));
				map.put("position", empposorgrel.getString("position.name"));
				map.put("job", empposorgrel.getString("job.name"));
			}
		}
		return map;
	}

	/**
	 * 检查重复的邮箱
	 * 
	 * @param email
	 * @return
	 */
	public Map<String, Object> checkDupEmail(String email) {
		Map<String, Object> map = new HashMap<>();
		String selectFields = "person.id, person.name";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percontact");

		// Matches the value against both peremail and busemail. Unlike checkDupPhone, no position
		// data is added.
		QFilter perEmailFilter = new QFilter("peremail", QCP.equals, email);
		QFilter busEmailFilter = new QFilter("busemail", QCP.equals, email);
		QFilter emailFilter = perEmailFilter.or(busEmailFilter);
		QFilter[] filters = new QFilter[] { emailFilter };

		DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, filters, null);
		if (coll.size() > 0) {
			DynamicObject contactInfo = coll.get(0);
			long personId = contactInfo.getLong("person.id");
			// 判断该员工是否已离职
			boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
			String name = contactInfo.getString("person.name");
			map.put("isQuit", isQuit ? "Y" : "N");
			map.put("name", name);
		}
		return map;
	}

	/**
	 * Searches hers_person by number without excluding any id, so the caller's own record can be
	 * the match. Returns name and isQuit, or an empty map.
	 */
	public Map<String, Object> checkDupPersonNo(String number) {
		Map<String, Object> map = new HashMap<>();
		String selectField = "id,name";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_person");
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] { numberFilter };
		DynamicObject sameNumPerson = helper.queryOne(selectField, filters);
		if (sameNumPerson != null) {
			String name = sameNumPerson.getString("name");
			long personId = sameNumPerson.getLong("id");
			boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
			map.put("isQuit", isQuit ? "Y" : "N");
			map.put("name", name);
		}
		return map;
	}

	/**
	 * 检查重复的证件
	 * 
	 * @param cardTypeId
	 * @param cardNo
	 * @return
	 */
	public Map<String, Object> checkDupPercre(long cardTypeId, String cardNo) {
		Map<String, Object> map = new HashMap<>();
		String selectField = "id,person.id";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percre");
		QFilter cardTypeFilter = new QFilter("credentialstype.id", "=", cardTypeId);
		QFilter cardNoFilter = new QFilter("number", "=", cardNo);
		QFilter[] filters = new QFilter[] { cardTypeFilter, cardNoFilter };
		// Matches any credential of the given type and number, whatever its major flag or owning
		// person.
		DynamicObject sameNumPerson = helper.queryOne(selectField, filters);
		if (sameNumPerson != null) {
			long personId = sameNumPerson.getDynamicObject("person").getLong("id");
			// 判断该员工是否已离职
			boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
			// 查询人员任职信息
			helper = new HRBaseServiceHelper("hers_empposorgrelhis");
			selectField = "company,person,adminorg,position,job";
			QFilter personFilter = new QFilter("person.id", "=", personId);
			QFilter[] personFilters = new QFilter[] { personFilter };
			// This query has no primary or status filter, so any assignment row of the person may
			// come back, or null. The whole DynamicObject is stored under personInfo.
			DynamicObject personInfo = helper.queryOne(selectField, personFilters);
			map.put("personInfo", personInfo);
			map.put("isQuit", isQuit ? "Y" : "N");
		}
		return map;
	}

}
