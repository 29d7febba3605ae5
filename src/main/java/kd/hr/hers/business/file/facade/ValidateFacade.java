/*
 * Validates a phone number, email or identity-document number before it is saved, and returns a
 * map that is empty when the value passes or holds the text under "msg" (plus "isQuit" = "Y" when
 * the clash is with a departed employee). Each public validate method runs up to three steps in a
 * fixed order and stops at the first that produces a message: a format check, a duplicate check
 * against active pending-onboarding bills, then a duplicate check against employee contact or
 * credential records. The HEO variants pass their own bill ID to exclude that bill and exclude no
 * employee, while the HERS variants do the reverse. checkPersonDupIDCardAndCompany is separate: it
 * finds the employee owning a document and reports which company their primary active position
 * belongs to.
 */
package kd.hr.hers.business.file.facade;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;
import kd.hr.hers.common.sql.OnbrdbillSql;
import kd.hr.hers.common.util.IDCardUtils;

/**
 * 校验方法，数据交换中心/外部页面共用
 */
public class ValidateFacade {
    /**
     * Resource project name for the localized messages loaded through ResManager.
     */
    private static final String HR_HERS_BUSINESS = "hr-hers-business";
    // 离职员工重复校验参数
    private static final String ISQUIT = "isQuit";
    // 校验结果
    private static final String MSG = "msg";

    // 单例模式
    private static class ValidateFacadeTools {
        /**
         * The holder class is initialized only on the first getInstance call, and JVM class
         * initialization guarantees the instance is created exactly once. The facade keeps no
         * per-call state, so the one instance can serve concurrent callers.
         */
        private static ValidateFacade instance = new ValidateFacade();
    }

    // 获取实例
    public static final ValidateFacade getInstance() {
        // Triggers the lazy holder initialization on first use; later calls return the same
        // object.
        return ValidateFacadeTools.instance;
    }

