/*
 * Ends an employee's employment-relation record by writing new history versions, through a single
 * shared instance. The single-employee methods share one pattern: find the employee's effective
 * version with business status "1", copy it with HRHistoryHelper.getNewDataHisDy, and stamp the
 * copy. The stamps are end dates, last work date, event and bsed from the change date, plus
 * business status "2". The copy then goes to an inherited add-new or save-and-effect routine. The
 * batch methods build their copies through getNewDataHisByEmp, which rejects the whole batch
 * before any copy exists if a requested employee lacks an effective version. getBizErrorInfo adds
 * field checks to the inherited error list.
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
 * @Description: 职业信息变动服务类
 */
public class EmpEntRelService extends PersonnelChangeAttachService {
    /**
     * Used only by getNewDataHisByEmp, to record which requested employees had no effective
     * version before the batch is rejected.
     */
    private static Log logger = LogFactory.getLog(EmpEntRelService.class);

    /**
     * Passes the history entity name and the main entity name to the base class; the instance at
     * the next field is the only one ever built.
     */
    private EmpEntRelService() {
        super("hers_empentrelhis", "hers_empentrel");
    }

    private static final EmpEntRelService empEntRelService = new EmpEntRelService();

    /**
     * Returns the same instance on every call, so all callers share it; no field declared in this
     * class changes after construction.
     */
    public static EmpEntRelService getInstance() {
        return empEntRelService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // Starts from the base class's list and appends to it, so the base checks come first in
        // the returned list.
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        // The message is added only when both the ".id" read and the direct read give 0, so a
        // reference set in either form passes.
        if (hisDy.getLong("enterprise.id") == 0L && hisDy.getLong("enterprise") == 0L) {
            errorInfoList.add(ResManager.loadKDString("用人单位不能为空", "EmpEntRelService_0", "hr-hers-business", new Object[0]));
        }

        if (hisDy.getLong("person.id") == 0L && hisDy.getLong("person") == 0L) {
            errorInfoList.add(ResManager.loadKDString("人员不能为空", "EmpEntRelService_1", "hr-hers-business", new Object[0]));
        }

        // A person number that is null or empty fails here; the other checks look at reference ids
        // instead.
        if (HRStringUtils.isEmpty(hisDy.getString("empnumber"))) {
            errorInfoList.add(ResManager.loadKDString("人员编码不能为空", "EmpEntRelService_2", "hr-hers-business", new Object[0]));
        }

        if (hisDy.getLong("laborreltype.id") == 0L && hisDy.getLong("laborreltype") == 0L) {
            errorInfoList.add(ResManager.loadKDString("用工关系类型不能为空", "EmpEntRelService_3", "hr-hers-business", new Object[0]));
        }

        if (hisDy.getLong("laborrelstatus.id") == 0L && hisDy.getLong("laborrelstatus") == 0L) {
            errorInfoList.add(ResManager.loadKDString("用工关系类型不能为空", "EmpEntRelService_3", "hr-hers-business", new Object[0]));
        }

        if (hisDy.getLong("employee.id") == 0L && hisDy.getLong("employee") == 0L) {
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空", "EmpEntRelService_4", "hr-hers-business", new Object[0]));
        }

        return errorInfoList;
    }

    public void changeEmpEntRelService(DynamicObject hisDy) {
        // bsed is compared with the clock at the moment of the call, so the same record can take
        // either branch depending on when it is processed.
        Date bsed = hisDy.getDate("bsed");
        // With bsed yesterday or exactly now, compareTo gives a value of at most 0 and the version
        // is saved and made effective. With bsed tomorrow, it is only added as a new version.
        if (bsed.compareTo(new Date()) <= 0) {
            saveAndEffectDataHis(hisDy);
        } else {
            addNewDataHis(hisDy);
        }

    }

    /**
     * 新增结束职业信息版本
     *
     * @param employeeId            企业人员标识
     * @param lastWorkDate          最后工作日
     * @param personnelChangeDate   业务办结日
     * @param eventId               事件标识
     */
    public void addNewEndEmpEntRelDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // The employee condition is joined with the helper's effective-version filter and with
        // business status "1". The copies built below carry "2", so they fall outside this filter.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys != null && oldEffectHisDys.length != 0) {
            // More than one match aborts before anything is built. No match goes to the else
            // branch and throws a different message.
            if (oldEffectHisDys.length > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多条生效中的职业信息版本！", "EmpEntRelService_6", "hr-hers-business", new Object[0]));
            }

