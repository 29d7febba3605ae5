/*
 * Writes terminating versions of department-employee history records for personnel changes, either
 * as new versions through the parent's addNewDataHis/batchAddNewDataHis or as directly effective
 * ones through saveAndEffectDataHis/batchSaveAndEffectDataHis. Each public entry point builds a
 * QFilter for records that pass HRHistoryHelper's effective-history filter and have businessstatus
 * "1". Records are selected by employee or by the record's bo id, optionally narrowed by isprimary
 * and postype. Single-id forms hand the loaded array to doAddNewEnd or doSaveEffect; batch forms
 * first check that every requested id has a matching record, then build all new versions and write
 * them in one call. Every new version copies the old one and gets the same end-date, event and
 * businessstatus "2" fields.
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

/**
 * Holds no per-call state of its own, so the one shared instance can serve every caller; all data
 * moves through method parameters and the parent's depEmpHisServiceHelper.
 */
public class DepEmpService extends PersonnelChangeAttachService{
    private static Log logger = LogFactory.getLog(DepEmpService.class);
    /**
     * Eagerly created singleton; with the private constructor this is the only instance, and
     * getInstance returns it.
     */
    private final static DepEmpService dmpEmpService = new DepEmpService();
    private DepEmpService() {
        // Hands the parent the entity names "hers_depemphis" and "hers_depemp"; being private,
        // this constructor runs once, for the static field above.
        super("hers_depemphis", "hers_depemp");
    }