    /**
     * 手机号重复校验方法，招聘中心使用
     * @param onbrdId 待入职档案ID
     * @param phone 手机号
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validatePhoneHEO(long onbrdId, String phone) {
        // An empty map means "no problem found", so callers must treat a missing "msg" key as
        // success.
        Map<String, Object> map = new HashMap<>();
        // Null or empty input skips every check and passes. A whitespace-only value passes this
        // test, is trimmed to empty below and then goes to the format check.
        if (StringUtils.isEmpty(phone)) {
            return map;
        }
        // Trimming before querying keeps stray spaces from hiding an exact-match duplicate.
        phone = phone.trim();

        String msg = checkPhoneFormat(phone);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }

        // Excludes this pending bill so that re-validating a bill's own saved phone does not
        // report a clash with itself.
        msg = checkBrdDupPhone(onbrdId, phone);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }

        // Passing 0 disables the employee exclusion, because a pending hire has no employee record
        // of their own yet.
        return checkPersonDupPhone(0, phone);
    }

    /**
     * 手机号重复校验方法，数据交换中心使用
     * @param personId 员工ID
     * @param phone 手机号
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validatePhoneHERS(long personId, String phone) {
        // Same three-step order as validatePhoneHEO, with the exclusion IDs swapped for callers
        // that edit an existing employee.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(phone)) {
            return map;
        }
        phone = phone.trim();

        String msg = checkPhoneFormat(phone);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }

        // 0 means no pending bill is excluded, so any active bill with this phone is a clash.
        msg = checkBrdDupPhone(0, phone);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // Excludes the employee being edited so their own contact record is not reported as a
        // duplicate.
        return checkPersonDupPhone(personId, phone);
    }

    /**
     * 邮箱重复校验方法，招聘中心使用
     * @param onbrdId 待入职档案ID
     * @param email 邮箱
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validateEmailHEO(long onbrdId, String email) {
        // Empty result map means the email passed every check.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(email)) {
            return map;
        }
        email = email.trim();
        // 格式校验
        String msg = checkEmailFormat(email);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }

        // Pending-bill email clash check, excluding the caller's own bill when onbrdId is
        // positive.
        msg = checkBrdDupEmail(onbrdId, email);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // Employee clash check with no exclusion; its map, possibly carrying isQuit, is returned
        // as is.
        return checkPersonDupEmail(0, email);
    }

    /**
     * 邮箱重复校验方法，数据交换中心使用
     * @param personId 员工ID
     * @param email 邮箱
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validateEmailHERS(long personId, String email) {

        // Mirrors validateEmailHEO but excludes the employee instead of a pending bill.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(email)) {
            return map;
        }
        email = email.trim();
        // 格式校验
        String msg = checkEmailFormat(email);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }

        msg = checkBrdDupEmail(0, email);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // Employee exclusion applies only when personId is positive.
        return checkPersonDupEmail(personId, email);
    }

    /**
     * 证件号校验，招聘中心使用
     * @param onbrdId 待入职档案ID
     * @param certficateTypeId 证件类型ID
     * @param certificateNo 证件号码
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validateCertificateHEO(long onbrdId, long certficateTypeId, String certificateNo) {
        // Format check first, so a malformed number never reaches the database queries.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(certificateNo)) {
            return map;
        }
        // Trimmed before both the format check and the exact-match queries.
        certificateNo = certificateNo.trim();
        // 证件号码格式验证
        String msg = checkCertiFormat(certficateTypeId, certificateNo);
        // Only types 1010–1040 are format-checked; any other type always passes this step.
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // 证件号码待入职人员重复校验
        msg = checkBrdDupPreIDCard(onbrdId, certficateTypeId, certificateNo);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // 证件号码和在岗人员重复校验
        return checkPersonDupIDCard(0, certficateTypeId, certificateNo);
    }
    /**
     * 证件号校验，数据交换中心使用
     * @param personId 档案ID
     * @param certficateTypeId 证件类型ID
     * @param certificateNo 证件号码
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validateCertificateHERS(long personId, long certficateTypeId, String certificateNo) {
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isEmpty(certificateNo)) {
            return map;
        }
        // Same order as validateCertificateHEO; only the exclusion target differs.
        certificateNo = certificateNo.trim();
        // 证件号码格式验证
        String msg = checkCertiFormat(certficateTypeId, certificateNo);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // 证件号码待入职人员重复校验
        msg = checkBrdDupPreIDCard(0, certficateTypeId, certificateNo);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // 证件号码和在岗人员重复校验
        return checkPersonDupIDCard(personId, certficateTypeId, certificateNo);
    }
    /**
     * 证件号校验（只做重复校验），招聘中心使用
     * @param onbrdId 待入职档案ID
     * @param certficateTypeId 证件类型ID
     * @param certificateNo 证件号码
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    public Map<String, Object> validateCertiNoFmtHEO(long onbrdId, long certficateTypeId, String certificateNo) {
        // Skips checkCertiFormat, so a number of any shape is only checked for duplicates.
        Map<String, Object> map = new HashMap<>();

        if (StringUtils.isEmpty(certificateNo)) {
            return map;
        }
        // Trimmed so that exact-match duplicate queries are not defeated by padding.
        certificateNo = certificateNo.trim();
        // 证件号码待入职人员重复校验
        String msg = checkBrdDupPreIDCard(onbrdId, certficateTypeId, certificateNo);
        if (!StringUtils.isEmpty(msg)) {
            map.put(MSG, msg);
            return map;
        }
        // 证件号码和在岗人员重复校验
        return checkPersonDupIDCard(0, certficateTypeId, certificateNo);
    }

    /**
     * 手机格式校验，直接调用isPhoneNumberValid(String phone)方法
     * @param phone 手机号
     * @return 错误格式--返回格式错误，正确格式--返回空字符串
     */
    private String checkPhoneFormat(String phone) {
        String msg = "";
        // Relies on the platform StringUtils phone rule; a value that fails it gets the
        // ValidateFacade_9 message.
        if (!StringUtils.isPhoneNumberValid(phone)) {
            // The arguments are fallback text, resource key and resource project; the text
            // returned follows the current request language.
            msg = ResManager.loadKDString("\u624b\u673a\u53f7\u7801\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u586b\u5199", "ValidateFacade_9", "hr-hers-business");
        }
        return msg;
    }

