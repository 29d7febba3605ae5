/*
 * Creates termination versions of company-employee history records. Each public entry point loads
 * the currently effective versions, selected by employee id or by the "bo" id, and adds the
 * `HRHistoryHelper` effect filter. It copies every loaded version into a new one carrying the end
 * dates, last work date, change event and business status "2". It then passes the copies to the
 * inherited persistence calls: `addNewDataHis` and `batchAddNewDataHis` for the add variants, and
 * `saveAndEffectDataHis` and `batchSaveAndEffectDataHis` for the save-and-effect variants. Batch
 * methods first check that every requested id has an effective version, and fail before any copy
 * is persisted.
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
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>公司人员版本的相关服务</p>
 */
public class CmpEmpService extends PersonnelChangeAttachService {

    private static Log logger = LogFactory.getLog(CmpEmpService.class);

    /**
     * Single shared instance reached through getInstance, since the constructor is private.
     */
    private static final CmpEmpService cmpEmpService = new CmpEmpService();

    private CmpEmpService() {
        // Hands the history entity name and the base entity name to the superclass, which supplies
        // cmpEmpHisServiceHelper used by every query here.
        super("hers_cmpemphis", "hers_cmpemp");
    }

    public static CmpEmpService getInstance() {
        return cmpEmpService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // Keeps the superclass's errors and appends to that list. A reference counts as missing
        // only when both the "x.id" read and the plain "x" read return 0, so a record holding
        // either form passes.
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        if (hisDy.getLong("company.id") == 0
            && hisDy.getLong("company") == 0) {
            errorInfoList.add(ResManager.loadKDString("公司不能为空!", "CmpEmpService_0", "hr-hers-business"));
        }
        if (hisDy.getLong("person.id") == 0
            && hisDy.getLong("person") == 0) {
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "CmpEmpService_1", "hr-hers-business"));
        }
        if (hisDy.getLong("employee.id") == 0
            && hisDy.getLong("employee") == 0) {
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "CmpEmpService_2", "hr-hers-business"));
        }
        return errorInfoList;
    }

    /**
     * Terminates one employee's versions, passing each copy to addNewDataHis one at a time.
     */
    public void addNewEndCmpEmpDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        // Unlike the save-and-effect and by-bo variants, this query also requires business status
        // "1", so versions already marked "2" are not picked up again.
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // An employee with no matching effective version is a business error rather than a silent
        // no-op.
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            // If the query returns several effective versions for the employee, each one gets its
            // own termination copy.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            // Only endDate goes through getDisplayEndDate. sysenddate and bsed receive the raw
            // change date.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            // The copy is marked "2", while the query above selected versions marked "1".
            newDataHisDy.set("businessstatus", "2");
            addNewDataHis(newDataHisDy);
        }
    }

    /**
     * Batch form of addNewEndCmpEmpDataHis. Each map must hold Long values under "employee" and
     * "event", and Date values under "lastworkdate" and "personnelchangedate".
     */
    public void batchAddNewEndCmpEmpDataHis(List<Map<String, Object>> personnelChangeList) {
        // 批量查询数据版本
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
            // Duplicate employee ids collapse in the set. A map without "employee" puts null into
            // the set.
            return (Long) personChangeInfo.get("employee");
        }).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        Set<Long> cmpEmpSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> {
            return oldEffctHisDy.getLong("employee.id");
        }).collect(Collectors.toSet());
        // Example: the request holds employees {10, 11} and versions load only for 10, so diffEmp
        // is {11}. The missing ids are logged and the whole batch fails before anything is added.
        Set<Long> diffEmp = employeeSet.stream().filter(employee -> !cmpEmpSet.contains(employee)).collect(Collectors.toSet());
        if(diffEmp != null && diffEmp.size() > 0){
            logger.error(cmpEmpHisServiceHelper.getEntityName() + " batchAddNewEndCmpEmpDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(), ",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该公司人员生效中版本！", "CmpEmpService_4", "hr-hers-business"));
        }
        // 生成终止版本
        DynamicObjectCollection newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * Same copy as addNewEndCmpEmpDataHis, but without the business-status filter. Each copy goes
     * to saveAndEffectDataHis instead of addNewDataHis.
     */
    public void saveAndEffectEndCmpEmpDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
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
     * Batch form of saveAndEffectEndCmpEmpDataHis. The query has no business-status filter, but
     * the all-ids-found check and the parameter lookup are the same as in
     * batchAddNewEndCmpEmpDataHis.
     */
    public void batchSaveAndEffectEndCmpEmpDataHis(List<Map<String, Object>> personnelChangeList) {
        // 批量查询数据版本
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long) personChangeInfo.get("employee");
        }).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        Set<Long> cmpEmpSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> {
            return oldEffctHisDy.getLong("employee.id");
        }).collect(Collectors.toSet());
        Set<Long> diffEmp = employeeSet.stream().filter(employee -> !cmpEmpSet.contains(employee)).collect(Collectors.toSet());
        if(diffEmp != null && diffEmp.size() > 0){
            logger.error(cmpEmpHisServiceHelper.getEntityName() + " batchSaveAndEffectEndCmpEmpDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(), ",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该公司人员生效中版本！", "CmpEmpService_4", "hr-hers-business"));
        }
        // 生成终止版本
        DynamicObjectCollection newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        // The whole collection is persisted in one call, after the missing-id check has passed.
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * Selects versions by their "bo" id instead of by employee, with no business-status filter,
     * and adds each copy one at a time.
     */
    public void addNewEndCmpEmpDataHisByCmpEmp(long cmpEmpId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        QFilter effectHisFilter = new QFilter("bo", "=", cmpEmpId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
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
     * Batch form keyed by the "cmpemp" value of each map, which is matched against the "bo" field
     * of the loaded versions.
     */
    public void batchAddNewEndCmpEmpDataHisByCmpEmp(List<Map<String, Object>> personnelChangeList) {
        // 批量查询数据版本
        Set<Long> cmpEmpSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long) personChangeInfo.get("cmpemp");
        }).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("bo", "in", cmpEmpSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        DynamicObject[] oldEffectHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0){
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> {
            return oldEffctHisDy.getLong("bo");
        }).collect(Collectors.toSet());
        // Example: the request holds cmpemp {5, 6} and the loaded versions have bo {5}, so diffCmp
        // is {6}. The ids are logged and the method throws before anything is added.
        Set<Long> diffCmp = cmpEmpSet.stream().filter(cmpemp -> !oldEffectHisBoSet.contains(cmpemp)).collect(Collectors.toSet());
        if(diffCmp != null && diffCmp.size() > 0){
            logger.error(cmpEmpHisServiceHelper.getEntityName() + " batchAddNewEndCmpEmpDataHisByCmpEmp oldEffectHisDys ERROR!");
            String diffCmpStr = StringUtils.join(diffCmp.toArray(), ",");
            logger.error("cmpemp is:" + diffCmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该公司人员生效中版本！", "CmpEmpService_4", "hr-hers-business"));
        }
        // 生成终止版本
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo : personnelChangeList){
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long cempEmpId = (Long)personChgInfo.get("cmpemp");
            empParamMap.put(cempEmpId, param);
        }
        DynamicObjectCollection newDataHisDyCol  = new DynamicObjectCollection();
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long cmpEmpId = oldEffectHisDy.getLong("bo");
            // This lookup cannot miss, because the query limited versions to bo values drawn from
            // cmpEmpSet, which came from the same list as this map.
            Map<String, Object> paramMap = empParamMap.get(cmpEmpId);
            Date personnelChangeDate = (Date)paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date)paramMap.get("lastworkdate");
            Long eventId = (Long)paramMap.get("event");
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            newDataHisDyCol.add(newDataHisDy);
        }
        // All termination copies are added in one call.
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * Builds the termination copies for the two employee-keyed batch methods, taking each copy's
     * dates and event from the request entry whose "employee" matches the version.
     */
    private DynamicObjectCollection getNewDataHisDyArr(DynamicObject[] oldEffectHisDys, List<Map<String, Object>> personnelChangeList) {
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for(Map<String, Object> personChgInfo : personnelChangeList){
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            // When an employee appears more than once in the list, the last entry's dates and
            // event are the ones applied.
            Long employeeId = (Long)personChgInfo.get("employee");
            empParamMap.put(employeeId, param);
        }
        DynamicObjectCollection newDataHisDyCol  = new DynamicObjectCollection();
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            // Each loaded version yields exactly one copy, so an employee with two effective
            // versions gets two copies that share the same parameters.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long employee = oldEffectHisDy.getLong("employee.id");
            // Both callers pass versions whose employee id passed the filter on ids from this
            // list, so the map holds a parameter set for every employee read here.
            Map<String, Object> paramMap = empParamMap.get(employee);
            Date personnelChangeDate = (Date)paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date)paramMap.get("lastworkdate");
            Long eventId = (Long)paramMap.get("event");
            // Field values match the single-record methods, so batch and single paths write
            // identical termination versions for the same inputs.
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

}
