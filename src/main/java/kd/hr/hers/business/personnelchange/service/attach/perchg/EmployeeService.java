/*
 * Ends employee records by writing new history versions, and validates employee history versions
 * before save. Each ending path loads the versions of the given employee or employees that are in
 * effect with business status "1", and throws if there are none. It then derives a copy of each
 * version through HRHistoryHelper, sets the end dates, last work date, event id and business
 * status "2", and passes the copies to an inherited add call or save-and-effect call. The batch
 * paths first require every requested employee to have such a version, and build all copies
 * through getNewDataHisDyArr.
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
 * @Description 企业人员信息版本
 */
public class EmployeeService extends PersonnelChangeAttachService {
    private static Log logger = LogFactory.getLog(EmployeeService.class);
    /**
     * Single shared instance, created when the class loads; the private constructor below sets the
     * history entity "hers_employeehis" and the main entity "hers_employee" in the superclass.
     */
    private static final EmployeeService employeeService = new EmployeeService();

    private EmployeeService() {
        super("hers_employeehis", "hers_employee");
    }

    public static EmployeeService getInstance() {
        return employeeService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        //用人单位
        if (hisDy.getLong("enterprise.id") == 0 && hisDy.getLong("enterprise") == 0) {
            errorInfoList.add(ResManager.loadKDString("用人单位不能为空!", "EmployeeService_0", "hr-hers-business", new Object[0]));
        }
        // 人员
        if (hisDy.getLong("person.id") == 0 && hisDy.getLong("person") == 0) {
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "EmployeeService_1", "hr-hers-business", new Object[0]));
        }
        // 人员编码
        if (HRStringUtils.isEmpty(hisDy.getString("empnumber"))) {
            errorInfoList.add(ResManager.loadKDString("人员编码不能为空!", "EmployeeService_2", "hr-hers-business", new Object[0]));
        }
        // 用工关系类型
        if (hisDy.getLong("laborreltype.id") == 0 && hisDy.getLong("laborreltype") == 0) {
            errorInfoList.add(ResManager.loadKDString("用工关系类型不能为空!", "EmployeeService_3", "hr-hers-business", new Object[0]));
        }
        return errorInfoList;
    }

    /**
     * 终止人员
     *
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     */
    public void addNewEndEmployeeDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // The query matches only this employee's versions that are in effect and at business
        // status "1", so versions already at status "2" are never selected to be ended again.
        QFilter effectHisFilter = new QFilter("bo", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // An empty result stops the call with a business exception before any version is written.
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的企业人员！", "EmployeeService_4", "hr-hers-business", new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            // Each matching version gets its own derived copy. The change date fills three fields:
            // a display end date computed from it, the system end date, and "bsed".
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // The copy goes to the inherited addNewDataHis; saveAndEffectEndEmployeeDataHis below
            // builds the same copy but calls saveAndEffectDataHis instead.
            addNewDataHis(newDataHisDy);
        }
    }


    /**
     * 批量终止人员
     *
     * @param personnelChangeList
     */
    public void batchAddNewEndEmployeeDataHis(List<Map<String, Object>> personnelChangeList) {
        // Each request map must hold its employee id as a Long under "employee", or the cast
        // fails. Collecting the ids into a set drops repeats, so an employee named in two requests
        // is queried once.
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long) personChangeInfo.get("employee");
        }).collect(Collectors.toSet());

        // A single "in" query loads the effective status "1" versions of all requested employees,
        // so every loaded bo is one of the requested ids.
        QFilter effectHisFilter = new QFilter("bo", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的企业人员！", "EmployeeService_4", "hr-hers-business", new Object[0]));
        }
        // Every requested employee must match a loaded version by bo. Any gap logs the
        // missing ids and throws, so a partly matched batch writes nothing.
        Set<Long> empSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("bo")).collect(Collectors.toSet());
        Set<Long> diffEmp = employeeSet.stream().filter(employee -> (!empSet.contains(employee))).collect(Collectors.toSet());
        if (diffEmp != null && diffEmp.size() > 0) {
            logger.error(employeeHisServiceHelper.getEntityName() + " batchAddNewEndEmployeeDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(), ",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该企业人员生效中版本！", "EmployeeService_5", "hr-hers-business", new Object[0]));
        }
        // Copies are built for every loaded version and written in one batch call, which happens
        // only after both checks above pass.
        DynamicObjectCollection newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        batchAddNewDataHis(newDataHisDyCol);
    }


    /**
     * 终止人员
     *
     * @param employeeId
     * @param lastWorkDate
     * @param personnelChangeDate
     */
    public void saveAndEffectEndEmployeeDataHis(long employeeId, Date lastWorkDate, Date personnelChangeDate, long eventId) {
        // Uses the same selection and the same empty-result rule as addNewEndEmployeeDataHis.
        QFilter effectHisFilter = new QFilter("bo", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的企业人员！", "EmployeeService_4", "hr-hers-business", new Object[0]));
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("lastworkdate", lastWorkDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // Unlike the add-only path, each copy goes to the inherited saveAndEffectDataHis.
            saveAndEffectDataHis(newDataHisDy);
        }
    }


    /**
     * 批量终止人员
     *
     * @param personnelChangeList
     */
    public void batchSaveAndEffectEndEmployeeDataHis(List<Map<String, Object>> personnelChangeList) {
        Set<Long> employeeSet = personnelChangeList.stream().map(personChangeInfo -> {
            return (Long) personChangeInfo.get("employee");
        }).collect(Collectors.toSet());

        QFilter effectHisFilter = new QFilter("bo", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的企业人员！", "EmployeeService_4", "hr-hers-business", new Object[0]));
        }
        // As in the add-only batch, one requested employee without an effective status "1" version
        // stops the whole batch before any copy is built.
        Set<Long> empSet = Arrays.stream(oldEffectHisDys).map(oldEffctHisDy -> oldEffctHisDy.getLong("bo")).collect(Collectors.toSet());
        Set<Long> diffEmp = employeeSet.stream().filter(employee -> (!empSet.contains(employee))).collect(Collectors.toSet());
        if (diffEmp != null && diffEmp.size() > 0) {
            logger.error(employeeHisServiceHelper.getEntityName() + " batchSaveAndEffectEndEmployeeDataHis oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffEmp.toArray(), ",");
            logger.error("employeeid is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该企业人员生效中版本！", "EmployeeService_5", "hr-hers-business", new Object[0]));
        }
        DynamicObjectCollection newDataHisDyCol = getNewDataHisDyArr(oldEffectHisDys, personnelChangeList);
        // The copies are written through the inherited batch save-and-effect call.
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }


    /**
     * Builds one ending version for each loaded version. Its dates and event come from the request
     * whose "employee" equals that version's bo.
     */
    private DynamicObjectCollection getNewDataHisDyArr(DynamicObject[] oldEffectHisDys, List<Map<String, Object>> personnelChangeList) {
        // Request parameters are indexed by employee id. If two requests name the same employee,
        // the later one replaces the earlier, so its dates and event are the ones applied.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for (Map<String, Object> personChgInfo : personnelChangeList) {
            Map<String, Object> param = new HashMap<>();
            param.put("lastworkdate", personChgInfo.get("lastworkdate"));
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long employeeId = (Long) personChgInfo.get("employee");
            empParamMap.put(employeeId, param);
        }
        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        // The lookup always finds a map, because both callers load only versions whose bo was
        // among the requested ids. For example, requests for employees 101 and 102, where 101 has
        // two effective versions, give three copies, and both copies for 101 share that request's
        // dates and event.
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long employee = oldEffectHisDy.getLong("bo");
            Map<String, Object> paramMap = empParamMap.get(employee);
            // Both dates must be Date values and "event" must be a Long, or these casts fail.
            Date personnelChangeDate = (Date) paramMap.get("personnelchangedate");
            Date lastWorkDate = (Date) paramMap.get("lastworkdate");
            Long eventId = (Long) paramMap.get("event");
            // These fields are set the same way as in the single-employee methods, so a batch
            // entry and a single call with the same inputs produce the same copy.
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
