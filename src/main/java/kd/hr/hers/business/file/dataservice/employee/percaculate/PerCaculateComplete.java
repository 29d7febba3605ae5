/*
 * Scores how complete each employee's profile is against one completeness plan and stores the
 * scores in hers_comresult. caculatePersonComplanData loads every person with their admin org and
 * its parent, then loads the plan entries with their item and assigned percentage. For each
 * person, every plan entry is scored. A multi-row item earns its full percentage when the person
 * has any row. A single-row item earns the share of its configured field percentages whose values
 * are non-null. The scores plus a total row replace the person's earlier rows inside one
 * transaction.
 */
package kd.hr.hers.business.file.dataservice.employee.percaculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.employee.QueryComItemData;
import kd.hr.hers.business.file.dataservice.employee.QueryComResultData;
import kd.hr.hers.business.file.dataservice.employee.QueryCompleteFieldData;
import kd.hr.hers.business.file.dataservice.employee.QueryCompleteItemData;

public class PerCaculateComplete {

	private static Log logger = LogFactory.getLog(PerCaculateComplete.class);
	/**
	 * Set by getPersonList to the employee–position–organisation rows of the current run.
	 */
	private DynamicObject[] dys = null;
	/**
	 * Written as the hrbu of every saved row, both item rows and the total row.
	 */
	private static final Long HRBUID = 100000L;
	/**
	 * Selects the plan whose entries are scored.
	 */
	private static final Long COMPLANID = 1010L;
	/**
	 * Rows in this table are only read when they are flagged ismajor.
	 */
	private static final String PAGE_HERS_PERCRE = "hers_percre";

	public void caculatePersonComplanData() {
		// Both loaders return empty maps rather than null, so an empty person map simply means
		// nothing is computed.
		Map<Long, List<Object>> mapPerson = getPersonList();
		Map<Long, List<Object>> mapComplan = getComplanData();
		if (null != mapPerson && null != mapComplan) {
			caculateOnePersonComplanData(mapComplan, mapPerson);
		}
	}

	private void caculateOnePersonComplanData(Map<Long, List<Object>> mapComplan, Map<Long, List<Object>> mapPerson) {
		// 遍历出员工部门
		for (Entry<Long, List<Object>> personEntry : mapPerson.entrySet()) {
			List<Object> result = new ArrayList<>();
			Long personId = personEntry.getKey();
			List<Object> list = personEntry.getValue();
			Object adminOrgId = list.get(0);
			Object adminOrgParentId = list.get(1);
			// Later methods read this list by position: 0 is the person id, 1 the admin org id, 2
			// its parent id.
			result.add(personId);
			result.add(adminOrgId);
			result.add(adminOrgParentId);
			caculatePersonPercent(mapComplan, result);
		}
	}

