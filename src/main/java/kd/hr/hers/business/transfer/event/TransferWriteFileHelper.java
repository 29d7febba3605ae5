/*
 * Builds the employee-file records that a transfer writes from a transfer bill: company
 * employment, department employment, position relation, a multi-dimension position row and a job
 * relation. Each generate method asks the passed helper for an empty object, gives it a "bo" id,
 * fills it through the matching set method and logs it. Each update method runs the same set
 * method on an existing object. Every set method uses the same start date (effectdate, else
 * ptransferindate), the platform's maximum end date, the event id and creator audit fields.
 * Nothing is saved here; callers persist the returned or updated objects.
 */
package kd.hr.hers.business.transfer.event;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hers.business.file.servicehelper.ERManFileServiceHelper;

public class TransferWriteFileHelper {
    /**
     * Only used to log each generated object after its fields are set.
     */
    private static final Log logger = LogFactory.getLog(TransferWriteFileHelper.class);
    private static final String KEY_ENDDATE = "enddate";
    // 异动类型--调动
    public static final long TYPE_TRANSFER = 1050;
    // 异动原因--调动
    public static final long REASON_TRANSFER = 1040;
    /**
     * Stored as a char in the isprimary, isinsystem and isnewbo flags, not as a boolean.
     */
    private static final char CHAR_TRUE = '1';

    /**
     * Entity names passed to ORM genLongId so that new job-relation, position-relation and
     * multi-dimension rows each get a fresh bo id from their own entity.
     */
    private static final String PAGE_HERS_EMPJOBREL = "hers_empjobrel";

    private static final String PAGE_HERS_EMPPOSORGREL = "hers_empposorgrel";

    private static final String PAGE_HERS_EMPORGRELALL = "hers_emporgrelall";

    /**
     * Written as postype on every department record, and on position records when the
     * labor-dispatch check returns true.
     */
    private static final long POSTYPE_EMPLOYEE = 1010;

    // 用工类型 --劳务派遣
    private static final long POSTYPE_LABDISPATCH = 1050;
    // 劳务类型-- 调往劳务派遣
    private static final long ERFILETYPE_MAIN_LABDISPATCH = 1140;

    // 任职经历
    public static DynamicObject generateCmpemp(DynamicObject bill, long eventId, HRBaseServiceHelper cmpempHelper){

        DynamicObject cmpemp = cmpempHelper.generateEmptyDynamicObject();
        // The bo is reused from the bill's acmpemp rather than newly generated, so the new record
        // continues the business object the bill already points to.
        cmpemp.set("bo", bill.getLong("acmpemp"));
        setCmpEmpInfo(bill,eventId,cmpemp);
        logger.info("创建cmpemp："+cmpemp.toString());
        return cmpemp;
    }

    public static void setCmpEmpInfo(DynamicObject bill, long eventId, DynamicObject cmpemp){
        long targetCmpId = HRDyObjectPropUtil.getId(bill.getDynamicObject("acompany"));
        cmpemp.set("ce", eventId);
        // cedt and createtime each call new Date separately, so they can differ by a few
        // milliseconds.
        cmpemp.set("cedt", new Date());
        cmpemp.set("businessstatus", "1");
        cmpemp.set("createtime", new Date());
        cmpemp.set("creator", RequestContext.get().getUserId());
        cmpemp.set("datastatus", "0");
        cmpemp.set("person", HRDyObjectPropUtil.getId(bill.getDynamicObject("person")));
        long employeeId = bill.getLong("aemployee");
        cmpemp.set("employee", employeeId);
        // If both effectdate and ptransferindate are null, startdate and bsed are both left null;
        // the other set methods use the same fallback.
        Date startDate = bill.getDate("effectdate");
        if(null == startDate){
            startDate = bill.getDate("ptransferindate");
        }
        cmpemp.set("startdate", startDate);
        // The end date is the platform maximum, so the new record stays open-ended until a later
        // change closes it.
        cmpemp.set("enddate", HRBaseUtils.getMaxEndDate());
        cmpemp.set("company", targetCmpId);
        cmpemp.set("bsed", startDate);

    }

