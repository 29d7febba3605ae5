/*
 * Validates resignation requests and returns either the VALI_PASS marker or a localized error
 * message, not a boolean. validateQuitDate compares the expected quit date against the person's
 * latest post record, found through getLastestEmpposorgrel, and against their latest part-time
 * record with business status "2", found through getPartEmpposorgrel. validateParttimeEnd rejects
 * the request while a part-time termination bill with status "0" exists for the employee. All
 * lookups are single-row queries through HRBaseServiceHelper.
 */
package kd.hr.hers.business.quit.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class QuitValidateHelper {
    /*校验通过标志*/
    public static final String VALI_PASS = "pass";
    /**
     * Eagerly created singleton reached through getInstance, since the constructor is private.
     */
    private static QuitValidateHelper instance = new QuitValidateHelper();

    private QuitValidateHelper(){}

    public static QuitValidateHelper getInstance(){
        return instance;
    }

    /**
     * 校验预计离职日期是否晚于兼职的结束日期及任职的开始日期
     * @param quitDate
     * @return
     */
    public String validateQuitDate(Date quitDate, Long personId){
        // Starts as VALI_PASS and is replaced by at most one message; the part-time check runs
        // first, and the start-date check runs only if that passed.
        String validateResult = VALI_PASS;
        DynamicObject empposorgrel = getLastestEmpposorgrel(personId);
        // The latest post record is dereferenced directly, so the person must have one with post
        // type 1010 or 1020 and business status "1".
        String adminorg = empposorgrel.getString("adminorg.name");
        String position = empposorgrel.getString("position.name");
        String job = empposorgrel.getString("job.name");

        // 1.校验是否大于兼职的结束日期
        Date startDate = empposorgrel.getDate("startdate");

        DynamicObject partEmpposorgrel = getPartEmpposorgrel(personId);

        if (partEmpposorgrel != null){
            Date partEndDate = partEmpposorgrel.getDate("enddate");
            /*兼职结束日期晚于任职开始日期且不早于预计离职日期时校验不通过*/
            if (partEndDate.after(startDate) && !partEndDate.before(quitDate)){
                adminorg = partEmpposorgrel.getString("adminorg.name");
                position = partEmpposorgrel.getString("position.name");
                job = partEmpposorgrel.getString("job.name");
                Date endDate = partEmpposorgrel.getDate("enddate");
                // The message names the position when one is set and falls back to the job
                // otherwise.
                String pos = HRStringUtils.isEmpty(position) ? job : position;
                validateResult = MessageFormat.format(ResManager.loadKDString("预计离职日期需晚于兼职【{0}-{1}】的结束日期【{2}】，请重新选择！",
                        "QuitValidateHelper_0", "hr-hers-business", new Object[0]), adminorg, pos, HRDateTimeUtils.getTrancateDateFromDate(endDate));
            }
        }

        // 2. 校验是否大于任职的起始日期
        if (HRStringUtils.equals(validateResult, VALI_PASS)) {
            // The quit date must be strictly after the latest post's start date; a quit date equal
            // to the start date also fails.
            if (!startDate.before(quitDate)){
                long postype = empposorgrel.getLong("postype");
                String pos = HRStringUtils.isEmpty(position) ? job : position;
                // Post type 1010 selects the main-post wording; any other type, which can only be
                // 1020 given the query, selects the part-time wording.
                if (postype == 1010L){
                    validateResult = MessageFormat.format(ResManager.loadKDString("预计离职日期需晚于主任职【{0}-{1}】的开始日期【{2}】，请重新选择！",
                            "QuitValidateHelper_1", "hr-hers-business", new Object[0]), adminorg, pos, HRDateTimeUtils.getTrancateDateFromDate(startDate));
                }else {
                    validateResult = MessageFormat.format(ResManager.loadKDString("预计离职日期需晚于兼职【{0}-{1}】的开始日期【{2}】，请重新选择！",
                            "QuitValidateHelper_2", "hr-hers-business", new Object[0]), adminorg, pos, HRDateTimeUtils.getTrancateDateFromDate(startDate));
                }
            }
        }
        return validateResult;
    }

    /**
     * 拦截兼职结束业务
     * @param employeeId
     * @return
     */
    public String validateParttimeEnd(Long employeeId){

        // The lookup filters on field "bemployee" with the employee id rather than the person id
        // used elsewhere in this class.
        DynamicObject partEndBill = getPartEndBill(employeeId);
        if (partEndBill != null){
            Date enddate = partEndBill.getDate("enddate");
            return MessageFormat.format(ResManager.loadKDString("已存在待生效的兼职终止事务，兼职终止日期【{0}】，请处理后再提交离职申请。",
                    "QuitValidateHelper_3", "hr-hers-business", new Object[0]), HRDateTimeUtils.getTrancateDateFromDate(enddate));
        }
        return VALI_PASS;
    }

    /**
     * 根据用户id获取用户名称和编码
     */
    private Map<String, String> getUser(Long userId) {
        // Tries the cached user first and reads storage only on a cache miss.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "number,name");

        if (obj == null) {
            obj = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "number,name");
        }
        String name = "";
        String number = "";
        // An unknown user yields empty strings for name and number instead of null values.
        if (obj != null) {
            name = obj.getString("name");
            number = obj.getString("number");
        }
        Map<String,String> result = new HashMap<>();
        result.put("name", name);
        result.put("number", number);
        return result;
    }

    /**
     * 根据人员id获取离其最近的任职记录
     * @return
     */
    private DynamicObject getLastestEmpposorgrel(Long personId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");

        QFilter personFilter = new QFilter("person", QCP.equals, personId);

        List<Long> postTypeList = new ArrayList<>();
        postTypeList.add(1010L);
        postTypeList.add(1020L);
        QFilter isPrimaryFilter = new QFilter("postype", QCP.in, postTypeList);

        QFilter effectFilter = new QFilter("businessstatus", QCP.equals, "1");

        // Ordered by start date descending, so the most recently started post with status "1" and
        // type 1010 or 1020 is returned.
        return empposorgrelHelper.queryOriginalOne("id,depemp,company,company.name,adminorg,adminorg.name," +
                "position,position.name,job,job.name,workplace,startdate,postype",
                new QFilter[]{personFilter, isPrimaryFilter, effectFilter}, "startdate desc");
    }

    /**
     * 根据人员id获取离其最近的兼职任职记录
     * @return
     */
    private DynamicObject getPartEmpposorgrel(Long personId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter personFilter = new QFilter("person", QCP.equals, personId);
        // Business status "2" with post type 1020 selects ended part-time records; ordering by end
        // date descending returns the one that ended last.
        QFilter effectFilter = new QFilter("businessstatus", QCP.equals, "2");
        QFilter posTypeFilter = new QFilter("postype", QCP.equals, 1020L);
        return empposorgrelHelper.queryOriginalOne("id,depemp,company,company.name,adminorg,adminorg.name," +
                "position,position.name,job,job.name,workplace,startdate,enddate",
                new QFilter[]{personFilter, effectFilter, posTypeFilter}, "enddate desc");
    }

    /**
     * 根据员工id获取兼职终止状态为0的兼职终止单
     * @return
     */
    private DynamicObject getPartEndBill(Long employeeId){
        HRBaseServiceHelper empposorgrelHelper = new HRBaseServiceHelper("hers_parttimeendbill");
        QFilter employeeFilter = new QFilter("bemployee", QCP.equals, employeeId);
        // Status "0" restricts the lookup to termination bills whose part-time end is still
        // pending.
        QFilter statusFilter = new QFilter("partendstatus", QCP.equals, "0");
        return empposorgrelHelper.queryOriginalOne(
                "id,creator,person.number,person.name,enddate,lastworkdate",
                new QFilter[]{employeeFilter, statusFilter});
    }
}
