/*
 * Ends the active records behind personnel changes and checks the required fields of such records.
 * Each ending method builds a filter from one employee or depemp id, or from a set of them. The
 * filter also applies HRHistoryHelper's effective-history filter and businessstatus "1", and some
 * methods narrow it further by isprimary. Matching rows are loaded through
 * empOrgRelAllHisServiceHelper and copied into new versions with HRHistoryHelper.getNewDataHisDy.
 * Each copy is stamped with the change date, last work date, event and businessstatus "2", then
 * passed to addNewDataHis or saveAndEffectDataHis, or to their batch forms. Batch methods take
 * their per-id values from maps keyed "employee" or "depemp", and callers reach the single shared
 * instance through getInstance.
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
 * @Description 任职经历总表服务类
 */
public class EmpOrgRelAllService extends PersonnelChangeAttachService{

    /**
     * Used only by the two private batch builders, to record which requested ids had no active row
     * before they throw.
     */
    private static Log logger = LogFactory.getLog(EmpOrgRelAllService.class);
    /**
     * Created eagerly when the class loads. With the constructor private, every caller of
     * getInstance gets this same object.
     */
    private static final EmpOrgRelAllService empOrgRelAllService = new EmpOrgRelAllService();

    /**
     * Private so that empOrgRelAllService stays the only instance. The two entity names are passed
     * unchanged to the parent constructor.
     */
    private EmpOrgRelAllService(){
        super("hers_emporgrelallhis", "hers_emporgrelall");
    }

    public static EmpOrgRelAllService getInstance() {
        return empOrgRelAllService;
    }

