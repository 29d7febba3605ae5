/*
 * Ends, discards, makes effective and re-dates history records of an employee's job relation as
 * part of a personnel change, for one employee or event at a time or for a batch. Ending works by
 * loading each matching employee's effective records with business status 1 and copying each one.
 * Each copy carries the change date as its end and business date, the change event id, and
 * business status 2. The copies are then handed to inherited add or save-and-effect helpers.
 * Discard and effect calls look up records by event id and by the isnewbo flag, then pass the
 * event ids to the inherited helpers.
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
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * A single shared instance with no per-call state of its own; every public entry point forwards to
 * a private overload with isVerify set to false, so an empty lookup returns quietly instead of
 * throwing.
 */
public class EmpJobRelService extends PersonnelChangeAttachService {

    private static Log logger = LogFactory.getLog(EmpJobRelService.class);

    /**
     * Created eagerly; with the constructor private, getInstance always returns this one object.
     */
    private static final EmpJobRelService empJobRelService = new EmpJobRelService();

    private EmpJobRelService() {
        super("hers_empjobrelhis", "hers_empjobrel");
    }

    public static EmpJobRelService getInstance() {
        return empJobRelService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // Extends the superclass's error list. Each field counts as present if either its
        // reference id ("x.id") or its raw value ("x") is non-zero, so an error is added only when
        // both read 0.
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);
        // Example: a record whose person reference is unset and whose raw person value is 0 gets
        // the person error, while any non-zero id on either path passes.
        if (hisDy.getLong("person.id") == 0 && hisDy.getLong("person") == 0) {
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "EmpJobRelService_0", "hr-hers-business"));
        }
        if (hisDy.getLong("employee.id") == 0 && hisDy.getLong("employee") == 0) {
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "EmpJobRelService_1", "hr-hers-business"));
        }
        if (hisDy.getLong("job.id") == 0 && hisDy.getLong("job") == 0) {
            errorInfoList.add(ResManager.loadKDString("职位不能为空!", "EmpJobRelService_2", "hr-hers-business"));
        }
        if (hisDy.getLong("jobscm.id") == 0 && hisDy.getLong("jobscm") == 0) {
            errorInfoList.add(ResManager.loadKDString("职位体系方案不能为空!", "EmpJobRelService_3", "hr-hers-business"));
        }
        if (hisDy.getLong("hrbu.id") == 0 && hisDy.getLong("hrbu") == 0) {
            errorInfoList.add(ResManager.loadKDString("职位所属BU不能为空!", "EmpJobRelService_4", "hr-hers-business"));
        }
        return errorInfoList;
    }

    /**
     * Ends every current record for one employee and only adds the new versions; the
     * save-and-effect variant below also persists them as effective.
     */
    public void addNewEndEmpJobRelDataHis(long employeeId, Date personnelChangeDate, long eventId) {
        addNewEndEmpJobRelDataHis(employeeId, personnelChangeDate, eventId, false);
    }

    public void batchAddNewEndEmpJobRelDataHis(List<Map<String, Object>> personnelChangeList) {
        batchAddNewEndEmpJobRelDataHis(personnelChangeList, false);
    }

    /**
     * Matches records for this employee that pass the effective-history filter and have business
     * status 1; each match produces one copy.
     */
    private void addNewEndEmpJobRelDataHis(long employeeId, Date personnelChangeDate, long eventId, boolean isVerify) {
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empJobRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        // With verification on, an empty result is a business error keyed EmpJobRelService_5; with
        // it off, the method just returns and nothing is written.
        if (isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职级职等！", "EmpJobRelService_5",
                "hr-hers-business"));
        }
        if (!isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            return;
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            // The copy comes from the loaded record, so the record itself is left unchanged here;
            // only the copy gets the end values set below.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            // The displayed end date is derived from the change date through the shared helper,
            // while sysenddate and bsed keep the raw change date.
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            // Copies are added one at a time here, whereas the batch path collects them and makes
            // one call.
            addNewDataHis(newDataHisDy);
        }
    }

    private void batchAddNewEndEmpJobRelDataHis(List<Map<String, Object>> personnelChangeList, boolean isVerify) {
        // Each map must hold its employee id as a Long under "employee"; another numeric type
        // fails the cast. Repeated employees collapse into one set entry.
        Set<Long> employeeSet = personnelChangeList.stream()
            .map(personChangeInfo -> (Long)personChangeInfo.get("employee"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        // The method name is passed only so the helper's error log can say which path failed.
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet, personnelChangeList,"batchAddNewEndEmpJobRelDataHis", isVerify);
        // A null collection only comes back when nothing was found and verification is off; with
        // verification on, the helper has already thrown, so batchAddNewDataHis never receives
        // null.
        if (null == newDataHisDyCol && !isVerify) {
            return;
        }
        batchAddNewDataHis(newDataHisDyCol);
    }

    public void saveAndEffectEndEmpJobRelDataHis(long employeeId, Date personnelChangeDate, long eventId) {
        saveAndEffectEndEmpJobRelDataHis(employeeId, personnelChangeDate, eventId, false);
    }

    public void batchSaveAndEffectEndEmpJobRelDataHis(List<Map<String, Object>> personnelChangeList) {
        batchSaveAndEffectEndEmpJobRelDataHis(personnelChangeList, false);
    }

    /**
     * Same selection and copying as the add-only path, but each copy goes through
     * saveAndEffectDataHis, so every record is persisted as effective on its own.
     */
    private void saveAndEffectEndEmpJobRelDataHis(long employeeId, Date personnelChangeDate, long eventId, boolean isVerify) {
        QFilter effectHisFilter = new QFilter("employee", "=", employeeId);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObject[] oldEffectHisDys = empJobRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职级职等！", "EmpJobRelService_5",
                "hr-hers-business"));
        }
        if (!isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            return;
        }
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("businessstatus", "2");
            saveAndEffectDataHis(newDataHisDy);
        }
    }

    /**
     * Batch form of save-and-effect; it shares query building and copying with the batch add path
     * through getNewDataHisByEmp.
     */
    private void batchSaveAndEffectEndEmpJobRelDataHis(List<Map<String, Object>> personnelChangeList, boolean isVerify) {
        Set<Long> employeeSet = personnelChangeList.stream()
            .map(personChangeInfo -> (Long)personChangeInfo.get("employee"))
            .collect(Collectors.toSet());
        QFilter effectHisFilter = new QFilter("employee", "in", employeeSet);
        effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
        QFilter bizFilter = new QFilter("businessstatus", "=", "1");
        effectHisFilter.and(bizFilter);
        DynamicObjectCollection newDataHisDyCol = getNewDataHisByEmp(effectHisFilter, employeeSet, personnelChangeList,
            "batchSaveAndEffectEndEmpJobRelDataHis", isVerify);
        if (null == newDataHisDyCol && !isVerify) {
            return;
        }
        // All copies are handed over in one call.
        batchSaveAndEffectDataHis(newDataHisDyCol);
    }

    public void discardEmpJobRelBoDataHis(long eventId) {
        discardEmpJobRelBoDataHis(eventId, false);
    }

    public void batchDiscardEmpJobRelBoDataHis(List<Long> eventIdList) {
        batchDiscardEmpJobRelBoDataHis(eventIdList, false);
    }

    /**
     * Targets records for the event with isnewbo 1. An existence check is enough here because
     * discardBoDataHis takes only the event id.
     */
    private void discardEmpJobRelBoDataHis(long eventId, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        boolean isExists = hisServiceHelper.isExists(newHisDyFilter);
        if (isVerify && !isExists) {
            throw new KDBizException(ResManager.loadKDString("无可以废弃的职级职等！", "EmpJobRelService_6",
                "hr-hers-business"));
        }
        if (!isVerify && !isExists) {
            return;
        }
        // Reached only when at least one matching record exists.
        discardBoDataHis(eventId);
    }

    private void batchDiscardEmpJobRelBoDataHis(List<Long> eventIdList, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        // The whole array is loaded only to test for emptiness; the discard itself receives the
        // event id list, not these records.
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以废弃的职级职等！", "EmpJobRelService_6",
                "hr-hers-business"));
        }
        if (!isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            return;
        }
        // The full id list is passed on, including ids that matched no record, as long as at least
        // one id matched.
        batchDiscardBoDataHis(eventIdList);
    }

    public void discardEmpJobRelDataHis(long eventId) {
        discardEmpJobRelDataHis(eventId, false);
    }

    public void batchDiscardEmpJobRelDataHis(List<Long> eventIdList) {
        batchDiscardEmpJobRelDataHis(eventIdList, false);
    }

    /**
     * Mirror of the isnewbo 1 discard, but for records with isnewbo 0, which the ending paths
     * above create for the change event.
     */
    private void discardEmpJobRelDataHis(long eventId, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        boolean isExists = hisServiceHelper.isExists(newHisDyFilter);
        if (isVerify && !isExists) {
            throw new KDBizException(ResManager.loadKDString("无可以废弃的职级职等！", "EmpJobRelService_6",
                "hr-hers-business"));
        }
        if (!isVerify && !isExists) {
            return;
        }
        discardDataHis(eventId);
    }

    private void batchDiscardEmpJobRelDataHis(List<Long> eventIdList, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以废弃的职级职等！", "EmpJobRelService_6",
                "hr-hers-business"));
        }
        if (!isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            return;
        }
        batchDiscardDataHis(eventIdList);
    }

    public void effectEmpJobRelBoDataHis(long eventId) {
        effectEmpJobRelBoDataHis(eventId, false);
    }

    public void batchEffectEmpJobRelBoDataHis(List<Long> eventIdList) {
        batchEffectEmpJobRelBoDataHis(eventIdList, false);
    }

    /**
     * Same gate as the discard methods, using a message keyed EmpJobRelService_7 and calling
     * effectBoDataHis for records with isnewbo 1.
     */
    private void effectEmpJobRelBoDataHis(long eventId, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        boolean isExists = hisServiceHelper.isExists(newHisDyFilter);
        if (isVerify && !isExists) {
            throw new KDBizException(ResManager.loadKDString("无可以生效的职级职等！", "EmpJobRelService_7",
                "hr-hers-business"));
        }
        if (!isVerify && !isExists) {
            return;
        }
        effectBoDataHis(eventId);
    }

    /**
     * Batch effect for isnewbo 1 records; like the other batch gates, one matching id is enough to
     * pass the whole list through.
     */
    private void batchEffectEmpJobRelBoDataHis(List<Long> eventIdList, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以生效的职级职等！", "EmpJobRelService_7",
                "hr-hers-business"));
        }
        if (!isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            return;
        }
        batchEffectBoDataHis(eventIdList);
    }

    public void effectEmpJobRelDataHis(long eventId) {
        effectEmpJobRelDataHis(eventId, false);
    }

    public void batchEffectEmpJobRelDataHis(List<Long> eventIdList) {
        batchEffectEmpJobRelDataHis(eventIdList, false);
    }

    /**
     * Makes the event's isnewbo 0 records effective.
     */
    private void effectEmpJobRelDataHis(long eventId, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        boolean isExists = hisServiceHelper.isExists(newHisDyFilter);
        if (isVerify && !isExists) {
            throw new KDBizException(ResManager.loadKDString("无可以生效的职级职等！", "EmpJobRelService_7",
                "hr-hers-business"));
        }
        if (!isVerify && !isExists) {
            return;
        }
        effectDataHis(eventId);
    }

    /**
     * Batch form for isnewbo 0 records; an empty or missing result returns without calling
     * batchEffectDataHis.
     */
    private void batchEffectEmpJobRelDataHis(List<Long> eventIdList, boolean isVerify) {
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以生效的职级职等！", "EmpJobRelService_7",
                "hr-hers-business"));
        }
        if (!isVerify && (newHisDyArr == null || newHisDyArr.length == 0)) {
            return;
        }
        batchEffectDataHis(eventIdList);
    }

    /**
     * Moves the end and business dates of the event's isnewbo 0, datastatus 0 record to a new
     * change date, for when the date on an existing change is edited.
     */
    public void modifyEmpJobDataHisEndDate(long eventId, Date personnelChangeDate) {
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(dataStatusFilter);
        // Only the three date fields and the modifier fields are selected, and these are the
        // fields set before the update.
        DynamicObject newHisDy = hisServiceHelper.queryOne("bsed,enddate,sysenddate,modifier,modifytime",
            newHisDyFilter);
        // No matching record means there is nothing to re-date.
        if (newHisDy == null) {
            return;
        }
        newHisDy.set("bsed", personnelChangeDate);
        // The displayed end date goes through the same helper as in the ending flow, so both date
        // forms stay consistent with each other.
        newHisDy.set("enddate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
        newHisDy.set("sysenddate", personnelChangeDate);
        // Stamps the modifier fields before the single-record update.
        HRBaseUtils.setModifyField(newHisDy);
        hisServiceHelper.updateOne(newHisDy);
    }

    /**
     * Batch re-dating keyed by event: each map must hold a Long under "event" and a Date under
     * "personnelchangedate".
     */
    public void modifyEmpJobDataHisEndDate(List<Map<String, Object>> personnelChangeList) {
        // Collectors.toMap throws IllegalStateException if two maps share an event id, and
        // NullPointerException if a change date is null.
        Map<Long, Date> eventChgDateMap = personnelChangeList.stream()
            .collect(Collectors.toMap(personChg -> (Long)personChg.get("event"), personChg -> (Date)personChg.get("personnelchangedate")));
        QFilter newHisDyFilter = new QFilter("ce", "in", eventChgDateMap.keySet());
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        newHisDyFilter.and(dataStatusFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            return;
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            // Every loaded record's ce is in the key set because the filter used that same set, so
            // the lookup finds a date for each record.
            long ce = newHisDy.getLong("ce");
            newHisDy.set("bsed", eventChgDateMap.get(ce));
            newHisDy.set("enddate", PersonnelChangeServiceHelper.getDisplayEndDate(eventChgDateMap.get(ce)));
            newHisDy.set("sysenddate", eventChgDateMap.get(ce));
            HRBaseUtils.setModifyField(newHisDy);
        });
        // One update call writes every changed record.
        hisServiceHelper.update(newHisDyArr);
    }

    /**
     * Shared by the two batch ending paths: it loads the effective records, checks them against
     * the requested employees and builds one copy per record with that employee's change date and
     * event.
     */
    private DynamicObjectCollection getNewDataHisByEmp(QFilter effectHisFilter, Set<Long> empSet, List<Map<String, Object>> personnelChangeList, String invokeMethod,
        boolean isVerify) {
        DynamicObject[] oldEffectHisDys = empJobRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
        if (isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的职级职等！", "EmpJobRelService_5",
                "hr-hers-business"));
        }
        if (!isVerify && (oldEffectHisDys == null || oldEffectHisDys.length == 0)) {
            return null;
        }
        // Collects the employees of the loaded records so they can be checked against the
        // requested set.
        Set<Long> oldEffectHisBoSet = Arrays.stream(oldEffectHisDys)
            .map(oldEffctHisDy -> oldEffctHisDy.getLong("employee.id"))
            .collect(Collectors.toSet());
        // A loaded record whose employee is not in the requested set is treated as inconsistent.
        // The entity name, method name and employee ids are logged, and a business error keyed
        // EmpJobRelService_8 is thrown before any copy is made.
        Set<Long> diffemp = oldEffectHisBoSet.stream().filter(emp -> !empSet.contains(emp)).collect(Collectors.toSet());
        if (diffemp != null && diffemp.size() > 0 ) {
            logger.error(empJobRelHisServiceHelper.getEntityName() + invokeMethod + " oldEffectHisDys ERROR!");
            String diffEmpStr = StringUtils.join(diffemp.toArray(), ",");
            logger.error("employee is:" + diffEmpStr);
            throw new KDBizException(ResManager.loadKDString("未找到该企业人职级职等生效中版本！", "EmpJobRelService_8",
                "hr-hers-business"));
        }

        // Only the change date and event are kept per employee. If an employee appears twice, the
        // later entry wins. Example: entries for employee 7 with date D1 and event 11, then date
        // D2 and event 12, give every copy for employee 7 date D2 and event 12.
        Map<Long, Map<String, Object>> empParamMap = new HashMap<>(16);
        for (Map<String, Object> personChgInfo : personnelChangeList) {
            Map<String, Object> param = new HashMap<>();
            param.put("personnelchangedate", personChgInfo.get("personnelchangedate"));
            param.put("event", personChgInfo.get("event"));
            Long empId = (Long)personChgInfo.get("employee");
            empParamMap.put(empId, param);
        }

        DynamicObjectCollection newDataHisDyCol = new DynamicObjectCollection();
        for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
            // When one employee has several effective records, each one gets its own copy, and all
            // of them share the same date and event.
            DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
            long empId = oldEffectHisDy.getLong("employee.id");
            Map<String, Object> paramMap = empParamMap.get(empId);
            // The lookup relies on every loaded employee having an entry, which the check above
            // establishes.
            Date personnelChangeDate = (Date)paramMap.get("personnelchangedate");
            Long eventId = (Long)paramMap.get("event");
            newDataHisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(personnelChangeDate));
            newDataHisDy.set("sysenddate", personnelChangeDate);
            newDataHisDy.set("bsed", personnelChangeDate);
            newDataHisDy.set("ce", eventId);
            newDataHisDy.set("businessstatus", "2");
            newDataHisDyCol.add(newDataHisDy);
        }
        return newDataHisDyCol;
    }

    /**
     * Applies the same three-field end pattern as the ending paths to a caller-supplied record,
     * without touching business status or event and without saving; persisting it is left to the
     * caller.
     */
    public void setEndDate(DynamicObject hisDy, Date endDate) {
        hisDy.set("endDate", PersonnelChangeServiceHelper.getDisplayEndDate(endDate));
        hisDy.set("sysenddate", endDate);
        hisDy.set("bsed", endDate);
    }

}
