/*
 * Pushes HR person data into platform user accounts. Each public write method turns a list of
 * person maps, keyed personInfo and depInfo, into UserParam objects through assembleUserParams,
 * then hands them to one UserServiceHelper call: add, update, delete, enable or disable. The type
 * flag passed to assembly decides whether contact fields are copied and whether the user id is
 * set. Both add paths stamp source "HR" after assembly. isDuplicateCheckByUserInfo works on its
 * own: it loads bos_user rows that match any given phone, email, number or idcard and flags each
 * input key.
 */
package kd.hr.hers.business.file.facade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 基础信息同步的业务流程，使用服务端 API，多主管多部门情况
 */
public class HRBaseInfoSynchFacade {
	/**
	 * Written to only by saveUserInfo, at entry.
	 */
	private static Log logger = LogFactory.getLog(HRBaseInfoSynchFacade.class);
	// 新增用户标记
	private static final String AddNew = "addnew";
	// 更新用户标记
	private static final String Monify = "monify";
	// 新增用户再分配组织标记
	private static final String AddNewAgain = "addnewagain";
	// 用户来源标记
	private static final String PROPERTY_SOURCE = "source";
	// 用户来源：HR
	private static final String SOURCE_HR = "HR";

	/**
	 * 新增用户信息
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> saveUserInfo(List<Map<String, Object>> param) {
		logger.info("****调用saveUserInfo接口开始 ：进入参数-->" + param);
		// assembleUserParams does not set source, so it is added afterwards on each UserParam's
		// data map; the update, delete, enable and disable paths leave it out.
		List<UserParam> userParams = assembleUserParams(param, AddNew);
		int size = userParams.size();
		for (int i = 0; i < size; i++) {
			userParams.get(i).getDataMap().put(PROPERTY_SOURCE, SOURCE_HR);
		}
		// The returned list holds the same UserParam objects that were passed to add.
		UserServiceHelper.add(userParams);
		return userParams;
	}

	/**
	 * 人员异动新增用户到任组织
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> saveuserInfoAgain(List<Map<String, Object>> param) {
		// The AddNewAgain type makes assembly leave out phone and email, so a reassigned person's
		// contact details are not sent again.
		List<UserParam> userParams = assembleUserParams(param, AddNewAgain);
		int size = userParams.size();
		for (int i = 0; i < size; i++) {
			userParams.get(i).getDataMap().put(PROPERTY_SOURCE, SOURCE_HR);
		}
		UserServiceHelper.add(userParams);
		return userParams;
	}

	/**
	 * 更新用户信息
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> updateUserInfo(List<Map<String, Object>> param) {
		// The Monify type sets each UserParam id from personInfo's id, so update addresses the
		// user by the HR person id. A missing id becomes 0.
		List<UserParam> userParams = assembleUserParams(param, Monify);
		UserServiceHelper.update(userParams);
		return userParams;
	}

	/**
	 * 删除用户信息
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> deleteUserInfo(List<Map<String, Object>> param) {
		// Delete, enable and disable also use Monify, so they carry the full data map as well as
		// the id.
		List<UserParam> userParams = assembleUserParams(param, Monify);
		UserServiceHelper.delete(userParams);
		return userParams;
	}

	/**
	 * 启用用户信息
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> enableUserInfo(List<Map<String, Object>> param) {
		List<UserParam> userParams = assembleUserParams(param, Monify);
		UserServiceHelper.enable(userParams);
		return userParams;
	}

	/**
	 * 禁用用户信息
	 * 
	 * @param param
	 * @return
	 */
	public List<UserParam> disableUserInfo(List<Map<String, Object>> param) {
		List<UserParam> userParams = assembleUserParams(param, Monify);
		UserServiceHelper.disable(userParams);
		return userParams;
	}