    /**
     * 邮箱格式校验，直接调用isEmail(String emailStr)方法
     * @param email 邮箱
     * @return 错误格式--返回格式错误，正确格式--返回空字符串
     */
    private String checkEmailFormat(String email) {
        String msg = "";
        // Relies on the platform StringUtils email rule; a value that fails it gets the
        // ValidateFacade_12 message.
        if (!StringUtils.isEmail(email)) {
            msg = ResManager.loadKDString("\u90ae\u7bb1\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u586b\u5199", "ValidateFacade_12", "hr-hers-business");
        }
        return msg;
    }

    /**
     * 证件号码校验
     * @param certfTypeId  证件类型ID
     * @param certfNumber  证件编号
     * @return String 校验结果
     */
    private String checkCertiFormat(long certfTypeId, String certfNumber) throws KDException {
        // The error text is loaded before the switch and returned only if the type-specific check
        // fails; otherwise the method returns "".
        String msg = ResManager.loadKDString("\u8bc1\u4ef6\u53f7\u7801\u683c\u5f0f\u6709\u8bef\uff0c\u8bf7\u91cd\u65b0\u586b\u5199", "ValidateFacade_11", "hr-hers-business");
        // Switches on the decimal string of the type ID, for example 1020 becomes "1020" and
        // selects the passport check.
        switch (String.valueOf(certfTypeId)) {
            // 中国居民身份证号码
            case "1010":
                if (!IDCardUtils.checkIDCard(certfNumber)) {
                    return msg;
                }
                break;
            // 护照
            case "1020":
                if (!IDCardUtils.checkPassPort(certfNumber)) {
                    return msg;
                }
                break;
            // 港澳居民来往内地通行证
            case "1030":
                if (!IDCardUtils.checkHKAndMCId(certfNumber)) {
                    return msg;
                }
                break;
            // 台湾居民来往大陆通行证
            case "1040":
                if (!IDCardUtils.checkTWId(certfNumber)) {
                    return msg;
                }
                break;
            // Unlisted document types get no format rule and are accepted.
            default:
                break;
        }
        return "";
    }

    /**
     * 待入职档案手机号重复校验
     *
     * @param onbrdId
     *            待入职档案ID
     * @param phone
     *            手机号
     * @return 重复时返回提示信息，否则返回空字符串
     */
    private String checkBrdDupPhone(long onbrdId, String phone) throws KDException {
        // Returns "" when no clash is found, so callers test the result with StringUtils.isEmpty.
        String msg = "";
        // Queries the pending-onboarding bill entity heo_onbrdbill.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("heo_onbrdbill");
        // 仅查询名称字段
        String selectFields = "name";
        // 手机号过滤
        QFilter phoneFilter = new QFilter("mobile", "=", phone);
        // 入职状态
        QFilter statusFilter = new QFilter("enrollstatus", "not in", new String[] {"-1", "2"});
        // 待入职档案状态不为终止和入职完成
        phoneFilter = phoneFilter.and(statusFilter);
        // IDs of 0 or less add no exclusion, which is how the HERS callers opt out.
        if (onbrdId > 0) {
            // 排除当前待入职档案
            QFilter brdFilter = new QFilter("id", "!=", onbrdId);
            phoneFilter.and(brdFilter);
        }
        // 查询手机号重复待入职档案
        QFilter[] filters = new QFilter[] {phoneFilter};
        // Loads every matching bill, but only the first row's name is used in the message.
        DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, filters, null);
        // Any active bill with this mobile number (enrollstatus not -1 or 2) is a clash; the
        // message is ValidateFacade_0 with that person's name.
        if (coll.size() > 0) {
            DynamicObject prePerson = coll.get(0);
            msg = MessageFormat.format(
                ResManager.loadKDString("\u624b\u673a\u53f7\u548c\u5f85\u5165\u804c\u4eba\u5458\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_0", "hr-hers-business"),
                prePerson.getString("name"));
            return msg;
        }