    public static DepEmpService getInstance() {
        return dmpEmpService;
    }


    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        // A reference counts as missing only when both the "cmpemp.id" path and the plain "cmpemp"
        // value read 0, so a record carrying the id in either form passes; the same rule applies
        // to person, employee, adminorg and postype below.
        if (hisDy.getLong("cmpemp.id")==0L && hisDy.getLong("cmpemp")==0L){
            errorInfoList.add(ResManager.loadKDString("公司人员不能为空!", "DepEmpService_0", "hr-hers-business"));
        }
        if (hisDy.getLong("person.id")==0L && hisDy.getLong("person")==0L){
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "DepEmpService_1", "hr-hers-business"));
        }
        if (hisDy.getLong("employee.id")==0L && hisDy.getLong("employee")==0L){
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "DepEmpService_2", "hr-hers-business"));
        }
        if (hisDy.getLong("adminorg.id")==0L && hisDy.getLong("adminorg")==0L){
            errorInfoList.add(ResManager.loadKDString("行政组织不能为空!", "DepEmpService_3", "hr-hers-business"));
        }
        if (hisDy.getLong("postype.id")==0L && hisDy.getLong("postype")==0L){
            errorInfoList.add(ResManager.loadKDString("任职类型不能为空!","DepEmpService_4","hr-hers-business"));
        }
        // isprimary is checked as a string, so null or empty fails while any non-empty value
        // passes, including "0", which the part-time filters below select on.
        if(HRStringUtils.isEmpty(hisDy.getString("isprimary"))){
            errorInfoList.add(ResManager.loadKDString("是否主任职不能为空!","DepEmpService_5","hr-hers-business"));
        }
        return errorInfoList;
    }

    /**
     * 根据企业人员添加终止版本
     */
    public void addNewEndDepEmpDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // One employee may have several effective records, and doAddNewEnd terminates each one the
        // query returns.
        QFilter effectHisFilter = new QFilter("employee","=",employeeId);
        // The result of each and call is discarded, so this code relies on and extending
        // effectHisFilter itself; every filter in this class is built the same way.
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        // doAddNewEnd throws when the array is null or empty, so this method needs no emptiness
        // check of its own.
        doAddNewEnd(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据企业人员批量添加终止版本
     * @param personnelChangeList 员工id及其业务操作信息
     */
    public void batchAddNewEndDepEmpDataHis(List<Map<String, Object>> personnelChangeList) {
        // Collapsing to a set queries a duplicated employee id once; getNewDataHisDyArr then keeps
        // the later list entry's dates and event for that employee.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("employee")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee","in",employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        // Rejects the batch when no requested employee has an effective record, before the
        // per-employee check below.
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0)
        {
            throw new KDBizException(ResManager.loadKDString("无可以终止的部门人员！", "DepEmpService_6", "hr-hers-business"));
        }
        // An employee with several effective records adds one id here, so the comparison is by
        // employee, not by record count.
        Set<Long> depEmpSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("employee.id")).collect(Collectors.toSet());
        // Example: for requested employees {1,2,3} with records loaded only for 1 and 2, depEmpSet
        // is {1,2} and diffEmp is {3}; "employeeid is:3" is logged and the exception aborts before
        // any version is built or written.
        Set<Long> diffEmp = employeeSet.stream().filter(employee->!depEmpSet.contains(employee)).collect(Collectors.toSet());
        if(diffEmp != null &&diffEmp.size() > 0){
            logger.error(depEmpHisServiceHelper.getEntityName() + " batchAddNewEndDepEmpDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(),",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该部门人员生效中版本！", "DepEmpService_7", "hr-hers-business"));
        }
        // Every loaded record belongs to an employee in employeeSet, so the parameter lookup
        // inside getNewDataHisDyArr finds an entry for each one.
        DynamicObjectCollection  newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        // Writes the whole collection through one batch call instead of one call per record.
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 根据企业人员直接生效终止版本
     */
    public void saveAndEffectEndDepEmpDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Same query as addNewEndDepEmpDataHis; only the write step differs, going through
        // doSaveEffect.
        QFilter effectHisFilter = new QFilter("employee","=",employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据企业人员批量直接生效终止版本
     * @param personnelChangeList 员工id及其业务操作信息
     */
    public void batchSaveAndEffectEndDepEmpDataHis(List<Map<String, Object>> personnelChangeList) {
        // Mirrors batchAddNewEndDepEmpDataHis check for check and differs only in the final
        // batchSaveAndEffectDataHis call, so a change to the validation has to be made in both.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("employee")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee","in",employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);

        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0)
        {
            throw new KDBizException(ResManager.loadKDString("无可以终止的部门人员！", "DepEmpService_6", "hr-hers-business"));
        }
        Set<Long> depEmpSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("employee.id")).collect(Collectors.toSet());
        Set<Long> diffEmp = employeeSet.stream().filter(employee->!depEmpSet.contains(employee)).collect(Collectors.toSet());
        if(diffEmp != null &&diffEmp.size() > 0){
            logger.error(depEmpHisServiceHelper.getEntityName() + " batchSaveAndEffectEndDepEmpDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(),",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该部门人员生效中版本！", "DepEmpService_7", "hr-hers-business"));
        }
        DynamicObjectCollection  newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }


    /**
     * 根据部门人员添加终止版本
     */
    public void addNewEndDepEmpDataHisByDepEmp(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Selects by bo, the id of the depemp record, rather than by employee, so only that
        // record's effective versions are terminated.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doAddNewEnd(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量添加终止版本
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchAddNewEndDepEmpDataHisByDepEmp(List<Map<String, Object>> personnelChangeList) {
        // Ids come from each map's "depemp" key here, not "employee"; getNewDataHisByDepEmp keys
        // its parameters the same way.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        // The method name is passed only so the error log names the entry point that found missing
        // records.
        DynamicObjectCollection  newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchAddNewEndDepEmpDataHisByDepEmp");
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员添加终止版本（主任职）
     */
    public void addNewEndDepEmpDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        // Narrows the common filter to isprimary "1"; if the depemp's effective record holds
        // another value, the array is empty and doAddNewEnd throws.
        QFilter priFilter = new QFilter("isprimary","=","1");
        effectHisFilter.and(priFilter);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doAddNewEnd(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量添加终止版本（主任职）
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchAddNewEndDepEmpDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList) {
        // A requested depemp whose effective record fails the isprimary "1" condition is reported
        // as missing by getNewDataHisByDepEmp and rejects the whole batch.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        QFilter priFilter = new QFilter("isprimary","=","1");
        effectHisFilter.and(priFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchAddNewEndDepEmpDataHisByDepEmpForPri");
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员添加终止版本（非主任职且任职类型为兼职）
     */
    public void addNewEndDepEmpDataHisByDepEmpForParttime(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        // Requires both isprimary "0" and postype id 1020; a record matching only one of the two
        // is not loaded, and an empty result makes doAddNewEnd throw.
        QFilter priFilter = new QFilter("isprimary","=","0");
        QFilter postypeFilter = new QFilter("postype","=",1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doAddNewEnd(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量添加终止版本（非主任职且任职类型为兼职）
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchAddNewEndDepEmpDataHisByDepEmpForParttime(List<Map<String, Object>> personnelChangeList) {
        // Same missing-record rule as the other batch forms, applied after the isprimary "0" and
        // postype 1020 narrowing.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        QFilter priFilter = new QFilter("isprimary","=","0");
        QFilter postypeFilter = new QFilter("postype","=",1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchAddNewEndDepEmpDataHisByDepEmpForParttime");
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 公共的过滤条件
     */
    public QFilter getCommonEffectFilter(long depEmpId){
        // Shared base of the single-record depemp lookups: effective history for one bo with
        // businessstatus "1"; callers add their own and conditions to the returned filter.
        QFilter effectHisFilter = new QFilter("bo","=",depEmpId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        return effectHisFilter;
    }

    /**
     * 添加新的终止版本
     */
    public void doAddNewEnd(Date lastWorkDate, Date personnelChangeDate, long eventId, DynamicObject[] oldEffectHisDys){
        // Null or empty input is rejected with the same message as the batch forms, so a lookup
        // that found nothing surfaces as a business error instead of a silent no-op.
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0)
        {
            throw new KDBizException(ResManager.loadKDString("无可以终止的部门人员！", "DepEmpService_6", "hr-hers-business"));
        }
        for(DynamicObject oldEffectHisDy : oldEffectHisDys){
            // getNewDataHisDy derives the new version from the old effective record; the
            // assignments below overwrite only the termination fields.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            // endDate gets the display value from getDisplayEndDate(personnelChangeDate), while
            // sysenddate and bsed keep personnelChangeDate itself, so the shown end date and the
            // stored dates come from the same input through different paths.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate",personnelChangeDate);
            newDataHisDy.set("lastworkdate",lastWorkDate);
            newDataHisDy.set("ce",eventId);
            newDataHisDy.set("bsed",personnelChangeDate);
            // Every lookup in this class selects businessstatus "1", and every version built here
            // is given "2".
            newDataHisDy.set("businessstatus","2");

            // Each record is written by its own addNewDataHis call inside the loop, unlike the
            // batch forms, which collect first and write once.
            addNewDataHis(newDataHisDy);
        }
    }

    /**
     * 直接生效终止版本
     */
    public void doSaveEffect(Date lastWorkDate, Date personnelChangeDate, long eventId, DynamicObject[] oldEffectHisDys){
        // Performs the same field assignments as doAddNewEnd and differs only in the write call,
        // so the two must be kept in step.
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0)
        {
            throw new KDBizException(ResManager.loadKDString("无可以终止的部门人员！", "DepEmpService_6", "hr-hers-business"));
        }
        for(DynamicObject oldEffectHisDy : oldEffectHisDys){
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate",personnelChangeDate);
            newDataHisDy.set("lastworkdate",lastWorkDate);
            newDataHisDy.set("ce",eventId);
            newDataHisDy.set("bsed",personnelChangeDate);
            newDataHisDy.set("businessstatus","2");

            // One saveAndEffectDataHis call per terminated record.
            saveAndEffectDataHis(newDataHisDy);
        }
    }

    /**
     * 根据部门人员直接生效终止版本
     */
    public void saveAndEffectEndDepEmpDataHisByDepEmp(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Single-depemp counterpart of saveAndEffectEndDepEmpDataHis, with no isprimary or postype
        // narrowing.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量直接生效终止版本
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchSaveAndEffectEndDepEmpDataHisByDepEmp(List<Map<String, Object>> personnelChangeList) {
        // Same filter as batchAddNewEndDepEmpDataHisByDepEmp; the two differ only in the batch
        // write at the end.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchSaveAndEffectEndDepEmpDataHisByDepEmp");
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员直接生效终止版本（主任职）
     */
    public void saveAndEffectEndDepEmpDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Same isprimary "1" narrowing as addNewEndDepEmpDataHisByDepEmpForPri, written through
        // doSaveEffect.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        QFilter priFilter = new QFilter("isprimary","=","1");
        effectHisFilter.and(priFilter);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量直接生效终止版本（主任职）
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchSaveAndEffectEndDepEmpDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList) {
        // A requested depemp without a primary effective record rejects the whole batch inside
        // getNewDataHisByDepEmp.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        QFilter priFilter = new QFilter("isprimary","=","1");
        effectHisFilter.and(priFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchSaveAndEffectEndDepEmpDataHisByDepEmpForPri");
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * 根据部门人员直接生效终止版本（非主任职且任职类型为兼职）
     */
    public void saveAndEffectEndDepEmpDataHisByDepEmpForParttime(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Same isprimary "0" and postype 1020 conditions as
        // addNewEndDepEmpDataHisByDepEmpForParttime, written through doSaveEffect.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        QFilter priFilter = new QFilter("isprimary","=","0");
        QFilter postypeFilter = new QFilter("postype","=",1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * 根据部门人员批量直接生效终止版本（非主任职且任职类型为兼职）
     * @param personnelChangeList 部门人员id及其业务操作信息
     */
    public void batchSaveAndEffectEndDepEmpDataHisByDepEmpForParttime(List<Map<String, Object>> personnelChangeList) {
        // The filter keeps isprimary "0" and postype 1020 together, so a depemp matching only one
        // of them counts as missing and rejects the batch.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> (Long)personChangeInfo.get("depemp")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo","in",depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus","=","1");
        effectHisFilter.and(bizFilter);
        QFilter priFilter = new QFilter("isprimary","=","0");
        QFilter postypeFilter = new QFilter("postype","=",1020L);
        effectHisFilter.and(priFilter).and(postypeFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter, depEmpSet, personnelChangeList,"batchSaveAndEffectEndDepEmpDataHisByDepEmpForParttime");
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * 根据员工id生成新的历史数据
     * @param oldEffectHisDys 历史数据中，员工生效的数据
     * @param personnelChangeList 员工id及其业务操作信息
     */
    private DynamicObjectCollection getNewDataHisDyArr(DynamicObject[] oldEffectHisDys, List<Map<String, Object>> personnelChangeList){
        // Maps each employee id to its own dates and event so one batch can carry a different
        // change date per employee; the initial capacity only sizes the map.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo : personnelChangeList){
            // Copies only the three values used below; any other keys in the caller's maps are
            // ignored.
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long employeeId = (Long)personChgInfo.get("employee");
            empParamMap.put(employeeId, param);
        }

        DynamicObjectCollection  newDataHisDyCol = new DynamicObjectCollection();
        for(DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            // Reads "employee.id", the same path the batch callers use for their missing-employee
            // check.
            long employee = oldEffectHisDy.getLong("employee.id");
            // Not null here because both callers query only employees taken from
            // personnelChangeList, each of which is a key of empParamMap.
            Map<String, Object> paramMap = empParamMap.get(employee);
            Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date) paramMap.get("lastworkdate");
            // The casts need a Date and a Long in the caller's map; any other type fails with
            // ClassCastException at this point.
            Long eventId = (Long) paramMap.get("event");

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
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
     * 根据部门人员id生成新的历史数据
     * @param effectHisFilter 历史过滤条件
     * @param depEmpSet 部门人员id组合
     * @param personnelChangeList 员工id及其业务操作信息
     * @param invokeMethod 调用的方法来源
     */
    private DynamicObjectCollection getNewDataHisByDepEmp(QFilter effectHisFilter, Set<Long> depEmpSet, List<Map<String, Object>> personnelChangeList, String invokeMethod) {
        // Loads with the caller's filter, so any isprimary or postype narrowing the caller added
        // decides which ids count as missing below.
        DynamicObject[] oldEffectHisDys = depEmpHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0)
        {
            throw new KDBizException(ResManager.loadKDString("无可以终止的部门人员！", "DepEmpService_6", "hr-hers-business"));
        }
        // Fails when a requested depemp has no effective record, as the single forms do, so the
        // whole batch is rejected before anything is written.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("bo")).collect(Collectors.toSet());
        Set<Long> diffDepEmp = depEmpSet.stream().filter(depemp->!oldEffectHisBoSet.contains(depemp)).collect(Collectors.toSet());
        if(diffDepEmp != null &&diffDepEmp.size() > 0){
            logger.error(depEmpHisServiceHelper.getEntityName() + invokeMethod + " oldEffectHisDys ERROR!");
            String diffDepEmpStr = StringUtils.join(diffDepEmp.toArray(),",");
            logger.error("depemp is:" + diffDepEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该部门人员生效中版本！", "DepEmpService_7", "hr-hers-business"));
        }

        // Keyed by depemp id instead of employee id; a duplicated depemp in the list keeps the
        // later entry's values.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo : personnelChangeList){
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long demEmpId = (Long)personChgInfo.get("depemp");
            empParamMap.put(demEmpId, param);
        }

        DynamicObjectCollection  newDataHisDyCol = new DynamicObjectCollection();
        for(DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            // The old record's bo is the depemp id; the filter restricted bo to depEmpSet, so the
            // lookup on the next line finds an entry.
            long demEmpId = oldEffectHisDy.getLong("bo");
            Map<String, Object> paramMap = empParamMap.get(demEmpId);
            Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date) paramMap.get("lastworkdate");
            Long eventId = (Long) paramMap.get("event");

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            newDataHisDyCol.add(newDataHisDy);
        }
        // Nothing is written here; the caller chooses whether the collection is added as new
        // versions or saved and made effective.
        return newDataHisDyCol;
    }

}