	/**
	 * 装配 UserParam 对象
	 * 
	 * @param param
	 * @param type
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<UserParam> assembleUserParams(List<Map<String, Object>> param, String type) {
		// The objects created on these first lines only seed the variables; each is replaced
		// inside the loop, so no state leaks between persons.
		List<UserParam> userParams = new ArrayList<>(param.size());
		UserParam userParam = new UserParam();
		Map<String, Object> dataMap = new HashMap<>(64);
		Map<String, Object> personMap = new HashMap<>(64);
		List<Map<String, Object>> depList = new ArrayList<>(64);
		List<Map<String, Object>> entryentity = new ArrayList<>(64);
		Map<String, Object> entryMap = new HashMap<>();
		// 拼接数据
		for (Map<String, Object> userMap : param) {
			userParam = new UserParam();
			// Every element needs a personInfo map and a depInfo list, because depList.size() and
			// personMap.get are called without null checks.
			personMap = MapUtils.getMap(userMap, "personInfo");
			depList = (List<Map<String, Object>>) userMap.get("depInfo");
			entryentity = new ArrayList<>(depList.size());
			dataMap = new HashMap<>();

			dataMap.put("name", personMap.get("name"));
			dataMap.put("number", personMap.get("number"));
			dataMap.put("gender", personMap.get("gender"));
			dataMap.put("birthday", personMap.get("birthday"));
			dataMap.put("idcard", personMap.get("idcard"));
			dataMap.put("picturefield", personMap.get("picturefield"));
			// The username is set to the employee number, the same value as number.
			dataMap.put("username", personMap.get("number"));

			// type为addnewagain时不同步联系方式
			if (!AddNewAgain.equals(type)) {
				dataMap.put("phone", personMap.get("phone"));
				dataMap.put("email", personMap.get("email"));
			}

			// 组装多部门分录
			for (Map<String, Object> tempMap : depList) {
				entryMap = new HashMap<>();
				entryMap.put("ispartjob", tempMap.get("ispartjob"));
				entryMap.put("position", tempMap.get("position"));
				entryMap.put("dpt", MapUtils.getMap(tempMap, "dpt"));
				entryentity.add(entryMap);
			}
			dataMap.put("entryentity", entryentity);
			userParam.setDataMap(dataMap);
			if (Monify.equals(type)) {
				// Example: type addnewagain with personInfo id 5 gives no phone or email, no id
				// set, and customUserId 5.
				userParam.setId(MapUtils.getLong(personMap, "id", 0L));
			}
			// customUserId is set for every type, linking the user to the HR person id, or 0 when
			// the id is absent.
			userParam.setCustomUserId(MapUtils.getLong(personMap, "id", 0L));
			userParams.add(userParam);
		}
		return userParams;
	}

	/**
	 * 根据HR人员信息校验系统用户中是否已存在对应人员（手机号、证件号、邮箱、工号） true为存在人员，false为不存在
	 * 
	 * @param userInfo
	 *            key: uniqueKey, value: 用户信息
	 * @return Map<String, Boolean>
	 */
	public Map<String, Boolean> isDuplicateCheckByUserInfo(Map<String, Map<String, Object>> userInfo) {
		// Null or empty input returns null rather than an empty map.
		if (userInfo == null || userInfo.size() == 0) {
			return null;
		}
		// 需要查询的用户信息
		List<String> phoneList = new ArrayList<>();
		List<String> emailList = new ArrayList<>();
		List<String> numberList = new ArrayList<>();
		List<String> idCardList = new ArrayList<>();
		for (Entry<String, Map<String, Object>> userEntry : userInfo.entrySet()) {
			// 单个用户信息
			Map<String, Object> singleUserMap = userEntry.getValue();
			// Blank values are left out of the IN lists, so they never take part in the lookup.
			if (!StringUtils.isBlank(singleUserMap.get("phone"))) {
				String phone = String.valueOf(singleUserMap.get("phone"));
				phoneList.add(phone);
			}
			if (!StringUtils.isBlank(singleUserMap.get("email"))) {
				String email = String.valueOf(singleUserMap.get("email"));
				emailList.add(email);
			}
			if (!StringUtils.isBlank(singleUserMap.get("number"))) {
				String number = String.valueOf(singleUserMap.get("number"));
				numberList.add(number);
			}
			if (!StringUtils.isBlank(singleUserMap.get("idcard"))) {
				String idcard = String.valueOf(singleUserMap.get("idcard"));
				idCardList.add(idcard);
			}
		}
		// 查询条件：手机号 OR 工号 OR 证件号 OR 邮箱，满足其中之一即为重复数据
		QFilter phoneFilter = new QFilter("phone", QCP.in, phoneList);
		QFilter emailFilter = new QFilter("email", QCP.in, emailList);
		QFilter numberFilter = new QFilter("number", QCP.in, numberList);
		QFilter idcardFilter = new QFilter("idcard", QCP.in, idCardList);

		// Only phoneFilter is passed to load, with the number, email and idcard conditions joined
		// to it through or().
		phoneFilter.or(numberFilter);
		phoneFilter.or(emailFilter);
		phoneFilter.or(idcardFilter);
		DynamicObject[] docUsers = BusinessDataServiceHelper.load("bos_user", "number,phone,email,idcard",
				new QFilter[] { phoneFilter });
		Map<String, Boolean> resultMap = new HashMap<>();
		// When no user is found, every input key maps to FALSE.
		if (docUsers.length == 0) {
			userInfo.keySet().forEach((unique) -> {
				Boolean b = resultMap.put(unique, Boolean.FALSE);
			});
			return resultMap;
		}

		int docUserLength = docUsers.length;
		// Values from all loaded users are pooled per field. A phone is therefore compared only
		// with phones, never with another field's values.
		Set<String> numberSet = new HashSet<>(docUserLength);
		Set<String> phoneSet = new HashSet<>(docUserLength);
		Set<String> emailSet = new HashSet<>(docUserLength);
		Set<String> idCardSet = new HashSet<>(docUserLength);
		for (DynamicObject docUser : docUsers) {
			numberSet.add(docUser.getString("number"));
			phoneSet.add(docUser.getString("phone"));
			emailSet.add(docUser.getString("email"));
			idCardSet.add(docUser.getString("idcard"));
		}
		// 重复数据校验，结果map的key为uniqueKey
		for (Entry<String, Map<String, Object>> userEntry : userInfo.entrySet()) {
			String uniqueKey = userEntry.getKey();
			Map<String, Object> userMap = userEntry.getValue();
			Object phone = userMap.get("phone");
			if (!StringUtils.isBlank(phone) && phoneSet.contains(String.valueOf(phone))) {
				resultMap.put(uniqueKey, Boolean.TRUE);
				continue;
			}
			Object email = userMap.get("email");
			if (!StringUtils.isBlank(email) && emailSet.contains(String.valueOf(email))) {
				resultMap.put(uniqueKey, Boolean.TRUE);
				continue;
			}
			Object number = userMap.get("number");
			if (!StringUtils.isBlank(number) && numberSet.contains(String.valueOf(number))) {
				resultMap.put(uniqueKey, Boolean.TRUE);
				continue;
			}
			Object idcard = userMap.get("idcard");
			if (!StringUtils.isBlank(idcard) && idCardSet.contains(String.valueOf(idcard))) {
				resultMap.put(uniqueKey, Boolean.TRUE);
				continue;
			}
			// Reached only when no non-blank field matched any loaded user.
			resultMap.put(uniqueKey, Boolean.FALSE);
		}
		return resultMap;
	}
}