    // 入职记录
    public static DynamicObject generateDepemp(DynamicObject transferPerson, long eventId, HRBaseServiceHelper depempHelper){

        DynamicObject depemp = depempHelper.generateEmptyDynamicObject();
        // As with cmpemp, the bo is the bill's existing adepemp id, which setEmpPosInfo and
        // setEmpPosAllInfo also write as their depemp link.
        depemp.set("bo", transferPerson.getLong("adepemp"));
        setDepEmpInfo(transferPerson,eventId,depemp);
        logger.info("创建depemp："+depemp.toString());
        return depemp;
    }

    /**
     * Overwrites every field that setDepEmpInfo writes, including createtime, creator and isnewbo,
     * but leaves the object's bo unchanged.
     */
    public static void updateDepEmp(DynamicObject billDy, long eventId, DynamicObject depEmpNewBo) {
        setDepEmpInfo(billDy,eventId,depEmpNewBo);
    }

    public static void setDepEmpInfo(DynamicObject transferBill, long eventId, DynamicObject depemp){
        long targetDepId = HRDyObjectPropUtil.getId(transferBill.getDynamicObject("aadminorg"));
        depemp.set("ce", eventId);
        depemp.set("cedt", new Date());
        depemp.set("businessstatus", "1");
        depemp.set("createtime", new Date());
        depemp.set("creator", RequestContext.get().getUserId());
        depemp.set("datastatus", "0");
        depemp.set("person", HRDyObjectPropUtil.getId(transferBill.getDynamicObject("person")));
        long employeeId = transferBill.getLong("aemployee");
        depemp.set("employee", employeeId);
        // Links to the bill's acmpemp, the same id generateCmpemp uses as bo, so both records of
        // one bill point at the same company employment.
        depemp.set("cmpemp", transferBill.getLong("acmpemp"));
        Date startDate = transferBill.getDate("effectdate");
        if(null == startDate){
            startDate = transferBill.getDate("ptransferindate");
        }
        depemp.set("startdate", startDate);
        depemp.set("enddate", HRBaseUtils.getMaxEndDate());
        depemp.set("adminorg", targetDepId);
        // Primary flag and employee postype are fixed here and do not depend on the labor-dispatch
        // check that setEmpPosInfo runs.
        depemp.set("isprimary", CHAR_TRUE);
        depemp.set("postype", POSTYPE_EMPLOYEE);
        long positionId = HRDyObjectPropUtil.getId(transferBill.getDynamicObject("aposition"));
        // A zero id means no target position was found, so the bposition id is used instead; if
        // both are missing, 0 is stored.
        if(0L == positionId){
            positionId = HRDyObjectPropUtil.getId(transferBill.getDynamicObject("bposition"));
        }
        depemp.set("position", positionId);
        depemp.set("bsed", startDate);
        depemp.set("isnewbo", CHAR_TRUE);
    }

    // 任职记录
    public static DynamicObject generateEmppos(DynamicObject transferPerson, long eventId, HRBaseServiceHelper empPosHelper){

        DynamicObject empPos = empPosHelper.generateEmptyDynamicObject();
        // A brand-new bo id is always generated here, unlike cmpemp and depemp, which reuse ids
        // carried on the bill.
        empPos.set("bo", ORM.create().genLongId(PAGE_HERS_EMPPOSORGREL));
        setEmpPosInfo(transferPerson,eventId,empPos);
        logger.info("创建empPos："+empPos.toString());
        return empPos;
    }