        return msg;
    }

    /**
     * 在职员工重复校验
     *
     * @param personId
     *            需排除的员工ID
     * @param phone
     *            联系人电话
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    private Map<String, Object> checkPersonDupPhone(long personId, String phone) throws KDException {
        // Empty map when no contact record matches the phone.
        Map<String, Object> map = new HashMap<>();
        String msg = "";
        // 仅查询个人ID、名字、编号
        String selectFields = "person.id, person.name,person.number";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percontact");
        // 个人手机
        QFilter perPhoneFilter = new QFilter("phone", "=", phone);
        // 工作电话
        QFilter busPhoneFilter = new QFilter("workphone", "=", phone);
        // 其他电话
        QFilter otherPhoneFilter = new QFilter("otherphone", "=", phone);
        // A match on personal, work or other phone counts, so a number cannot be reused across
        // these three fields by different people.
        QFilter phoneFilter = perPhoneFilter.or(busPhoneFilter).or(otherPhoneFilter);
        // Only a positive personId excludes that employee's own contact record.
        if (personId > 0) {
            // 将self排除在外
            QFilter personFilter = new QFilter("person.id", "!=", personId);
            phoneFilter = phoneFilter.and(personFilter);
        }
        // 查询手机号重复在职员工联系人信息
        QFilter[] filters = new QFilter[] {phoneFilter};
        // Loads all matches; when several people share the number only the first row returned is
        // reported.
        DynamicObjectCollection coll = helper.queryOriginalCollection(selectFields, filters, null);
        if (coll.size() > 0) {
            DynamicObject contactInfo = coll.get(0);
            personId = contactInfo.getLong("person.id");
            // 是否是离职人员
            boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
            String name = contactInfo.getString("person.name");
            String personNumber = contactInfo.getString("person.number");
            // The on-job message with name and employee number is built first and is replaced
            // below when the person has left.
            msg = MessageFormat
                .format(ResManager.loadKDString("\u624b\u673a\u53f7\u548c\u5728\u804c\u5458\u5de5\u3010{0}\u3011\u3010\u5458\u5de5\u7f16\u53f7\uff1a{1}\u3011\u91cd\u590d", "ValidateFacade_3", "hr-hers-business"), name, personNumber);
            if (isQuit) {
                // Flags the departed case so callers can tell it apart from an active-employee
                // clash without parsing the text.
                map.put("isQuit", "Y");
                msg =
                    MessageFormat.format(ResManager.loadKDString("\u624b\u673a\u53f7\u548c\u79bb\u804c\u5458\u5de5\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_13", "hr-hers-business"), name);
            }
            // Set only inside this branch, so a non-matching phone leaves the map empty.
            map.put("msg", msg);
        }
        return map;
    }

    /**
     * 待入职档案邮箱重复校验
     *
     * @param onbrdId
     *            待入职档案ID
     * @param email
     *            邮箱
     * @return 重复时返回提示信息，否则返回空字符串
     */
    private String checkBrdDupEmail(long onbrdId, String email) throws KDException {
        // Returns "" when no active pending bill uses this email.
        String msg = "";
        // 仅查询名称字段
        String selectFields = "name";
        // Same entity and status filter as checkBrdDupPhone, but matched on the email field.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("heo_onbrdbill");
        // email过滤
        QFilter emailFilter = new QFilter("email", "=", email);
        // 入职状态
        QFilter statusFilter = new QFilter("enrollstatus", "not in", new String[] {"-1", "2"});
        // 待入职档案状态不为终止和入职完成
        emailFilter = emailFilter.and(statusFilter);
        // Here the exclusion is reassigned into emailFilter, so the combined filter carries the !=
        // clause.
        if (onbrdId > 0) {
            // 将self排除在外
            QFilter personFilter = new QFilter("id", "!=", onbrdId);
            emailFilter = emailFilter.and(personFilter);
        }
        // 查询邮箱重复待入职档案
        QFilter[] filters = new QFilter[] {emailFilter};
        // queryOriginalOne returns at most one row; null means no clash.
        DynamicObject dynObj = helper.queryOriginalOne(selectFields, filters, null);
        if (dynObj != null) {
            String name = dynObj.getString("name");
            msg = MessageFormat
                    .format(ResManager.loadKDString("\u90ae\u7bb1\u548c\u5f85\u5165\u804c\u4eba\u5458\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_1", "hr-hers-business"), name);
            return msg;
        }
        return msg;
    }

    /**
     * 在职员工邮箱重复校验
     *
     * @param personId
     *            需排除的员工ID
     * @param email
     *            邮箱
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    private Map<String, Object> checkPersonDupEmail(long personId, String email) {
        // Empty map when neither email field of any contact record matches.
        Map<String, Object> map = new HashMap<>();
        String msg = "";
        // 仅查询个人ID、编号、名字
        String selectFields = "person.id, person.name, person.number";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percontact");
        // 个人邮箱
        QFilter perEmailFilter = new QFilter("peremail", "=", email);
        // 工作邮箱
        QFilter busEmailFilter = new QFilter("busemail", "=", email);
        // A match on either personal or business email counts as a duplicate.
        QFilter emailFilter = perEmailFilter.or(busEmailFilter);

        // A positive personId keeps the employee's own contact record from matching.
        if (personId > 0) {
            // 将self排除在外
            QFilter personFilter = new QFilter("person.id", "!=", personId);
            emailFilter = emailFilter.and(personFilter);
        }
        // 查询邮箱重复在职员工联系人信息
        QFilter[] filters = new QFilter[] {emailFilter};
        // Single-row query; null means the email is free.
        DynamicObject contactInfo = helper.queryOriginalOne(selectFields, filters, null);
        if (contactInfo != null) {
            personId = contactInfo.getLong("person.id");
            // 是否是离职人员
            boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
            String name = contactInfo.getString("person.name");
            String number = contactInfo.getString("person.number");
            // The departed message (ValidateFacade_14) omits the employee number, while the on-job
            // one (ValidateFacade_4) includes it.
            if (isQuit) {
                map.put("isQuit", "Y");
                msg =
                    MessageFormat.format(ResManager.loadKDString("\u90ae\u7bb1\u548c\u79bb\u804c\u4eba\u5458\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_14", "hr-hers-business"), name);
            } else {
                msg = MessageFormat.format(ResManager.loadKDString("\u90ae\u7bb1\u548c\u5728\u804c\u5458\u5de5\u3010{0}\u3011\u3010\u5458\u5de5\u7f16\u53f7\uff1a{1}\u3011\u91cd\u590d", "ValidateFacade_4",
                    "hr-hers-business"), name, number);
            }
            // Only reached on a match, so the map stays empty on success.
            map.put("msg", msg);
        }
        return map;
    }

    /**
     * 待入职档案证件号码重复校验
     *
     * @param onbrdId
     *            待入职档案ID
     * @param certficateTypeId
     *            证件类型
     * @param certificateNo
     *            证件号码
     * @return 重复时返回提示信息，否则返回空字符串
     */
    private String checkBrdDupPreIDCard(long onbrdId, long certficateTypeId, String certificateNo) {
        // Raw SQL from OnbrdbillSql; its placeholders are bound in order as locale, document type
        // ID, document number.
        String sql = OnbrdbillSql.getPreIDCardDupSql();
        Map<String, Object> map = null;
        // The request locale is bound as the first parameter, for the multilingual columns the
        // query reads.
        String locale = String.valueOf(RequestContext.get().getLang().getLocale());
        // The order of params must match the placeholder order in the SQL text.
        Object[] params = new Object[] {locale, certficateTypeId, certificateNo};
        // 传入待入职档案ID时排除当前档案
        if (onbrdId != 0) {
            // The appended clause requires the base query to end in a WHERE condition and to alias
            // the bill table as files; its placeholder becomes the fourth parameter.
            sql = sql + " and files.fid!=?";
            // The array is rebuilt with onbrdId last so it lines up with the new trailing
            // placeholder.
            params = new Object[] {locale, certficateTypeId, certificateNo, onbrdId};
        }
        // Runs on the heo route; the handler reads only the first row, so the map holds "name"
        // when a clash exists and is empty otherwise.
        map = HRDBUtil.query(new DBRoute("heo"), sql, params, new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {
                Map<String, Object> tempMap = new HashMap<String, Object>();
                if (rs.next()) {
                    tempMap.put("name", rs.getString("name"));
                }
                return tempMap;
            }
        });
        String msg = "";
        // A non-empty map means a duplicate was found; the name fills the ValidateFacade_2
        // message.
        if (map.size() > 0) {
            msg = MessageFormat.format(
                ResManager.loadKDString("\u8bc1\u4ef6\u53f7\u7801\u548c\u5f85\u5165\u804c\u4eba\u5458\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_2", "hr-hers-business"), map.get("name"));
        }
        return msg;
    }

    /**
     * 在职员工证件重复校验，直接匹配字段即可
     *
     * @param personId
     *            在职员工档案Id
     * @param certficateTypeId
     *            证件类型
     * @param certificateNo
     *            证件号码
     * @return Map (msg:校验结果消息内容，isQuit:Y--表示重复人员为离职人员)
     */
    private Map<String, Object> checkPersonDupIDCard(long personId, long certficateTypeId, String certificateNo) {
        // Empty map when no credential record has this type and number.
        Map<String, Object> map = new HashMap<>();
        String msg = "";
        // 仅查询个人ID，人名，员工编号
        String selectField = "id,person.id,person.name,person.number";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percre");
        QFilter cardTypeFilter = new QFilter("credentialstype.id", "=", certficateTypeId);
        QFilter cardNoFilter = new QFilter("number", "=", certificateNo);
        // The exclusion is ANDed into the number filter; the array's two filters are themselves
        // combined with AND.
        if (personId > 0) {
            // 将self排除在外
            QFilter personFilter = new QFilter("person.id", "!=", personId);
            cardNoFilter = cardNoFilter.and(personFilter);
        }
        QFilter[] filters = new QFilter[] {cardTypeFilter, cardNoFilter};
        // 查询证件号码重复在职员工信息
        DynamicObject samePerson = helper.queryOne(selectField, filters);
        if (samePerson != null) {
            // The matched person's ID is looked up again below to decide the departed case.
            personId = samePerson.getLong("person.id");
            String personName = samePerson.getString("person.name");
            String personNumber = samePerson.getString("person.number");
            // 是否是离职人员
            boolean isQuit = PersonnelChangeServiceHelper.isQuitPerson(personId);
            // Defaults to the on-job message with name and number (ValidateFacade_5), overwritten
            // below for departed people.
            msg =
                MessageFormat.format(ResManager.loadKDString("\u8bc1\u4ef6\u53f7\u7801\u548c\u5728\u804c\u5458\u5de5\u3010{0}\u3011\u3010\u5458\u5de5\u7f16\u53f7\uff1a{1}\u3011\u91cd\u590d",
                    "ValidateFacade_5", "hr-hers-business"), personName, personNumber);

            // Departed people get ValidateFacade_8, which carries only the name, and the isQuit
            // flag.
            if (isQuit) {
                map.put("isQuit", "Y");
                msg =
                    MessageFormat.format(ResManager.loadKDString("\u8bc1\u4ef6\u53f7\u7801\u548c\u79bb\u804c\u4eba\u5458\u3010{0}\u3011\u91cd\u590d", "ValidateFacade_8", "hr-hers-business"),
                        personName);
            }
            // The map is filled only on a match.
            map.put("msg", msg);
        }
        return map;
    }

    /**
     * 证件重复校验，是否为返聘员工
     * 
     * @param certficateTypeId
     *            证件类型
     * @param certificateNo
     *            证件号码
     * @param companyId
     *            公司Id
     * @return Map (msg:校验结果消息内容)
     */
    public Map<String, Object> checkPersonDupIDCardAndCompany(long certficateTypeId, String certificateNo,
        long companyId) {
        // Looks up the document owner, then their primary active position, and reports whether
        // that position's company equals companyId. msg is "" when the document is unknown or no
        // primary position is found.
        Map<String, Object> map = new HashMap<>();
        String msg = "";
        // 仅查询个人ID，人名，员工编号
        String selectField = "id,person.id,person.name,person.number";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_percre");
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("hers_empposorgrel_view");
        HRBaseServiceHelper ermanfileHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter cardTypeFilter = new QFilter("credentialstype.id", "=", certficateTypeId);
        QFilter cardNoFilter = new QFilter("number", "=", certificateNo);
        // Type and number must both match, with no person excluded.
        QFilter[] filters = new QFilter[] {cardTypeFilter, cardNoFilter};
        // 查询证件号码重复在职员工信息
        DynamicObject samePerson = helper.queryOne(selectField, filters);
        // An unknown document puts an empty msg, meaning the caller may proceed.
        if (samePerson == null) {
            map.put("msg", "");
            return map;
        }
        long personId = samePerson.getLong("person.id");
        String personName = samePerson.getString("person.name");
        samePerson.getString("person.number");
        // 判断是否为返聘员工
        QFilter posrelFilter = new QFilter("person", "=", personId);
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter[] ermanfileFilters = new QFilter[] {posrelFilter, statusFilter};
        DynamicObject[] ermanfileDy = ermanfileHelper.query("empposrel", ermanfileFilters);
        if (ermanfileDy != null) {
            // Collects each record's empposrel.id so that the view can be filtered with an IN
            // clause.
            List<Long> empposrelIdList = arrayToList(ermanfileDy, "empposrel.id");
            QFilter empposrelIdFilter = new QFilter("id", "in", empposrelIdList);
            QFilter isprimaryFilter = new QFilter("isprimary", "=", "1");
            QFilter[] empposrelFilters = new QFilter[] {empposrelIdFilter, isprimaryFilter};
            // Of those relations, only the one flagged isprimary = "1" is used to find the
            // company.
            DynamicObject empposorgrelDy = companyHelper.queryOne("id,company", empposrelFilters);
            // No primary relation leaves no company to compare, so the result is an empty msg.
            if (empposorgrelDy == null) {
                map.put("msg", "");
                return map;
            }
            long personCompanyId = empposorgrelDy.getLong("company.id");
            String personCompanyName = empposorgrelDy.getString("company.name");

            // Matching IDs produce ValidateFacade_15 and different IDs produce ValidateFacade_16;
            // for example companyId 100 with personCompanyId 100 selects key 15, and 200 against
            // 100 selects key 16.
            if (companyId == personCompanyId) {
                msg =
                        MessageFormat.format(
                                ResManager.loadKDString("\u8fd4\u8058\u5458\u5de5\u3010{0}\u3011\u6240\u5728\u516c\u53f8{1}\u4e0e\u8fd4\u8058\u516c\u53f8\u4e00\u81f4", "ValidateFacade_15",
                                "hr-hers-business"), personName, personCompanyName);
            }else{
                msg = MessageFormat.format(ResManager.loadKDString("\u8fd4\u8058\u5458\u5de5\u3010{0}\u3011\u5728{1}\u4efb\u804c", "ValidateFacade_16",
                        "hr-hers-business"), personName, personCompanyName);
            }
        }
        // If the relation step was skipped, msg is still "" here.
        map.put("msg", msg);
        return map;
    }
    // 数组转List
    private List<Long> arrayToList(DynamicObject[] objects, String fieldName) {
        // Reads the same Long field from each object in array order; the list is presized to the
        // array length.
        List<Long> result = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            result.add(object.getLong(fieldName));
        }
        return result;
    }
}
