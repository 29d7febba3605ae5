/*
 * Runs retirement checks by querying HR entities through HRBaseServiceHelper. The two part-time
 * checks query hers_empposorgrelhis for the employee with identical datastatus and postype
 * filters, differ only in the businessstatus value, and report whether any row matches. isRetiring
 * searches hers_retireapplybill for another bill of the same person whose audit status is neither
 * F nor LD, and returns that bill's number and person name. The class extends
 * PersonnelChangeServiceHelper, so its inherited static helpers can be reached through this class.
 */
package kd.hr.hers.business.retire.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

/**
 * description: 人员异动服务类
 */
public class PersonTransactionalServiceHelper extends PersonnelChangeServiceHelper {

    /**
     * 判断人员是否存在兼职信息
     * @param employeeId 雇员id
     * @return 是否存在兼职
     */
    public static boolean isParttiming(long employeeId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        QFilter employeeFilter = new QFilter("employee",QCP.equals, employeeId);
        QFilter dataStatusFilter = new QFilter("datastatus",QCP.equals, "0");
        QFilter parttimeFilter = new QFilter("postype",QCP.equals, 1020L);
        QFilter businessStatusFilter = new QFilter("businessstatus",QCP.equals,"1");
        QFilter[] filters = {employeeFilter,dataStatusFilter,parttimeFilter,businessStatusFilter};
        // isExists only reports presence, so one matching row for the employee is enough to return
        // true.
        return serviceHelper.isExists(filters);
    }

    /**
     * 判断人员兼职信息是否结束
     * @param employeeId 雇员id
     * @return 是否存在已结束的兼职
     */
    public static boolean isEndParttime(long employeeId){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        QFilter employeeFilter = new QFilter("employee",QCP.equals, employeeId);
        QFilter dataStatusFilter = new QFilter("datastatus",QCP.equals, "0");
        QFilter parttimeFilter = new QFilter("postype",QCP.equals, 1020L);
        // Only the businessstatus value differs from isParttiming, so one employee can get true
        // from both checks if rows exist with each status.
        QFilter businessStatusFilter = new QFilter("businessstatus",QCP.equals,"2");
        QFilter[] filters = {employeeFilter,dataStatusFilter,parttimeFilter,businessStatusFilter};
        return serviceHelper.isExists(filters);
    }

    /**
     * 判断人员当前是否正在退休（即是否存在审批状态不为 F、LD 的其他退休单据）
     * @param personId 人员id
     * @param billNo 单据编号，排除该单据自身
     * @return 未退休结束的其他单据
     */
    public static DynamicObject isRetiring(long personId,String billNo){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_retireapplybill");
        QFilter personFilter = new QFilter("person",QCP.equals, personId);
        // Excluding the bill's own number keeps the bill under check from matching itself.
        QFilter billNoFilter = new QFilter("billno","<>",billNo);
        // The two inequalities are joined with AND, so a bill counts only when its status is
        // neither F nor LD.
        QFilter retireStatusFilter = new QFilter("auditstatus","<>", "F")
                .and(new QFilter("auditstatus","<>", "LD"));
        QFilter[] filters = {personFilter,retireStatusFilter,billNoFilter};
        // Only one object is returned even when several bills match; any returned object means the
        // person has another retirement bill in progress.
        return serviceHelper.queryOne("billno, person.name",filters);
    }
}