	private Map<Long, List<Object>> getComplanData() {
		List<Map<String, Object>> list = QueryCompleteItemData.queryCompleteItem(COMPLANID);
		Map<Long, List<Object>> mapComplanItem = new HashMap<>();
		if (null != list) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				List<Object> result = new ArrayList<>();
				// 完整度计划分录ID
				Long id = (Long) list.get(i).get("entryid");
				// 完整度项目ID
				Long completeitemId = (Long) list.get(i).get("completeitem");
				// 计划中分配的百分比
				BigDecimal percent = (BigDecimal) list.get(i).get("custompercent");

				result.add(completeitemId);
				result.add(percent);
				// Keyed by plan entry id; the value list holds the item id at 0 and the plan
				// percentage at 1.
				mapComplanItem.put(id, result);
			}
		}
		return mapComplanItem;
	}

	private Map<Long, List<Object>> getPersonList() {
		Map<Long, List<Object>> map = new HashMap<>();
		dys = QueryComResultData.Queryempposorgrel();
		if (null != dys) {
			for (int i = 0; i < dys.length; i++) {
				Long adminorgId = null;
				Long orgParentId = null;
				List<Object> list = new ArrayList<>();
				Long personId = dys[i].getLong("person.id");
				DynamicObject adminorg = dys[i].getDynamicObject("adminorg");
				// A person without an admin org still gets an entry, with both org ids null.
				if (null != adminorg) {
					adminorgId = adminorg.getLong("id");
					orgParentId = adminorg.getLong("parent.id");
				}
				list.add(adminorgId);
				list.add(orgParentId);
				// If a person appears on several rows, the last row read decides their orgs.
				map.put(personId, list);
			}
		}
		return map;
	}

	/**
	 * 计算一名员工各项目的完整度及合计，并替换该员工已有的结果
	 */
	private void caculatePersonPercent(Map<Long, List<Object>> mapComplan, List<Object> list) {
		List<Map<String, Object>> result = new ArrayList<>();
		result = cacuateCompanItemPercent(mapComplan, list);

		// Sums the item scores, e.g. 14.00 and 30 give a total of 44.00.
		BigDecimal decimalTotal = BigDecimal.ZERO;
		for (int i = 0; i < result.size(); i++) {
			BigDecimal percent = (BigDecimal) result.get(i).get("comPercent");
			decimalTotal = decimalTotal.add(percent);
		}
		Map<String, Object> totalMap = new HashMap<>();
		totalMap.put("personId", list.get(0));
		totalMap.put("hrbu", HRBUID);
		totalMap.put("adminorg", list.get(1));
		// The total row has no item id or item score, so saveData writes it with a null comitem
		// and a zero comitemresult.
		totalMap.put("isTotal", "1");
		totalMap.put("orgparent", list.get(2));
		totalMap.put("totalPercent", decimalTotal);
		result.add(totalMap);
		// Every earlier result of the person is deleted and the new rows are saved in one
		// transaction, so the delete never runs without the save.
		TXHandle txHandle = TX.required();
		try {
			this.deleteDataByPerson(Long.parseLong(list.get(0).toString()));
			this.saveData(result);
		} catch (Exception e) {
			logger.error(e);
			// On any failure the error is logged and the transaction is marked for rollback. The
			// loop then goes on to the next person, and close() ends the handle in every case.
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	/**
	 * 计划中的每个项目计算完整度占比，不同的计算规则
	 */
	private List<Map<String, Object>> cacuateCompanItemPercent(Map<Long, List<Object>> mapComplan, List<Object> list) {
		List<Map<String, Object>> resultComplanItem = new ArrayList<>();
		for (Entry<Long, List<Object>> complanEntry : mapComplan.entrySet()) {

			Long complanItemId = complanEntry.getKey();
			List<Object> complanV = complanEntry.getValue();
			Long completeitemId = Long.parseLong(complanV.get(0).toString());
			BigDecimal percent = (BigDecimal) complanV.get(1);

			// 查询完整度项目数据
			Map<String, Object> resultComplete = this.queryCompleteItem(completeitemId);
			// An item id that finds no completeness item record yields an empty map and adds no
			// row.
			if (resultComplete.isEmpty()) {
				continue;
			}
			Boolean singlerow = Boolean.parseBoolean(resultComplete.get("singlerow").toString());
			// Multi-row items are scored only by whether any row exists. Single-row items are
			// scored field by field, and hers_baseinfo spreads its fields over several tables.
			if (!singlerow) {
				Map<String, Object> resultMap = setMulRow(percent, list, resultComplete);
				resultComplanItem.add(resultMap);
			} else {

				String entityidentity = String.valueOf(resultComplete.get("entityidentity"));
				if (HRStringUtils.equals("hers_baseinfo", entityidentity)) {
					Map<String, Object> resultMap = calculateBaseInfo(complanItemId, percent, resultComplete, list);
					resultComplanItem.add(resultMap);
				} else {
					Map<String, Object> resultMap = caculateOtherComplanItem(complanItemId, percent, resultComplete,
							list);
					resultComplanItem.add(resultMap);
				}
			}
		}
		return resultComplanItem;
	}

	/**
	 * 将计算结果插入表
	 */
	private void saveData(List<Map<String, Object>> list) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresult");
		int size = list.size();
		DynamicObject[] dys = new DynamicObject[size];
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = list.get(i);
			if (null != map) {
				Long personId = null;
				Object objPerson = map.get("personId"); // 员工ID
				if (null != objPerson) {
					personId = Long.parseLong(objPerson.toString());
				}

				Long hrbuId = null;
				Object objHrbu = map.get("hrbu"); // hrbu
				if (null != objHrbu) {
					hrbuId = Long.parseLong(objHrbu.toString());
				}

				Long adminorgId = null;
				Object objAdminorg = map.get("adminorg"); // 行政组织
				if (null != objAdminorg) {
					adminorgId = Long.parseLong(objAdminorg.toString());
				}

				Long orgParentId = null;
				Object objOrgparentId = map.get("orgparent"); // 行政组织父级
				if (null != objOrgparentId) {
					orgParentId = Long.parseLong(objOrgparentId.toString());
				}

				// This key holds the completeness item id, not an entity name, and it is stored in
				// comitem.
				Long entityidentityId = null;
				Object objEntityidentity = map.get("entityidentity"); // 实体标识
				if (null != objEntityidentity) {
					entityidentityId = Long.parseLong(objEntityidentity.toString());
				}

				// The flag is "1" for the total row and "0" for item rows, parsed to a number.
				Long totalId = null;
				Object objTotal = map.get("isTotal"); // 是否合计项
				if (null != objTotal) {
					totalId = Long.parseLong(objTotal.toString());
				}

				// Item rows carry no totalPercent and the total row carries no comPercent, so the
				// absent score is saved as zero.
				BigDecimal comPercentId = BigDecimal.ZERO;
				Object objComPercent = map.get("comPercent"); // 实体项目结果
				if (null != objComPercent) {
					comPercentId = new BigDecimal(objComPercent.toString());
				}

				BigDecimal totalPercent = BigDecimal.ZERO;
				Object objTotalPercent = map.get("totalPercent"); // 总结果
				if (null != objTotalPercent) {
					totalPercent = new BigDecimal(objTotalPercent.toString());
				}

				// Called per row, so the year, month and end time come from the clock at the
				// moment each row is built.
				Map<String, Object> dateTime = getTime();
				DynamicObject dy = helper.generateEmptyDynamicObject();
				dy.set("person", personId);
				dy.set("adminorg", adminorgId);
				dy.set("hrbu", hrbuId);
				dy.set("isTotal", totalId);
				dy.set("comitem", entityidentityId);
				dy.set("comitemresult", comPercentId);
				dy.set("comresult", totalPercent);
				dy.set("parentorg", orgParentId);
				dy.set("calyear", dateTime.get("year"));
				dy.set("calmonth", dateTime.get("month"));
				dy.set("endtime", dateTime.get("time"));
				dys[i] = dy;
			}
		}
		helper.save(dys);
	}

	/**
	 * Each value reads the clock separately.
	 */
	private Map<String, Object> getTime() {
		Map<String, Object> map = new HashMap<>();
		int year = HRDateTimeUtils.getYear(new Date());
		int month = HRDateTimeUtils.getMonth(new Date());
		map.put("year", year);
		map.put("month", month);
		map.put("time", new Date());
		return map;
	}

	/**
	 * 子表的计算规则
	 */
	private Map<String, Object> caculateOtherComplanItem(Long complanItemId, BigDecimal percent,
			Map<String, Object> resultComplete, List<Object> list) {
		Map<String, Object> resultMap = new HashMap<>();
		BigDecimal fieldPercents = BigDecimal.ZERO;
		HRBaseServiceHelper hepler = new HRBaseServiceHelper(resultComplete.get("entityidentity").toString());
		// 查询实体的全部字段
		Map<String, IDataEntityProperty> keys = HREntityHelper
				.getAllFields(resultComplete.get("entityidentity").toString());
		// Reads every field of the item's entity, e.g. keys [a, b] become the field string "a, b".
		List<String> listKeys = new ArrayList(keys.keySet());
		String fileds = listKeys.toString().replace("[", "").replace("]", "");
		QFilter filter = new QFilter("person", "=", Long.parseLong(list.get(0).toString()));
		QFilter[] filters = { filter };
		// Only one row of the person's data is checked. When none exists, no field counts and the
		// score is 0.00.
		DynamicObject dy = hepler.queryOne(fileds, filters);
		if (dy != null) {
			DynamicObject[] checkDys = QueryCompleteFieldData
					.queryCompleteItems(complanItemId);
			if (null != checkDys) {
				for (int i = 0; i < checkDys.length; i++) {
					String completeitemkey = checkDys[i].getString("completeitemkey");
					BigDecimal percentFiled = checkDys[i].getBigDecimal("percent");
					Object obj = dy.get(completeitemkey);
					//这里要判断一下字段的类型，暂未做判断
					if (null != obj) {
						// A field counts only when its value is non-null; its configured
						// percentage is then added.
						fieldPercents = fieldPercents.add(percentFiled);
					}
				}
			}
		}
		// Worked example: a plan percentage of 20 with present fields worth 30 and 40 gives 20 ×
		// 0.70 = 14.00, rounded half-up to two decimals.
		BigDecimal comPrecent1 = percent.multiply(fieldPercents.divide(new BigDecimal("100")));
		BigDecimal comPrecent = comPrecent1.setScale(2, BigDecimal.ROUND_HALF_UP);

		resultMap.put("personId", Long.parseLong(list.get(0).toString()));
		resultMap.put("hrbu", HRBUID);
		resultMap.put("adminorg", list.get(1));
		resultMap.put("entityidentity", resultComplete.get("id"));
		resultMap.put("isTotal", "0");
		resultMap.put("orgparent", list.get(2));
		resultMap.put("comPercent", comPrecent);
		return resultMap;
	}

	/**
	 * 人员信息实体的计算规则 从不同的基础信息列表中取值
	 */
	private Map<String, Object> calculateBaseInfo(Long complanItemId, BigDecimal percent,
			Map<String, Object> resultComplete, List<Object> list) {
		// 按表分组，查询表中具体字段计算占比
		Map<String, Map<String, BigDecimal>> result = queryBaseInfo(complanItemId);
		// 按表计算
		Map<String, Object> map = caculateEveryTablePercent(result, percent, resultComplete, list);
		return map;
	}

	/**
	 * 查询基本信息实体不同表上字段的百分比
	 */
	private Map<String, Map<String, BigDecimal>> queryBaseInfo(Long plandetail) {
		// The field settings are looked up by plan entry id, not by item id.
		DynamicObject[] checkDys = QueryCompleteFieldData.queryCompleteItems(plandetail);
		Set<String> set = new HashSet<>();
		List<List<Object>> list = new ArrayList<>();
		Map<String, Map<String, BigDecimal>> result = new HashMap<>();

		if (null != checkDys) {
			for (int i = 0; i < checkDys.length; i++) {
				DynamicObject dy = checkDys[i];
				String tablename = dy.getString("tablename");
				String completeitemkey = checkDys[i].getString("completeitemkey");
				BigDecimal percent = checkDys[i].getBigDecimal("percent");

				List<Object> percentList = new ArrayList<>();
				percentList.add(tablename);
				percentList.add(completeitemkey);
				percentList.add(percent);
				list.add(percentList);
				// The set collects the distinct table names, one map per table.
				set.add(tablename);
			}

			for (int i = 0; i < set.size(); i++) {

				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String tableName = (String) it.next();
					Map<String, BigDecimal> map = new HashMap<>();
					for (int j = 0; j < list.size(); j++) {

						if (null != list.get(j).get(0)) {
							if (tableName.equals(list.get(j).get(0))) {
								Object objPercent = list.get(j).get(2);
								BigDecimal percent = null;
								if (null != objPercent) {
									percent = new BigDecimal(objPercent.toString());
								}
								Object objKey = list.get(j).get(1);
								String key = null;
								if (null != objKey) {
									key = objKey.toString();
								}
								// Maps each field key to its percentage; a key repeated within the
								// same table keeps the last percentage read.
								map.put(key, percent);
							}
						}

					}
					result.put(tableName, map);
				}
			}
		}
		return result;
	}

	/**
	 * 查询人员子表上信息
	 */
	private DynamicObject queryEveryTableData(String tableName, Long personId, String filds) {
		DynamicObject dy = null;

		if (HRStringUtils.equals(PAGE_HERS_PERCRE, tableName)) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper(tableName);
			QFilter filter = new QFilter("person", "=", personId);
			QFilter filterMajor = new QFilter("ismajor", "=", "1");
			filter.and(filterMajor);
			QFilter[] filters = { filter };
			dy = helper.queryOne(filds, filters);
		} else {
			HRBaseServiceHelper helper = new HRBaseServiceHelper(tableName);
			// The person table is keyed by the person id itself; the others point to it by person.
			QFilter filter = new QFilter(HRStringUtils.equals("hers_person", tableName) ? "id" : "person", "=", personId);
			QFilter[] filters = { filter };
			dy = helper.queryOne(filds, filters);
		}
		return dy;
	}

	/**
	 * 按表计算每个字段的占比，并求和
	 * @param map 表中维护的计划字段及百分比
	 * @return 表中计算的结果
	 */
	private Map<String, Object> caculateEveryTablePercent(Map<String, Map<String, BigDecimal>> map, BigDecimal percent,
			Map<String, Object> resultComplete, List<Object> list) {
		Map<String, Object> resultMap = new HashMap<>();
		if (null != map) {
			// The sum runs across all tables of the item, and the plan percentage is applied once
			// at the end.
			BigDecimal fieldPercents = BigDecimal.ZERO;
			for (Entry<String, Map<String, BigDecimal>> entry : map.entrySet()) {
				String tableName = entry.getKey();

				List<String> listFiled = new ArrayList(32);
				Map<String, BigDecimal> result = entry.getValue();
				if (null != result) {
					listFiled.addAll(result.keySet());
				}
				String fileds = "";
				// The field keys are joined with ", ", the same way as in
				// caculateOtherComplanItem. A table whose map has no keys is queried with an empty
				// field string.
				if (listFiled.size() > 0) {
					fileds = listFiled.toString().replace("[", "");
					fileds = fileds.replace("]", "");
				}
				// When no row is found for a table, none of that table's fields add to the sum.
				DynamicObject dy = this.queryEveryTableData(tableName, Long.parseLong(list.get(0).toString()), fileds);
				//这里要考虑是控件字段，还是多选字段？
				if (null != dy) {
					if (result != null) {
						for (Entry<String, BigDecimal> percentEntry : result.entrySet()) {
							String key = percentEntry.getKey();
							BigDecimal percentFiled = percentEntry.getValue();
							// 判断字段的值是否为空
							Object obj = dy.get(key);
							if (null != obj) {
								fieldPercents = fieldPercents.add(percentFiled);
							} else {
								fieldPercents = fieldPercents.add(new BigDecimal("0"));
							}
						}
					}
				}
			}
			// Same formula as single-table items: plan percentage × summed field percentage ÷ 100,
			// rounded half-up to two decimals.
			BigDecimal comPrecent1 = percent.multiply(fieldPercents.divide(new BigDecimal("100")));
			BigDecimal comPercent = comPrecent1.setScale(2, BigDecimal.ROUND_HALF_UP);

			resultMap.put("personId", list.get(0));
			resultMap.put("hrbu", HRBUID);
			resultMap.put("adminorg", list.get(1));
			resultMap.put("entityidentity", resultComplete.get("id"));
			resultMap.put("isTotal", "0");
			resultMap.put("orgparent", list.get(2));
			resultMap.put("comPercent", comPercent);
			return resultMap;
		}
		return resultMap;
	}

	/**
	 * 功能描述：如果是多行的实体识别计划中的百分比
	 */
	private Map<String, Object> setMulRow(BigDecimal percent, List<Object> list, Map<String, Object> resultComplete) {
		DynamicObject[] dys = queryMulRow(resultComplete, list);
		Map<String, Object> resultMap = new HashMap<>();
		BigDecimal comPercent = BigDecimal.ZERO;
		// Any row at all earns the item's full plan percentage; none earns zero.
		if (null != dys && dys.length > 0) {
			comPercent = percent;
		}
		resultMap.put("personId", list.get(0));
		resultMap.put("hrbu", HRBUID);
		resultMap.put("adminorg", list.get(1));
		resultMap.put("entityidentity", resultComplete.get("id"));
		resultMap.put("isTotal", "0");
		resultMap.put("orgparent", list.get(2));
		resultMap.put("comPercent", comPercent);
		return resultMap;
	}

	private DynamicObject[] queryMulRow(Map<String, Object> resultComplete, List<Object> list) {
		String entityidentity = String.valueOf(resultComplete.get("entityidentity"));
		HRBaseServiceHelper hepler = new HRBaseServiceHelper(entityidentity);
		QFilter filter = new QFilter("person", "=", list.get(0));
		QFilter[] filters = { filter };
		// Loads every row of the entity that belongs to the person.
		DynamicObject[] dys = hepler.query(filters);
		return dys;
	}

	/**
	 * Returns an empty map when the item is not found. Otherwise it returns singlerow, the item's
	 * own id, and entityidentity when that value is set.
	 */
	private Map<String, Object> queryCompleteItem(Long id) {
		Map<String, Object> map = new HashMap<>();
		DynamicObject dy = QueryComItemData.queryComItemData(id);
		if (null != dy) {
			boolean singlerow = dy.getBoolean("singlerow");
			map.put("singlerow", singlerow);
			Object objEntityidentity = dy.get("entityidentity");
			if (null != objEntityidentity) {
				String entityidentity = String.valueOf(objEntityidentity);
				map.put("entityidentity", entityidentity);
			}
			map.put("id", id);
		}
		return map;
	}

	private void deleteDataByPerson(Long personId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresult");
		QFilter filter = new QFilter("person", "=", personId);
		QFilter[] filters = { filter };
		// Removes every stored result of the person, whatever its year, month or business unit.
		helper.deleteByFilter(filters);
	}

}
