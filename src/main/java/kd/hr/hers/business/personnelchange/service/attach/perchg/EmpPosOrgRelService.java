/*
 * Ends the effective history records of one entity when a personnel change takes effect, and
 * checks such records for missing required fields. The single-record methods query the effective
 * records with businessstatus "1" for one employee or depemp, optionally narrowed by isprimary and
 * postype. They then pass the result to doAddNew or doSaveEffect, which build one ending version
 * per record and hand each one to an inherited single-record method. The batch methods read ids
 * and dates from a list of maps and load every matching record in one query. getNewDataHisByEmp or
 * getNewDataHisByDepEmp checks that every requested id was found and builds all versions, which
 * then go to one inherited batch call. Callers reach the service through the shared instance
 * returned by getInstance.
 */
package kd.hr.hers.business.personnelchange.service.attach.perchg;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EmpPosOrgRelService extends PersonnelChangeAttachService{

    private static Log logger = LogFactory.getLog(EmpPosOrgRelService.class);

    /**
     * The one shared instance is created when the class loads. The constructor is private, so
     * getInstance is the only way to obtain the service and all callers share it.
     */
    private  static final EmpPosOrgRelService empPosOrgRelService = new EmpPosOrgRelService();

    private EmpPosOrgRelService(){
        // Passes the two entity names, in this order, to the parent constructor. Every query below
        // goes through the inherited empPosOrgRelHisServiceHelper.
        super("hers_empposorgrelhis","hers_empposorgrel");
    }

    public static EmpPosOrgRelService getInstance(){
        return empPosOrgRelService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {

        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        // A reference can arrive either as a loaded object, read through "x.id", or as a bare id
        // under "x". The field counts as missing only when both read as 0, so either form
        // satisfies the check.
        if(hisDy.getLong("person.id") == 0L && hisDy.getLong("person") == 0L){
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "EmpPosOrgRelService_0", "hr-hers-business", new Object[0]));
        }
        if(hisDy.getLong("employee.id") == 0L && hisDy.getLong("employee") == 0L){
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "EmpPosOrgRelService_1", "hr-hers-business", new Object[0]));
        }
        if(hisDy.getLong("depemp.id") == 0L && hisDy.getLong("depemp") == 0L){
            errorInfoList.add(ResManager.loadKDString("部门人员不能为空!", "EmpPosOrgRelService_2", "hr-hers-business", new Object[0]));
        }
        if(hisDy.getLong("adminorg.id") == 0L && hisDy.getLong("adminorg") == 0L){
            errorInfoList.add(ResManager.loadKDString("行政组织不能为空!", "EmpPosOrgRelService_3", "hr-hers-business", new Object[0]));
        }
        if(hisDy.getLong("company.id") == 0L && hisDy.getLong("company") == 0L){
            errorInfoList.add(ResManager.loadKDString("公司不能为空!", "EmpPosOrgRelService_4", "hr-hers-business", new Object[0]));
        }
        if(hisDy.getLong("postype.id") == 0L && hisDy.getLong("postype") == 0L){
            errorInfoList.add(ResManager.loadKDString("任职类型不能为空!", "EmpPosOrgRelService_5", "hr-hers-business", new Object[0]));
        }
        // This rule applies to the pair: the error is raised only when position and job are both
        // absent in both forms. A record with just a job, or just a position, passes.
        if(hisDy.getLong("position.id") == 0L && hisDy.getLong("position") == 0L && hisDy.getLong("job.id") == 0L && hisDy.getLong("job") == 0L){
            errorInfoList.add(ResManager.loadKDString("岗位或者职位不能全部为空!", "EmpPosOrgRelService_6", "hr-hers-business", new Object[0]));
        }
        // isprimary is read as a string, unlike the id fields above. An empty or missing value is
        // rejected, while any non-empty text passes this check.
        if(HRStringUtils.isEmpty(hisDy.getString("isprimary"))){
            errorInfoList.add(ResManager.loadKDString("是否主任职不能为空!", "EmpPosOrgRelService_7", "hr-hers-business", new Object[0]));
        }

        return errorInfoList;
    }

    /**
     * 增加一条新的调配结束历史数据
     *
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate,
        long eventId) {
        // Selects the employee's records that the history helper treats as effective and that also
        // have businessstatus "1". The ending versions built later carry businessstatus "2".
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // If the query finds nothing, doAddNew throws before anything is added. Every matching
        // record, primary or not, gets its own ending version.
        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 增加调整结束数据
     * @param personnelChangeList
     */
    public void batchAddNewEndEmpPosOrgRelDataHis(List<Map<String, Object>> personnelChangeList) {

        // Each map must hold a Long under "employee"; any other numeric type fails the cast. The
        // Set removes duplicates, so two entries for the same employee produce one id in the
        // query.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("employee"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        // Throws if any requested employee has no effective record. Otherwise it returns one
        // ending version per loaded record, with dates and event taken from that employee's map.
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet,
            personnelChangeList, "batchAddNewEndEmpPosOrgRelDataHis");
        // 批量处理
        batchAddNewDataHis(newDataHisDyCol);

    }

    /**
     * 增加一条新的调配结束历史数据（保存并生效）
     *
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHis(long employeeId, Date lastWorkDate,
        Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // Same selection as addNewEndEmpPosOrgRelDataHis. The difference is that doSaveEffect
        // passes each version to saveAndEffectDataHis instead of addNewDataHis.
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * Batch form of the save-and-effect path keyed by "employee". Any end reason in the maps is
     * ignored, because getNewDataHisByEmp never reads "endvariationreason".
     */
    public void saveAndEffectEndEmpPosOrgRelDataHis(List<Map<String, Object>> personnelChangeList) {
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("employee"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet,
            personnelChangeList, "saveAndEffectEndEmpPosOrgRelDataHis");
        // 批量处理
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }


    /**
     * 根据部门人员增加一条新的调配结束历史数据
     *
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHisByDepEmp(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long eventId) {

        // Same flow as the employee form, but it matches on depemp through the shared base filter.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    public void batchAddNewEndEmpPosOrgRelDataHisByDepEmp(List<Map<String, Object>> personnelChangeList) {

        // Maps must carry the depemp id as a Long under "depemp". Entries that repeat a depemp
        // collapse into one query id, and the later map's dates win in getNewDataHisByDepEmp.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchAddNewEndEmpPosOrgRelDataHisByDepEmp");
        // 批量处理
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据
     *
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long eventId) {

        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        // Only records with isprimary equal to "1" are ended here. If the depemp has only
        // non-primary effective records, doAddNew receives an empty array and throws.
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    public void batchAddNewEndEmpPosOrgRelDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList) {

        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchAddNewEndEmpPosOrgRelDataHisByDepEmpForPri");
        // 批量处理
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * Builds one ending version for each effective record in the array and adds each one
     * separately. An empty or null array throws the "nothing to end" error before any record is
     * touched.
     */
    public void doAddNew(Date lastWorkDate, Date personnelChangeDate, long eventId,
        DynamicObject[] oldEffectHisDys) {
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(
                ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business", new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {

            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            // endDate receives the display form of the change date from
            // PersonnelChangeServiceHelper. sysenddate and bsed both receive the raw change date,
            // so the two end dates can differ.
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            // The new version is marked "2", while every query here selects "1" records, so these
            // versions are not selected as inputs by these methods.
            newDataHisDy.set("businessstatus", "2");
            addNewDataHis(newDataHisDy);
        }
    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHisByDepEmp(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long endVariReasonId, long eventId) {

        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // With five arguments this resolves to the doAddNew overload that also writes
        // endvariationreason. The four-argument form leaves that field unset.
        doAddNew(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);

    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long endVariReasonId, long eventId) {

        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doAddNew(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);

    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void addNewEndEmpPosOrgRelDataHisByDepEmpForParttime(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long endVariReasonId, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        // The part-time variant ends only non-primary records (isprimary "0") whose postype equals
        // 1020L. Records of any other postype stay untouched, and if none match, doAddNew throws.
        QFilter priFilter = new QFilter("isprimary", "=", "0");
        QFilter postypeFilter = new QFilter("postype", "=", 1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doAddNew(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);

    }

    public void batchAddNewEndEmpPosOrgRelDataHisByDepEmpForParttime(
        List<Map<String, Object>> personnelChangeList) {
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        QFilter priFilter = new QFilter("isprimary", "=", "0");
        QFilter postypeFilter = new QFilter("postype", "=", 1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchAddNewEndEmpPosOrgRelDataHisByDepEmpForParttime");
        // 批量处理
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * Identical to the four-argument doAddNew, except that each version also gets
     * endvariationreason set to endVariReasonId. Every record in the array receives the same
     * reason.
     */
    public void doAddNew(Date lastWorkDate, Date personnelChangeDate, long endVariReasonId,
        long eventId, DynamicObject[] oldEffectHisDys) {
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business",
                new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {

            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("endvariationreason", endVariReasonId);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            addNewDataHis(newDataHisDy);
        }
    }

    /**
     * Shared base for the single-depemp methods: depemp equal to the id, effective per the history
     * helper, and businessstatus "1". Each call builds a fresh filter, so conditions a caller adds
     * do not carry over to other calls.
     */
    public QFilter getCommonEffectFilter(long depEmpId) {
        QFilter effectHisFilter = new QFilter("depemp", "=", depEmpId);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        return effectHisFilter;
    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(保存并生效)
     *
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        // Loads the primary records and ends them through the save-and-effect path. The same rule
        // applies: no match means an exception and no change.
        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);

    }

    public void batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList) {

        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri");
        // 批量处理
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * Same field assignments as the four-argument doAddNew. Each version goes to
     * saveAndEffectDataHis one at a time, so a failure partway leaves the earlier records already
     * passed on.
     */
    public void doSaveEffect(Date lastWorkDate, Date personnelChangeDate, long eventId,
        DynamicObject[] oldEffectHisDys) {
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(
                ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business", new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // One call per record; with two effective records for the depemp, this runs twice.
            saveAndEffectDataHis(newDataHisDy);
        }
    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long endVariReasonId, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doSaveEffect(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);

    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForParttime(long depEmpId,
        Date lastWorkDate, Date personnelChangeDate, long endVariReasonId, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        QFilter priFilter = new QFilter("isprimary", "=", "0");
        QFilter postypeFilter = new QFilter("postype", "=", 1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);

        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doSaveEffect(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);
    }

    public void batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmpForParttime(
        List<Map<String, Object>> personnelChangeList) {
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        QFilter priFilter = new QFilter("isprimary", "=", "0");
        QFilter postypeFilter = new QFilter("postype", "=", 1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmpForParttime");
        // 批量处理
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * Save-and-effect counterpart of the five-argument doAddNew, which also writes endVariReasonId
     * into endvariationreason.
     */
    public void doSaveEffect(Date lastWorkDate, Date personnelChangeDate, long endVariReasonId,
        long eventId, DynamicObject[] oldEffectHisDys) {
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business",
                new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("endvariationreason", endVariReasonId);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            saveAndEffectDataHis(newDataHisDy);
        }

    }
    
    /**
     * 根据部门人员增加一条新的调配结束历史数据(保存并生效)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHisByDepEmp(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        DynamicObject[] oldEffectHisDys =
                empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);

    }

    public void batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmp(
        List<Map<String, Object>> personnelChangeList) {

        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("depemp"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);

        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());

        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet,
            personnelChangeList, "batchSaveAndEffectEndEmpPosOrgRelDataHisByDepEmp");
        // 批量处理
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员增加一条新的调配结束历史数据(有终止原因)
     * 
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param endVariReasonId
     * @param eventId
     */
    public void saveAndEffectEndEmpPosOrgRelDataHisByDepEmp(long depEmpId, Date lastWorkDate,
        Date personnelChangeDate, long endVariReasonId, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);

        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        doSaveEffect(lastWorkDate, personnelChangeDate, endVariReasonId, eventId, oldEffectHisDys);
    }

    /**
     * Builds ending versions for a batch keyed by employee; every employee in empSet needs an
     * effective record, or the mismatch check throws.
     */
    private DynamicObjectCollection getNewDataHisByEmp(QFilter effectHisFilter, Set<Long> empSet,
        List<Map<String, Object>> personnelChangeList, String invokeMethod) {
        // The filter already limits records to empSet, so every loaded record's employee id is a
        // key of empParamMap. The lookup further down therefore never returns null.
        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(
                ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business", new Object[0]));
        }
        // Collects the employee ids actually found. One employee with several effective records
        // contributes one id.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys)
            .map(oldEffctHisDy -> oldEffctHisDy.getLong("employee.id")).collect(Collectors.toSet());
        // Any requested employee without an effective record is rejected here, so the batch ends
        // nothing and adds nothing for it.
        Set<Long> diffemp =
            empSet.stream().filter(emp -> !oldEffectHisBoSet.contains(emp)).collect(Collectors.toSet());
        // Example: empSet {1, 2, 3} with records only for 1 and 3 gives diffemp {2}. The code logs
        // the entity name joined directly to invokeMethod, then "employee is:2", and throws before
        // building anything.
        if (diffemp != null && diffemp.size() > 0) { // diffSet日志打印，与原数据不相关的人员
            logger.error(empPosOrgRelHisServiceHelper.getEntityName() + invokeMethod + " oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffemp.toArray(), ",");
            logger.error("employee is:" + diffEmpStr);
            throw new KDBizException(
                ResManager.loadKDString("未找到该企业人任职经历生效中版本！", "EmpPosOrgRelService_9", "hr-hers-business", new Object[0]));
        }
        // Maps each employee id to its lastworkdate, personnelchangedate and event. HashMap.put
        // means that when an employee appears in several maps, the last one in the list wins.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for (Map<String, Object> personChgInfo : personnelChangeList) {

            Map<String, Object> param = new HashMap<>();

            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            // Must be a Long, matching the ids collected earlier. Otherwise the key would not
            // equal the ids returned by getLong and the lookup below would fail.
            Long empId = (Long)personChgInfo.get("employee");
            empParamMap.put(empId, param);
        }
        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        // Every loaded record gets a version, so an employee with two effective records yields two
        // versions, both carrying that employee's single set of parameters.
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long empId = oldEffectHisDy.getLong("employee.id");
            Map<String, Object> paramMap = empParamMap.get(empId);
            // The casts expect a Date and a Long in the maps. A null event passes the cast and is
            // written to "ce" as null.
            Date personnelChangeDate = (Date)paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date)paramMap.get("lastworkdate");
            Long eventId = (Long)paramMap.get("event");
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");

            newDataHisDyCol.add(newDataHisDy);
        }
        return newDataHisDyCol;
    }

    /**
     * Depemp counterpart of getNewDataHisByEmp, with the same empty-result check and missing-id
     * check. It also carries an optional "endvariationreason" from each map into the built
     * versions.
     */
    private DynamicObjectCollection getNewDataHisByDepEmp(QFilter effectHisFilter,
        Set<Long> depEmpSet, List<Map<String, Object>> personnelChangeList, String invokeMethod) {
        DynamicObject[] oldEffectHisDys = empPosOrgRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(
                ResManager.loadKDString("无可以终止的的任职经历！", "EmpPosOrgRelService_8", "hr-hers-business", new Object[0]));
        }
        // The found ids are read from "depemp.id". Each of them lies in depEmpSet, so each has
        // parameters in the map built below.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys)
            .map(oldEffctHisDy -> oldEffctHisDy.getLong("depemp.id")).collect(Collectors.toSet());
        // Any requested depemp without an effective record is rejected here, as the single forms
        // reject it, so the batch ends nothing and adds nothing for it.
        Set<Long> diffDepEmp =
            depEmpSet.stream().filter(depEmp -> !oldEffectHisBoSet.contains(depEmp)).collect(Collectors.toSet());
        if (diffDepEmp != null && diffDepEmp.size() > 0) { // diffSet日志打印，与原数据不相关的人员
            logger.error(empPosOrgRelHisServiceHelper.getEntityName() + invokeMethod + " oldEffectHisDys ERROR!");
            String diffDepEmpStr = StringUtils.join(diffDepEmp.toArray(), ",");
            logger.error("depemp is:" + diffDepEmpStr);
            throw new KDBizException(
                ResManager.loadKDString("未找到该企业人任职经历生效中版本！", "EmpPosOrgRelService_9", "hr-hers-business", new Object[0]));
        }
        // Keyed by depemp id. A repeated depemp keeps only the last map's values, including
        // whether an end reason is present.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for (Map<String, Object> personChgInfo : personnelChangeList) {

            Map<String, Object> param = new HashMap<>();

            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            // The reason is copied only when present, so a batch can mix entries with and without
            // an end reason.
            if (personChgInfo.get("endvariationreason") != null) {
                param.put("endvariationreason", personChgInfo.get("endvariationreason"));
            }
            Long depEmpId = (Long)personChgInfo.get("depemp");
            empParamMap.put(depEmpId, param);
        }
        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long depEmpId = oldEffectHisDy.getLong("depemp.id");
            // The lookup cannot miss, because the query restricts records to depEmpSet and the
            // missing-id check has already passed.
            Map<String, Object> paramMap = empParamMap.get(depEmpId);
            Date personnelChangeDate = (Date)paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date)paramMap.get("lastworkdate");
            Long eventId = (Long)paramMap.get("event");
            newDataHisDy.set("endDate",
                PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // When the map had no reason, endvariationreason is not set here and keeps whatever
            // getNewDataHisDy produced.
            if (paramMap.get("endvariationreason") != null) {
                newDataHisDy.set("endvariationreason", paramMap.get("endvariationreason"));
            }
            newDataHisDyCol.add(newDataHisDy);
        }
        // The collection holds one version per loaded record, in query order. The caller passes it
        // to batchAddNewDataHis or batchSaveAndEffectDataHis.
        return newDataHisDyCol;
    }

}