    /**
     * Adds to the list the parent returned: one message for each missing field. Checks do not stop
     * at the first gap, so all messages come back together. For example, a row with no company and
     * neither position nor job gains the EmpOrgRelAllService_4 and EmpOrgRelAllService_6 messages.
     */
    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);

        // A reference counts as present if either its ".id" path or its raw value is non-zero. The
        // message is added only when both read 0. The employee and depemp checks below follow the
        // same rule.
        if(hisDy.getLong("person.id") == 0 && hisDy.getLong("person") == 0){
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "EmpOrgRelAllService_0", "hr-hers-business", new Object[0]));
        }

        if(hisDy.getLong("employee.id") == 0 && hisDy.getLong("employee") == 0){
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "EmpOrgRelAllService_1", "hr-hers-business", new Object[0]));
        }

        if(hisDy.getLong("depemp.id") == 0 && hisDy.getLong("depemp") == 0){
            errorInfoList.add(ResManager.loadKDString("部门人员不能为空!", "EmpOrgRelAllService_2", "hr-hers-business", new Object[0]));
        }

        // These text checks use each field's string form, so a null or empty string adds the
        // message.
        if(HRStringUtils.isEmpty(hisDy.getString("adminorg"))){
            errorInfoList.add(ResManager.loadKDString("行政组织不能为空!", "EmpOrgRelAllService_3", "hr-hers-business", new Object[0]));
        }

        if(HRStringUtils.isEmpty(hisDy.getString("company"))){
            errorInfoList.add(ResManager.loadKDString("公司不能为空!", "EmpOrgRelAllService_4", "hr-hers-business", new Object[0]));
        }

        if(HRStringUtils.isEmpty(hisDy.getString("postype"))){
            errorInfoList.add(ResManager.loadKDString("任职类型不能为空!", "EmpOrgRelAllService_5", "hr-hers-business", new Object[0]));
        }

        // Position and job are alternatives. One of them alone is enough, and the message appears
        // only when both are empty.
        if(HRStringUtils.isEmpty(hisDy.getString("position")) && HRStringUtils.isEmpty(hisDy.getString("job"))){
            errorInfoList.add(ResManager.loadKDString("岗位或者职位不能全部为空!", "EmpOrgRelAllService_6", "hr-hers-business", new Object[0]));
        }

        if(HRStringUtils.isEmpty(hisDy.getString("isprimary"))){
            errorInfoList.add(ResManager.loadKDString("是否主任职不能为空!", "EmpOrgRelAllService_7", "hr-hers-business", new Object[0]));
        }

        // Returns the parent's list with any new messages appended in the order the fields are
        // checked above.
        return errorInfoList;
    }



    /**
     * @Description 新增终止历史，状态为保存，变动没有生效，后续业务逻辑不能查询到该条数据
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpOrgRelAllDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        // Selects the employee's rows that pass the effective-history filter and have
        // businessstatus "1". getCommonEffectFilter builds the same three conditions for a depemp.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");//只找业务生效数据
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);

        // Finding nothing to end is an error, not a no-op: the caller gets message
        // EmpOrgRelAllService_8. The depemp forms use EmpOrgRelAllService_9 instead.
        if(oldEffectHisDys == null || oldEffectHisDys.length ==0){
            throw new KDBizException(ResManager.loadKDString("任职经历总表无可以终止的数据！", "EmpOrgRelAllService_8", "hr-hers-business", new Object[0]));
        }

        // An employee can match several rows, for example one with isprimary "1" and one with "0".
        // Each gets its own ending version with the same dates and event.
        for(DynamicObject oldEffectHisDy: oldEffectHisDys){
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            // For change date D, last work date L and event 7, the copy gets endDate =
            // getDisplayEndDate(D), sysenddate = D, bsed = D, lastworkdate = L and ce = 7.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            // The new version carries businessstatus "2", so none of the "1" filters in this class
            // match it.
            newDataHisDy.set("businessstatus", "2");

            // Rows are handed to addNewDataHis one at a time. saveAndEffectEndEmpOrgRelAllDataHis
            // repeats this method exactly, except that it calls saveAndEffectDataHis here.
            addNewDataHis(newDataHisDy);
        }
    }

    /***
     * @Description 批量新增终止历史数据，状态为保存、事件为未生效，生效前不会被其他业务查询的条数据
     * @param personnelChangeList in参数map中需要放入的key:employee\personnelchangedate\lastworkdate\event
     */
    public void batchAddNewEndEmpOrgRelAllDataHis(List<Map<String, Object>> personnelChangeList) {

        // Duplicate ids collapse in the set, so each employee is queried once. Values must be
        // Long: the cast throws for any other type, such as Integer.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
           return (Long)personChangeInfo.get("employee");
        }).collect(Collectors.toSet());

        // Same conditions as the single-employee form, with "in" over the whole set.
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        // Every row is built and checked before anything is written. A missing employee therefore
        // stops the whole batch, and batchAddNewDataHis then receives the complete collection.
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter,
                employeeSet, personnelChangeList, "batchAddNewEndEmpOrgRelAllDataHis");
        batchAddNewDataHis(newDataHisDyCol);

    }

    /**
     * 只处理某部门人员的信息，新增终止历史
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpOrgRelAllDataHisByDepEmp(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        // Unlike the employee form, this covers all rows of one depemp whatever their isprimary
        // value.
        QFilter effectHisFilter = getCommonEffectFilter( depEmpId);
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        // doAddNew throws EmpOrgRelAllService_9 when the depemp has no matching row.
        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }


    /**
     * Batch form of addNewEndEmpOrgRelAllDataHisByDepEmp. Each map needs "depemp" as a Long plus
     * "personnelchangedate", "lastworkdate" and "event". Rows are built by getNewDataHisByDepEmp
     * and written through batchAddNewDataHis.
     */
    public void batchAddNewEndEmpOrgRelAllDataHisByDepEmp(List<Map<String, Object>> personnelChangeList) {

        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchAddNewEndEmpOrgRelAllDataHisByDepEmp");
        batchAddNewDataHis(newDataHisDyCol);

    }

    /**
     * 只处理某部门人员的主任职信息，新增终止历史
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void addNewEndEmpOrgRelAllDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        QFilter effectHisFilter = getCommonEffectFilter( depEmpId);

        // 是否主任职为是
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        // With no primary row for this depemp, doAddNew throws, even if rows with isprimary "0"
        // exist.
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }


    /**
     * 主任职新增终止历史的批量操作
     * @param personnelChangeList
     */
    public void batchAddNewEndEmpOrgRelAllDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList){
        // Duplicate depemp ids collapse here. For duplicates, the dates used are those of the last
        // map in the list (see getNewDataHisByDepEmp).
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // 主任职为是
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        // Must stay the same as the single primary form, so that batch and single calls end the
        // same rows.
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchAddNewEndEmpOrgRelAllDataHisByDepEmpForPri");
        batchAddNewDataHis(newDataHisDyCol);

    }


    /**
     * Counterpart of the primary form for isprimary "0". It ends only the non-primary rows of one
     * depemp and goes through doAddNew, so it uses addNewDataHis.
     */
    public void addNewEndEmpOrgRelAllDataHisByDepEmpForParttime(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        // 是否主任职为否
        QFilter priFilter = new QFilter("isprimary", "=", "0");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);

        doAddNew(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }


    /**
     * Batch form of the isprimary "0" method above, written through batchAddNewDataHis.
     */
    public void batchAddNewEndEmpOrgRelAllDataHisByDepEmpForParttime(List<Map<String, Object>> personnelChangeList){
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // 主任职为否
        QFilter priFilter = new QFilter("isprimary", "=", "0");
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchAddNewEndEmpOrgRelAllDataHisByDepEmpForParttime");
        batchAddNewDataHis(newDataHisDyCol);

    }

    /**
     * Shared base filter for one depemp: matching id, effective-history filter and businessstatus
     * "1". Each call returns a new QFilter, so a caller can add an isprimary condition with and()
     * without affecting other callers.
     */
    public QFilter getCommonEffectFilter(long depEmpId) {
        QFilter effectHisFilter = new QFilter("depemp", "=", depEmpId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        return effectHisFilter;
    }

    /**
     * Shared ending step for the single depemp forms. It throws EmpOrgRelAllService_9 for a null
     * or empty array; otherwise it copies and stamps each row and passes it to addNewDataHis. The
     * same six fields are also set in doSaveEffect, in the two single-employee methods and in
     * getNewDataHisByEmp, so a change to them must be repeated there.
     */
    public void doAddNew(Date lastWorkDate, Date personnelChangeDate, long eventId, DynamicObject[] oldEffectHisDys) {
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的的任职经历！", "EmpOrgRelAllService_9", "hr-hers-business", new Object[0]));

        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            // The stamping is the same as in addNewEndEmpOrgRelAllDataHis: endDate from
            // getDisplayEndDate, sysenddate and bsed set to the change date itself.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");

            addNewDataHis(newDataHisDy);
        }
    }

    /**
     * Ends the same rows as addNewEndEmpOrgRelAllDataHisByDepEmpForPri, but goes through
     * doSaveEffect, which calls saveAndEffectDataHis.
     */
    public void saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        // 是否主任职为是
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * Batch form of the method above. It needs the same map keys and writes through
     * batchSaveAndEffectDataHis.
     */
    public void batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri(List<Map<String, Object>> personnelChangeList) {
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // 主任职为是
        QFilter priFilter = new QFilter("isprimary", "=", "1");
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri");
        batchSaveAndEffectDataHis(newDataHisDyCol);

    }

    /**
     * Isprimary "0" version of saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri.
     */
    public void saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForParttime(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        // 是否主任职为否
        QFilter priFilter = new QFilter("isprimary", "=", "0");
        effectHisFilter.and(priFilter);

        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * Batch form of the isprimary "0" save-and-effect method. It fails as a whole if any depemp in
     * the list has no active non-primary row.
     */
    public void batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmpForParttime(List<Map<String, Object>> personnelChangeList){
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // 主任职为否
        QFilter priFilter = new QFilter("isprimary", "=", "0");
        effectHisFilter.and(priFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmpForParttime");
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * Same null and empty check, message and stamped fields as doAddNew. The only difference is
     * the final call, saveAndEffectDataHis for each row.
     */
    public void doSaveEffect(Date lastWorkDate, Date personnelChangeDate, long eventId, DynamicObject[] oldEffectHisDys) {
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的的任职经历！", "EmpOrgRelAllService_9", "hr-hers-business", new Object[0]));

        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");

            saveAndEffectDataHis(newDataHisDy);
        }

    }


    /**
     * @Description 直接保存并生效某部门人员的终止版本数据
     * @param depEmpId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void saveAndEffectEndEmpOrgRelAllDataHisByDepEmp(long depEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        // Covers every matching row of the depemp whatever its isprimary value, like
        // addNewEndEmpOrgRelAllDataHisByDepEmp.
        QFilter effectHisFilter = getCommonEffectFilter(depEmpId);
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);
        doSaveEffect(lastWorkDate, personnelChangeDate, eventId, oldEffectHisDys);
    }

    /**
     * @Description 批量直接保存并生效部门人员的终止版本数据
     * @param personnelChangeList in参数map中需要放入的key:depemp\personnelchangedate\lastworkdate\event
     */
    public void batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmp(List<Map<String, Object>> personnelChangeList) {

        // Each "depemp" value must be a Long for this cast to succeed.
        Set<Long> depEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long)personChangeInfo.get("depemp");
        }).collect(Collectors.toSet());


        QFilter effectHisFilter = new QFilter("depemp", "in", depEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");//只找业务生效数据
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByDepEmp(effectHisFilter,
                depEmpSet, personnelChangeList, "batchSaveAndEffectEndEmpOrgRelAllDataHisByDepEmp");
        // The whole collection goes to batchSaveAndEffectDataHis in one call, after
        // getNewDataHisByDepEmp has checked every id.
        batchSaveAndEffectDataHis(newDataHisDyCol);

    }

    /**
     * @Description 直接保存并生效企业人员的终止版本数据
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     * @param eventId
     */
    public void saveAndEffectEndEmpOrgRelAllDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId){
        // Same filter as addNewEndEmpOrgRelAllDataHis.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");//只找业务生效数据
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);

        // Uses message EmpOrgRelAllService_8, the same as the other employee-keyed methods.
        if(oldEffectHisDys == null || oldEffectHisDys.length ==0){
            throw new KDBizException(ResManager.loadKDString("任职经历总表无可以终止的数据！", "EmpOrgRelAllService_8", "hr-hers-business", new Object[0]));
        }

        for(DynamicObject oldEffectHisDy: oldEffectHisDys){
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");

            // Each row is saved and made effective in its own call, in the order the query
            // returned them.
            saveAndEffectDataHis(newDataHisDy);
        }
    }

    /***
     * @Description 批量直接保存并生效企业人员的终止版本数据
     * @param personnelChangeList in参数map中需要放入的key:employee\personnelchangedate\lastworkdate\event
     */
    public void batchSaveAndEffectEndEmpOrgRelAllDataHis(List<Map<String, Object>> personnelChangeList) {

        // Duplicate employees collapse here. A non-Long value fails at this cast.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
           return (Long)personChangeInfo.get("employee");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");//只找业务生效数据
        effectHisFilter.and(bizFilter);

        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet,
                personnelChangeList, "batchSaveAndEffectEndEmpOrgRelAllDataHis");

        // Runs only after getNewDataHisByEmp has confirmed every requested employee has an active
        // row.
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

	/**
	 * Builds one ending version per active version of the given employees, taking the dates and
	 * event from the matching entry of personnelChangeList. Throws if nothing is found, or if a
	 * requested employee has no active version. invokeMethod only labels the error
	 * log.
	 */
	private DynamicObjectCollection getNewDataHisByEmp(QFilter effectHisFilter, Set<Long> empSet,
                                                         List<Map<String, Object>> personnelChangeList, String invokeMethod) {

        // Loads the active rows of every requested employee in one query.
        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);

        if(oldEffectHisDys == null || oldEffectHisDys.length ==0){
            throw new KDBizException(ResManager.loadKDString("任职经历总表无可以终止的数据！", "EmpOrgRelAllService_8", "hr-hers-business", new Object[0]));
        }

        // Collects the employee ids that were actually found. Several rows for one employee add
        // that id only once.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> {
            return oldEffctHisDy.getLong("employee.id");
        }).collect(Collectors.toSet());

        // Example: a request for {101, 102} where rows exist only for 101 gives diffemp = {102}.
        Set<Long> diffemp = empSet.stream().filter(emp -> {
           return !oldEffectHisBoSet.contains(emp);
        }).collect(Collectors.toSet());

        // Every requested employee must have an effective row, so a batch with a missing active
        // version is rejected before anything is written. The query only loads requested ids, so
        // the map lookup in the build loop always finds parameters for each row.
        if(diffemp != null && diffemp.size()>0){
            // Writes the helper's entity name followed by the calling method's name, then the
            // missing ids joined by commas, such as "employee is:102".
            logger.error(empOrgRelAllHisServiceHelper.getEntityName() + invokeMethod +" oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffemp.toArray(),",");
            logger.error("employee is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该企业人任职经历总表生效中版本！", "EmpOrgRelAllService_10", "hr-hers-business", new Object[0]));
        }

        // If the list holds two entries for the same employee, the later put replaces the earlier
        // one. All of that employee's rows then take the last entry's dates and event. The value
        // 16 is only the starting capacity.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo: personnelChangeList){
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            // The key must be a Long equal to the row's "employee.id" value, or the lookup below
            // will not find it.
            Long empId = (Long)personChgInfo.get("employee");
            empParamMap.put(empId, param);
        }

        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        for(DynamicObject oldEffectHisDy : oldEffectHisDys){
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long empId = oldEffectHisDy.getLong("employee.id");
            Map<String, Object> paramMap = empParamMap.get(empId);
            // personnelchangedate and lastworkdate must be Date and event a Long, or these casts
            // throw. A key missing from the map gives null.
            Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date) paramMap.get("lastworkdate");
            Long eventId = (Long) paramMap.get("event");

            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");

            // Nothing is written here; the caller passes the whole collection to one batch write.
            newDataHisDyCol.add(newDataHisDy);
        }
        return newDataHisDyCol;
    }

    /**
     * Depemp counterpart of getNewDataHisByEmp. It has the same checks, messages and per-id map,
     * keyed by "depemp" and "depemp.id". The difference is that it writes the dates by calling
     * setEndDate with the last work date and change date, not field by field as doAddNew and
     * doSaveEffect do.
     */
    private DynamicObjectCollection getNewDataHisByDepEmp(QFilter effectHisFilter, Set<Long> depEmpSet,
                                                          List<Map<String, Object>> personnelChangeList, String invokeMethod) {

        DynamicObject[] oldEffectHisDys = empOrgRelAllHisServiceHelper.loadDynamicObjectArray(effectHisFilter);

        if(oldEffectHisDys == null || oldEffectHisDys.length ==0){
            throw new KDBizException(ResManager.loadKDString("任职经历总表无可以终止的数据！", "EmpOrgRelAllService_8", "hr-hers-business", new Object[0]));
        }

        // Collects the depemp ids found. Several rows for one depemp, such as its primary and
        // part-time rows when no isprimary filter applies, add the id once.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> {
            return oldEffctHisDy.getLong("depemp.id");
        }).collect(Collectors.toSet());

        // Example: a request for {201, 202} where only 201 has a matching row gives diffDepEmp =
        // {202}, and the batch throws EmpOrgRelAllService_10.
        Set<Long> diffDepEmp = depEmpSet.stream().filter(depemp -> {
            return !oldEffectHisBoSet.contains(depemp);
        }).collect(Collectors.toSet());

        // Every requested depemp must have an effective row, as the single forms require, so a
        // batch with an already ended post is rejected before anything is written.
        if(diffDepEmp != null && diffDepEmp.size()>0){
            // Logs the entity name with the calling method's name, then the missing depemp ids
            // joined by commas.
            logger.error(empOrgRelAllHisServiceHelper.getEntityName() + invokeMethod +" oldEffectHisDys ERROR!");
            String diffDepEmpStr = StringUtils.join(diffDepEmp.toArray(),",");
            logger.error("depemp is:" + diffDepEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该企业人任职经历总表生效中版本！", "EmpOrgRelAllService_10", "hr-hers-business", new Object[0]));
        }

        // Keyed by depemp id despite its name. A duplicate depemp in the list keeps the last
        // entry's values.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo: personnelChangeList){
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long depEmpId = (Long)personChgInfo.get("depemp");
            empParamMap.put(depEmpId, param);
        }

        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        for(DynamicObject oldEffectHisDy : oldEffectHisDys){
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long depEmpId = oldEffectHisDy.getLong("depemp.id");
            // The query matches only depemp ids from the set, and the check above covers any that
            // are missing, so an entry exists for every row.
            Map<String, Object> paramMap = empParamMap.get(depEmpId);
            Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date) paramMap.get("lastworkdate");
            Long eventId = (Long) paramMap.get("event");

            // The change date and last work date are applied only through setEndDate on this path.
            // The event and business status are still set directly below.
            setEndDate(newDataHisDy, lastWorkDate, personnelChangeDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("businessstatus", "2");

            // Rows are only collected here; the caller chooses between batchAddNewDataHis and
            // batchSaveAndEffectDataHis.
            newDataHisDyCol.add(newDataHisDy);
        }
        return newDataHisDyCol;
    }
}