    public static void setEmpPosInfo(DynamicObject transferPerson, long eventId, DynamicObject empPos){
        empPos.set("ce", eventId);
        empPos.set("cedt", new Date());
        empPos.set("businessstatus", "1");
        empPos.set("createtime", new Date());
        empPos.set("creator", RequestContext.get().getUserId());
        empPos.set("datastatus", "0");
        empPos.set("person", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("person")));
        empPos.set("depemp", transferPerson.getLong("adepemp"));
        empPos.set("employee", transferPerson.getLong("aemployee"));
        Date startDate = transferPerson.getDate("effectdate");
        if(null == startDate){
            startDate = transferPerson.getDate("ptransferindate");
        }
        empPos.set("startdate", startDate);
        empPos.set("workplace", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("acity")));
        empPos.set("enddate", HRBaseUtils.getMaxEndDate());
        // 岗位字段,异动后岗位启用,则更新为异动后岗位,否则更新为异动前岗位
        if(transferPerson.getBoolean("isjobchange")){
            empPos.set("job", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajob")));
        }else{
            empPos.set("job", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("bjob")));
        }

        empPos.set("variationtype", TYPE_TRANSFER);
        empPos.set("variationreason", REASON_TRANSFER);

        // The check reads the bill and file type 1140; true gives postype 1010, false gives 1050,
        // so a failed or negative check marks the row with the labor-dispatch postype.
        boolean flag = ERManFileServiceHelper.getLaborDispatchErmanFile(transferPerson,ERFILETYPE_MAIN_LABDISPATCH);
        if(flag){
            empPos.set("postype", POSTYPE_EMPLOYEE);
        }else {
            empPos.set("postype", POSTYPE_LABDISPATCH);
        }
        empPos.set("adminorg", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("aadminorg")));
        empPos.set("isprimary", CHAR_TRUE);
        empPos.set("isinsystem", CHAR_TRUE);
        empPos.set("company", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("acompany")));
        // Uses aposition with no fallback to bposition, unlike setDepEmpInfo, so a missing target
        // position stores 0 here.
        empPos.set("position", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("aposition")));
        boolean isInspection =  transferPerson.getBoolean("isinspection");
        empPos.set("isexistprobation", isInspection);
        empPos.set("bsed", startDate);
    }

    /**
     * Rewrites all position-relation fields, including the creator and a new labor-dispatch check,
     * on an object that keeps its existing bo.
     */
    public static void updateEmpPos(DynamicObject billDy, long eventId, DynamicObject empPosNewBo) {
        setEmpPosInfo(billDy,eventId,empPosNewBo);
    }

    // 多维子表
    public static DynamicObject generateEmpPosAll(DynamicObject bill, long eventId, HRBaseServiceHelper empPosHelper){

        DynamicObject empPos = empPosHelper.generateEmptyDynamicObject();
        empPos.set("bo", ORM.create().genLongId(PAGE_HERS_EMPORGRELALL));
        setEmpPosAllInfo(bill,eventId,empPos);
        logger.info("创建empPosall："+empPos.toString());
        return empPos;
    }

    /**
     * Fills the same fields as setEmpPosInfo, but with display values: names from getName instead
     * of ids, and localized strings for type, reason and postype.
     */
    public static void setEmpPosAllInfo(DynamicObject bill, long eventId, DynamicObject empPos){
        empPos.set("ce", eventId);
        empPos.set("cedt", new Date());
        empPos.set("businessstatus", "1");
        empPos.set("createtime", new Date());
        empPos.set("creator", RequestContext.get().getUserId());
        empPos.set("datastatus", "0");
        empPos.set("person", HRDyObjectPropUtil.getId(bill.getDynamicObject("person")));
        empPos.set("depemp", bill.getLong("adepemp"));
        empPos.set("employee", bill.getLong("aemployee"));
        Date startDate = bill.getDate("effectdate");
        if(null == startDate){
            startDate = bill.getDate("ptransferindate");
        }
        empPos.set("startdate", startDate);
        empPos.set("workplace", HRDyObjectPropUtil.getId(bill.getDynamicObject("acity")));
        empPos.set("enddate", HRBaseUtils.getMaxEndDate());
        // 岗位字段,异动后岗位启用,则更新为异动后岗位,否则更新为异动前岗位
        if(bill.getBoolean("isjobchange")){
            empPos.set("job", HRDyObjectPropUtil.getName(bill.getDynamicObject("ajob")));
        }else{
            empPos.set("job", HRDyObjectPropUtil.getName(bill.getDynamicObject("bjob")));
        }
        // Type and reason load the same resource key, so both columns always show the same text.
        empPos.set("variationtype", new LocaleString(ResManager.loadKDString("调动", "TransferWriteFileHelper_0", "hr-hers-business", new Object[0])));
        empPos.set("variationreason", new LocaleString(ResManager.loadKDString("调动", "TransferWriteFileHelper_0", "hr-hers-business", new Object[0])));
        boolean flag = ERManFileServiceHelper.getLaborDispatchErmanFile(bill,ERFILETYPE_MAIN_LABDISPATCH);
        if(flag){
            empPos.set("postype", new LocaleString(ResManager.loadKDString("雇佣人员", "TransferWriteFileHelper_1", "hr-hers-business", new Object[0])));
        }else {
            empPos.set("postype", new LocaleString(ResManager.loadKDString("劳务工", "TransferWriteFileHelper_2", "hr-hers-business", new Object[0])));
        }
        empPos.set("adminorg", HRDyObjectPropUtil.getName(bill.getDynamicObject("aadminorg")));
        empPos.set("isprimary", CHAR_TRUE);
        empPos.set("isinsystem", CHAR_TRUE);
        boolean isinspectionStr =  bill.getBoolean("isinspection");
        empPos.set("isexistprobation", isinspectionStr);
        // Probation dates are set only when isinspection is true and start from ptransferindate,
        // not effectdate; when it is false, dates already on an updated object are left as they
        // were.
        if (isinspectionStr){
            empPos.set("startprobation", bill.getDate("ptransferindate"));
            empPos.set("endprobation", bill.getDate("inspectdeadline"));
        }
        empPos.set("company", HRDyObjectPropUtil.getName(bill.getDynamicObject("acompany")));
        empPos.set("position", HRDyObjectPropUtil.getName(bill.getDynamicObject("aposition")));
        empPos.set("bsed", startDate);
    }

    /**
     * Applies setEmpPosAllInfo to an existing multi-dimension row, refreshing its name-based
     * fields without changing its bo.
     */
    public static void updateEmpPosAll(DynamicObject billDy, long eventId, DynamicObject empPosAllDy) {
        setEmpPosAllInfo(billDy,eventId,empPosAllDy);
    }

    // 岗位经历
    public static DynamicObject generateJobRel(DynamicObject transferPerson, long eventId, HRBaseServiceHelper jobRelHelper){

        // 无岗位时不生成,故先获取岗位
        long jobId = HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajob"));
        // Returns null when the bill has no target job, so callers must check the result before
        // adding or saving it.
        if (0L == jobId) {
            return null;
        }
        DynamicObject jobRel = jobRelHelper.generateEmptyDynamicObject();
        // A new bo id is generated from the job-relation entity, so each call creates a separate
        // job relation.
        jobRel.set("bo", ORM.create().genLongId(PAGE_HERS_EMPJOBREL));
        setJobRelInfo(transferPerson,eventId,jobRel);
        logger.info("创建jobRel："+jobRel.toString());
        return jobRel;
    }

    public static void setJobRelInfo(DynamicObject transferPerson, long eventId, DynamicObject jobRel){
        // The start date is resolved first because both bsed and startdate below use it.
        Date startDate = transferPerson.getDate("effectdate");
        if(null == startDate){
            startDate = transferPerson.getDate("ptransferindate");
        }
        jobRel.set("ce", eventId);
        jobRel.set("cedt", new Date());
        jobRel.set("businessstatus", "1");
        jobRel.set("createtime", new Date());
        jobRel.set("creator", RequestContext.get().getUserId());
        jobRel.set("datastatus", "0");
        jobRel.set("person", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("person")));
        jobRel.set("bsed", startDate);
        jobRel.set("employee", transferPerson.getLong("aemployee"));
        jobRel.set("startdate", startDate);
        jobRel.set("enddate", HRBaseUtils.getMaxEndDate());
        jobRel.set("variationtype", TYPE_TRANSFER);
        jobRel.set("variationtreason", REASON_TRANSFER);
        // Organization, company, position and job are all read from the bill's a-prefixed fields,
        // with no fallback to b-prefixed ones.
        jobRel.set("adminorg", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("aadminorg")));
        jobRel.set("company", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("acompany")));
        jobRel.set("position", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("aposition")));
        jobRel.set("job", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajob")));
        // Job scheme, hrbu, level and grade each store 0 when the matching bill field yields no
        // id.
        jobRel.set("jobscm", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajobscm")));
        jobRel.set("hrbu", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajobhrbu")));
        jobRel.set("joblevel", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajoblevel")));
        jobRel.set("jobgrade", HRDyObjectPropUtil.getId(transferPerson.getDynamicObject("ajobgrade")));

    }

    /**
     * Unlike generateJobRel, there is no ajob check here, so an update runs even when the target
     * job id is 0 and writes 0 into job.
     */
    public static void updateJobRel(DynamicObject billDy, long eventId, DynamicObject jobRelNewBo) {
        setJobRelInfo(billDy,eventId,jobRelNewBo);
    }
}