            // The copy keeps every field of the old version; only the fields set below are
            // replaced.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDys[0]);
            // endDate takes the display value that the helper derives from the change date, while
            // sysenddate and bsed take the raw change date.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            addNewDataHis(newDataHisDy);
        } else {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * 批量新增结束职业信息版本
     *
     * @param personnelChangeList 人事异动数据
     */
    public void batchAddNewEndEmpEntRelDataHis(List<Map<String, Object>> personnelChangeList) {
        // Each map's "employee" value must be a Long for this cast. Several maps for the same
        // employee collapse into one set entry.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("employee")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // The method name passed here appears only in the error log when an employee has no
        // effective version.
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet, personnelChangeList,
                "batchAddNewEndEmpEntRelDataHis");
        batchAddNewDataHis(newDataHisDyCol);
    }

    /**
     * 新增结束职业信息版本
     *
     * @param employeeId            企业人员标识
     * @param lastWorkDate          最后工作日
     * @param personnelChangeDate   业务办结日
     * @param eventId               事件标识
     * @param quitTypeId            离职类型
     */
    public void addNewEndEmpEntRelDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId, long quitTypeId) {
        // Same steps as the four-argument overload, with the addition that the quit type may
        // change the relation status and type before the copy is handed on.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys != null && oldEffectHisDys.length != 0) {
            if (oldEffectHisDys.length > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多条生效中的职业信息版本！", "EmpEntRelService_6", "hr-hers-business", new Object[0]));
            }

            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDys[0]);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // Runs after the common stamps and before addNewDataHis, so any status and type change
            // is part of the copy that is handed on.
            setLabRelStatus(newDataHisDy, quitTypeId);
            addNewDataHis(newDataHisDy);
        } else {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * 根据离职类型 设置用工关系状态
     *
     * @param newDataHisDy  职业信息版本
     * @param quitTypeId    离职类型
     */
    private void setLabRelStatus(DynamicObject newDataHisDy, long quitTypeId) {
        //特定离职类型时，同时调整用工关系状态与用工关系类型
        if (103010L == quitTypeId) {
            // Only this one quit type id changes the copy; every other id leaves laborrelstatus
            // and laborreltype as copied from the old version.
            newDataHisDy.set("laborrelstatus", 30103010L);
            newDataHisDy.set("laborreltype", 103020L);
        }
    }

    /**
     * 保存并生效结束职业信息版本
     *
     * @param employeeId            企业人员标识
     * @param lastWorkDate          最后工作日
     * @param personnelChangeDate   业务办结日
     * @param eventId               事件标识
     */
    public void saveAndEffectEndEmpEntRelDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Same lookup and stamping as addNewEndEmpEntRelDataHis, but the copy goes to
        // saveAndEffectDataHis instead of addNewDataHis.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys != null && oldEffectHisDys.length != 0) {
            if (oldEffectHisDys.length > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多条生效中的职业信息版本！", "EmpEntRelService_6", "hr-hers-business", new Object[0]));
            }

            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDys[0]);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            saveAndEffectDataHis(newDataHisDy);
        } else {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * 批量保存并生效结束职业信息版本
     *
     * @param personnelChangeList 人事异动数据
     */
    public void batchSaveAndEffectEndEmpEntRelDataHis(List<Map<String, Object>> personnelChangeList) {
        // Builds copies exactly as batchAddNewEndEmpEntRelDataHis does, then passes the whole
        // collection to batchSaveAndEffectDataHis.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> (Long) personChangeInfo.get("employee")).collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet, personnelChangeList,
                "batchAddNewEndEmpEntRelDataHis");
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    /**
     * 保存并生效结束职业信息版本
     *
     * @param employeeId            企业人员标识
     * @param lastWorkDate          最后工作日
     * @param personnelChangeDate   业务办结日
     * @param eventId               事件标识
     * @param quitTypeId            离职类型
     */
    public void saveAndEffectEndEmpEntRelDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId, long quitTypeId) {
        // Quit-type overload of the save-and-effect path. It differs from the four-argument
        // version only by the setLabRelStatus call.
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys != null && oldEffectHisDys.length != 0) {
            if (oldEffectHisDys.length > 1) {
                throw new KDBizException(ResManager.loadKDString("存在多条生效中的职业信息版本！", "EmpEntRelService_6", "hr-hers-business", new Object[0]));
            }

            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDys[0]);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            setLabRelStatus(newDataHisDy, quitTypeId);
            saveAndEffectDataHis(newDataHisDy);
        } else {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * Builds one stamped copy per loaded effective version and takes each copy's dates, event and
     * quit type from the personnelChangeList entry for the same employee. It throws before any
     * copy exists if a requested employee has no effective version, or if none was loaded.
     */
    private DynamicObjectCollection getNewDataHisByEmp(QFilter effectHisFilter, Set<Long> empSet,
                                                       List<Map<String, Object>> personnelChangeList, String invokeMethod) {
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys != null && oldEffectHisDys.length != 0) {
            // Collects the employee ids that own the loaded versions, so they can be matched
            // against the requested set.
            Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("employee.id")).collect(Collectors.toSet());
            // This collects the requested employees that have no loaded version. If there are
            // any, they are logged and the whole batch is rejected before any version is built.
            Set<Long> diffemp = empSet.stream().filter(emp -> !oldEffectHisBoSet.contains(emp)).collect(Collectors.toSet());
            if ((diffemp != null) && diffemp.size() > 0){
                logger.error(empEntRelHisServiceHelper.getEntityName() + invokeMethod + " oldEffectHisDys ERROR!");
                String diffEmpStr = StringUtils.join(diffemp.toArray(), ",");
                logger.error("employee is:" + diffEmpStr);
                throw new KDBizException(ResManager.loadKDString("未找到该企业人职业信息生效中版本！", "EmpEntRelService_7", "hr-hers-business", new Object[0]));
            }

            // The map is keyed by employee id, so a later list entry overwrites an earlier one.
            // With two entries for employee 7, only the second entry's dates, event and quit type
            // are used.
            Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
            for (Map<String, Object> personChgInfo:personnelChangeList){
                Map<String, Object> param = new HashMap<>();
                param.put("lastworkdate", personChgInfo.get("lastworkdate"));
                param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
                param.put("event", personChgInfo.get("event"));
                param.put("quittype", personChgInfo.get("quittype"));
                Long empId = (Long) personChgInfo.get("employee");
                empParamMap.put(empId, param);
            }
            DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
            // Only the versions found are iterated. Every requested employee has an effective
            // version by this point, as checked above. The throw below fires only when none of
            // the requested employees has one.
            for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
                DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
                long empId = oldEffectHisDy.getLong("employee.id");
                // The lookup finds an entry only because the caller's filter limits the loaded
                // versions to employees taken from personnelChangeList.
                Map<String, Object> paramMap = empParamMap.get(empId);
                Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
                Date lastWorkDate = (Date) paramMap.get("lastworkdate");
                // The event value must be a Long or absent for this cast. An absent value leaves
                // ce set to null.
                Long eventId = (Long) paramMap.get("event");
                newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
                newDataHisDy.set("sysenddate", personnelChangeDate);
                newDataHisDy.set("lastworkdate", lastWorkDate);
                newDataHisDy.set("ce", eventId);
                newDataHisDy.set("bsed", personnelChangeDate);
                newDataHisDy.set("businessstatus", "2");
                // Quit type is optional per entry. When it is missing, the status and type stay as
                // copied, as in the overloads that take no quit type.
                if (paramMap.get("quittype") != null) {
                    Long quitype = (Long) paramMap.get("quittype");
                    setLabRelStatus(newDataHisDy, quitype);
                }
                newDataHisDyCol.add(newDataHisDy);
            }
            return newDataHisDyCol;
        } else {
            // Reached when the filter loads no version at all, for any requested employee.
            throw new KDBizException(ResManager.loadKDString("无可以终止的职业信息！", "EmpEntRelService_5", "hr-hers-business", new Object[0]));
        }
    }

}
