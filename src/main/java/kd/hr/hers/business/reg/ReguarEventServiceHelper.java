/*
 * Carries regularization bills into employee records: it finds each bill's events in
 * hers_regbillevent, edits the matching employment-relation history rows and probation history
 * rows from the bill's effective date and fields, and hands them to PersonnelChangeService,
 * EmpEntRelService and the attach services to save, take effect, write change records or discard.
 * Bills are tied to employees through "bemployee.id" and to events through the event's
 * "sourcebill" field. The event lookups drop events whose status is "-1" or "-2", and they expect
 * one event per bill. saveAndEffectPersonFile and effectPersonFileBatch both finish by rewriting
 * probation history through saveAndEffectEmpProbationHisBatch.
 */
package kd.hr.hers.business.reg;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.core.AbstractTimeSeqAttachService;
import kd.hr.hers.business.personnelchange.service.attach.core.NonTimeSeqAttachService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpEntRelService;
import kd.hr.hers.business.personnelchange.servicehelper.PersonnelChangeServiceHelper;

/**
 * The constructor just forwards the history and entity names to the base class; the public methods
 * are static and use no instance state.
 */
public class ReguarEventServiceHelper extends AbstractTimeSeqAttachService {
    public ReguarEventServiceHelper(String hisEntityName, String entityName) {
        super(hisEntityName, entityName);
    }
    private static final Log logger = LogFactory.getLog(ReguarEventServiceHelper.class);
    /**
     * Shared static helper for the probation history entity, used to load the active rows that
     * saveAndEffectEmpProbationHisBatch edits.
     */
    private static HRBaseServiceHelper empProbationHisServiceHelper = new HRBaseServiceHelper("hers_empprobationhis");
    /**
     * Pairs probation history with the probation entity; its batchSaveAndEffectDataHis persists
     * the edited history rows and makes them effective.
     */
    private static NonTimeSeqAttachService empProbationAttachService = new NonTimeSeqAttachService("hers_empprobationhis", "hers_empprobation");
    /**
     * 增加转正档案
     * @param billDys 转正申请单
     */
    public static void addNewPersonFileBatch(DynamicObject[] billDys) {
        // The whole batch is handed to PersonnelChangeService.addNewHisForRegular with no checks
        // here.
        PersonnelChangeService.getInstance().addNewHisForRegular(billDys);
    }
    /**
     * 转正对员工在职信息有效历史信息进行修改
     * @param regBillOjbs 转正申请单
     */
    public static void updatePersonFileBatch(DynamicObject[] regBillOjbs) {
        // Employee ids and bill ids are gathered in bill order, one of each per bill.
        int regBillOjbsCount = regBillOjbs.length;
        List<Long> employeeList = new ArrayList<Long>(regBillOjbsCount);
        List<Long> regBillIdList = new ArrayList<Long>(regBillOjbsCount);
        for (DynamicObject regBillOjb : regBillOjbs) {
            employeeList.add(regBillOjb.getLong("bemployee.id"));
            regBillIdList.add(regBillOjb.getLong("id"));
        }

        //获取转正事件 begin
        DynamicObject[] events = getEventsByBills(regBillIdList, "0");
        List<Long> eventIds = new ArrayList<>(events.length);
        Map<Long, DynamicObject> billEventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            // Every loaded event id is kept here, including ones not kept in the map, and the
            // whole list goes to batchUpdateChangeRecord.
            eventIds.add(event.getLong("id"));
            // Keyed by source bill, so if a bill has several events the first one put, which is the
            // newest, is kept.
            billEventMap.putIfAbsent(event.getLong("sourcebill"), event);
        }
        //获取转正事件 end

        QFilter effectHisFilter = new QFilter("employee", "in", employeeList);
        // Limits the load to rows with labor relation status 10102020 that also pass
        // HRHistoryHelper's schedule-effective filter, so only those current history rows of the
        // bill employees are edited.
        QFilter probationFilter = new QFilter("laborrelstatus", "=", 10102020L);
        effectHisFilter.and(probationFilter);
        effectHisFilter.and(HRHistoryHelper.getScheduleEffectHisFilter());
        HRBaseServiceHelper empEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empentrelhis");
        DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});

        // An empty result aborts the whole batch before anything is written.
        if(oldEffectHisDys == null || oldEffectHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以转正的员工！", "PersonnelChangeService_1", "hr-hers-business", new Object[0]));
        }else {
            // 判断查询结果员工数量是否一致
            List<Long> errorEmployeeList = new ArrayList<Long>(oldEffectHisDys.length);
            Map<Long, DynamicObject> oldEffectHisMap = new HashMap<Long, DynamicObject>(oldEffectHisDys.length);
            for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
                long oldEmployeeId = oldEffectHisDy.getLong("employee.id");
                // A returned row whose employee is not among the bill employees is collected, and
                // the batch then fails listing those ids.
                if (!employeeList.contains(oldEmployeeId)) {
                    errorEmployeeList.add(oldEmployeeId);
                }
                // If one employee has several matching rows, later rows overwrite earlier ones, so
                // the last loaded row is the one edited.
                oldEffectHisMap.put(oldEffectHisDy.getLong("employee.id"), oldEffectHisDy);
            }
            if (errorEmployeeList.size() > 0) {
                throw new KDBizException(ResManager.loadKDString("存在无法转正的企业人员：", "PersonnelChangeService_2", "hr-hers-business", new Object[0]) + errorEmployeeList);
            }

            DynamicObjectCollection empentrels = new DynamicObjectCollection();
            for (int i = 0; i < regBillOjbs.length; i++) {
                DynamicObject regBillOjb = regBillOjbs[i];
                long employeeId = regBillOjb.getLong("bemployee.id");
                Date effectDate = regBillOjb.getDate("effectdate");
                // If a bill's employee has no matching history the batch is aborted with that
                // employee id appended to the message.
                DynamicObject oldEffectHisDy = oldEffectHisMap.get(employeeId);
                if (oldEffectHisDy == null) {
                    throw new KDBizException(ResManager.loadKDString("存在无法转正的企业人员：", "PersonnelChangeService_2", "hr-hers-business", new Object[0]) + employeeId);
                }
                // Both bsed and regulardate take the bill's effective date.
                oldEffectHisDy.set("bsed", effectDate);
                oldEffectHisDy.set("regulardate", effectDate);
                // Rows are only collected inside the loop and saved in one call after it, so a
                // missing employee on any bill throws before any row is saved.
                empentrels.add(oldEffectHisDy);
            }
            //保存企业人员时间切片数据
            if (!empentrels.isEmpty())
                EmpEntRelService.getInstance().batchUpdateHis(empentrels);
        }

        // 记变动记录
        fileChangeOperation(regBillOjbs, billEventMap, eventIds);
    }

    /**
     * 变动记录
     * @param regBillOjbs 转正申请单集合
     * @param billEventMap 单据事件集合
     * @param eventIds 事件id集合
     */
    public static void fileChangeOperation(DynamicObject[] regBillOjbs, Map<Long, DynamicObject> billEventMap, List<Long> eventIds) {
        // Builds one change-record map per bill with getFileChangeMap, naming hers_empentrelhis as
        // the changed entity, hers_regbasebill and hers_regbillevent as bill and event entities
        // and pchgcls_regular as the change class, then writes all maps in one
        // batchUpdateChangeRecord call with the event ids.
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(regBillOjbs.length);
        for (DynamicObject regBillOjb : regBillOjbs) {
            Long billId = regBillOjb.getLong("id");
            Long personId = regBillOjb.getLong("person.id");
            String billNo = regBillOjb.getString("billno");
            // Requires an event for every bill id; a bill without a status "0" event gives null
            // here and the next line throws a NullPointerException.
            DynamicObject event = billEventMap.get(billId);
            long eventId = event.getLong("id");
            List<String> changeEntityList = new ArrayList<>();
            changeEntityList.add("hers_empentrelhis");
            Map<String, Object> fileChgMap = changeService.getFileChangeMap( billNo, eventId, changeEntityList, personId, billId, "hers_regbasebill", "hers_regbillevent", "pchgcls_regular");
            fileChgRedList.add(fileChgMap);
        }
        changeService.batchUpdateChangeRecord(fileChgRedList, eventIds);
    }
    /**
     * 保存并生效试用期信息历史集合处理
     * @param billDys 转正申请单
     */
    public static void saveAndEffectEmpProbationHisBatch(DynamicObject[] billDys) {
        // Null or empty input fails with a business exception before any query.
        if (billDys == null || billDys.length < 1) {
            throw new KDBizException(ResManager.loadKDString("转正申请单不存在！", "ReguarEventServiceHelper_0", "hr-hers-business", new Object[0]));
        }
        int billDysCount = billDys.length;
        Long[] billIds = new Long[billDys.length];
        List<Long> employeeList = new ArrayList<Long>(billDysCount);
        //key-员工id，value-转正申请单
        Map<Long, DynamicObject> regMap = new HashMap<>(billDysCount);
        int index = -1;
        for (DynamicObject billDy : billDys) {
            index++;
            // Every bill contributes its id, but a bill with no bemployee is left out of
            // employeeList and regMap; two bills for the same employee leave the later bill in
            // regMap.
            billIds[index] = billDy.getLong("id");
            DynamicObject employeeObj = billDy.getDynamicObject("bemployee");
            if(null != employeeObj) {
                Long employeeId = employeeObj.getLong("id");
                employeeList.add(employeeId);
                regMap.put(employeeId, billDy);
            }
        }
        //获取剔除终止事件id的map（key-单据id，value-事件id）
        Map<Long, Long> entryEventMap = getRegEventIds("hers_regbillevent", billIds);
        // Exactly one surviving event per bill is required: for example 3 bills where one has only
        // "-1"/"-2" events give a map of size 2 and the call fails.
        if (entryEventMap.size() != billIds.length)
            throw new KDBizException(ResManager.loadKDString("获取事务异常！", "ReguarEventServiceHelper_1", "hr-hers-business", new Object[0]));

        // Loads only rows with datastatus "1" for the bill employees.
        DynamicObject[] empProbationHisObjs = empProbationHisServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "in", employeeList),
                new QFilter("datastatus", "=", "1")});
        // Row count must equal the employee list size, so 2 employees with 3 active rows fails
        // just as 2 employees with 1 row does.
        if (empProbationHisObjs.length != employeeList.size())
            throw new KDBizException(ResManager.loadKDString("不存在生效中的试用期信息！", "ReguarEventServiceHelper_2", "hr-hers-business", new Object[0]));
        DynamicObjectCollection hisDyCol = new DynamicObjectCollection();
        for (int i = 0; i < empProbationHisObjs.length; i++) {
            DynamicObject empProbationHisDy = empProbationHisObjs[i];
            DynamicObject billDy = regMap.get(empProbationHisDy.getLong("employee.id"));
            // A row whose employee has no bill in regMap is skipped.
            if (null == billDy) continue;
            Date effectdate = billDy.getDate("effectdate");
            DynamicObject regcommentObj = billDy.getDynamicObject("regcomment");
            // Comment and category are copied as their name strings and only when the bill has
            // them; otherwise the row keeps its current value.
            if (null != regcommentObj)
                empProbationHisDy.set("regcomment", regcommentObj.getString("name"));//转正意见
            empProbationHisDy.set("realregulardate", effectdate);
            //保存转正申请单编号
            empProbationHisDy.set("number", billDy.getString("billno"));
            empProbationHisDy.set("regstatus", billDy.getString("regstatus"));
            DynamicObject regCategoryObject = billDy.getDynamicObject("regcategory");
            if (null != regCategoryObject)
                //转正类别
                empProbationHisDy.set("regcategory", regCategoryObject.getString("name"));
            //事物id
            empProbationHisDy.set("ce", entryEventMap.get(billDy.getLong("id")));
            hisDyCol.add(empProbationHisDy);
        }
        // All edited rows are saved and made effective together in one call.
        if (!hisDyCol.isEmpty())
            empProbationAttachService.batchSaveAndEffectDataHis(hisDyCol);
    }

    /**
     * 转正对员工在职信息及试用期有效信息进行保存并生效
     * @param billDy 转正申请单
     */
    public static void saveAndEffectPersonFile(DynamicObject[] billDy){
        // Employment history is handled first, then probation history; the second step re-queries
        // events and may throw after the first has already run.
        PersonnelChangeService.getInstance().saveAndEffectHisForRegular(billDy);
        saveAndEffectEmpProbationHisBatch(billDy);
    }

    /**
     * 转正对员工在职信息生效并对试用期有效信息进行修改
     * @param regBillObjs 转正申请单
     */
    public static void effectPersonFileBatch(DynamicObject[] regBillObjs) {
        //过滤生效日期 > 当前日期的单据
        List<Long> regBillIdList = new ArrayList<Long>(regBillObjs.length);
        // Bills dated after the current moment are skipped for employment history; today's or
        // earlier dates pass, so a bill effective tomorrow is left out.
        for (DynamicObject regObj : regBillObjs) {
            Date effectDate = regObj.getDate("effectdate");
            if (!effectDate.after(new Date())) regBillIdList.add(regObj.getLong("id"));
        }
        if (!regBillIdList.isEmpty()) {
            // Event ids come from PersonnelChangeServiceHelper.getRegEventIds, not from the method
            // of the same name in this class.
            Long[] regEventIds = PersonnelChangeServiceHelper.getRegEventIds("hers_regbillevent", regBillIdList.stream().toArray(Long[]::new));
            PersonnelChangeService.getInstance().effectHisForRegular(regEventIds);
        }
        // Probation history is processed for every bill, including those skipped above for a
        // future effective date.
        effectEmpProbationHis(regBillObjs);
    }

    /**
     * 转正单据ID处理试用期信息
     * @param billId 转正申请单ID
     */
    public static void effectEmpProbationHis(long billId) {
        // The bill is reloaded by id and passed to the batch method; if no bill is found, the
        // empty array makes it throw.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regbasebill");

        QFilter filter = new QFilter("id", "=", billId);
        DynamicObject[] billDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        saveAndEffectEmpProbationHisBatch(billDys);
    }

    /**
     * 转正单据对试用期信息处理
     * @param billDys 转正申请单
     */
    public static void effectEmpProbationHis(DynamicObject[] billDys) {
        saveAndEffectEmpProbationHisBatch(billDys);
    }

    /**
     * 转正事件ID处理员工在职生效信息
     * @param eventId 转正事件ID
     */
    public static void effectPersonFileByEvent(Long eventId) {
        // Employment history is made effective by event id first, then probation history is
        // processed through the event's source bill.
        PersonnelChangeService.getInstance().effectHisForRegular(eventId);
        effectEmpProbationHisByEvent(eventId);
    }

    /**
     * 转正事件ID处理试用期生效信息
     * @param eventId 转正事件ID
     */
    public static void effectEmpProbationHisByEvent(Long eventId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regbillevent");

        QFilter billFilter = new QFilter("id", "=", eventId);
        // Only the event's sourcebill field is read, and it becomes the bill id for the probation
        // step.
        DynamicObject eventDy = serviceHelper.queryOriginalOne("sourcebill", new QFilter[]{billFilter});
        long billId = eventDy.getLong("sourcebill");
        effectEmpProbationHis(billId);
    }

    /**
     * 废弃员工在职信息
     * @param regBillObjs 转正申请单
     */
    public static void discardRegPersonFileBatch(DynamicObject[] regBillObjs) {
        // Start and end are both logged at error level.
        logger.error("废弃员工档案：" + regBillObjs);
        Long[] billIds = new Long[regBillObjs.length];
        int index = -1;
        for (DynamicObject billDy : regBillObjs) {
            index++;
            billIds[index] = billDy.getLong("id");
        }

        //获取剔除终止事件id的map（key-单据id，value-事件id）
        //获取转正事件
        Map<Long, Long> entryEventMap = getRegEventIds("hers_regbillevent", billIds);
        int eventMapSize = entryEventMap.size();
        // With no remaining events nothing is discarded and the method returns quietly.
        if (eventMapSize == 0) return;
        List<Long> eventList = new ArrayList<Long>(eventMapSize);
        // Only the event ids are passed on; which bill each came from is not used further.
        for (Long eventId : entryEventMap.values()) {
            eventList.add(eventId);
        }
        //作废事件
        PersonnelChangeService.getInstance().discardHisForRegular(eventList.stream().toArray(Long[]::new));
        logger.error("废弃员工档案：" + eventList + "结束");
    }
    /**
     * 获取事物数据，剔除终止事件id
     * @param eventEntity 事务实体
     * @param billIds 单据id集合
     * @return Map  key-单据id，value-事件id
     */
    public static Map<Long, Long> getRegEventIds(String eventEntity, Long[] billIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);

        QFilter billFilter = new QFilter("sourcebill", "in", billIds);
        // Events with status "-1" or "-2" are excluded; if a bill still has several events, the
        // last loaded one overwrites the others, so the map holds one event per bill.
        QFilter statusFilter = new QFilter("status", "not in", new String[]{"-1", "-2"});
        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{billFilter, statusFilter});
        Map<Long, Long> eventMap = new HashMap<Long, Long>(eventDys.length);
        for (DynamicObject eventDy : eventDys) {
            eventMap.put(eventDy.getLong("sourcebill"), eventDy.getLong("id"));
        }
        return eventMap;
    }
    /**
     * 获取单据事物数据，剔除终止事件id
     * @param billIdList 单据id
     * @return Map  key-单据id，value-事件id
     */
    public static Map<Long, Long> getRegEventIdByBillId(List<Long> billIdList) {
        // Same lookup as getRegEventIds but with the event entity fixed and bill ids given as a
        // list.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regbillevent");

        QFilter billFilter = new QFilter("sourcebill", "in", billIdList);
        QFilter statusFilter = new QFilter("status", "not in", new String[]{"-1", "-2"});
        DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{billFilter, statusFilter});
        Map<Long, Long> eventMap = new HashMap<Long, Long>(eventDys.length);
        for (int i = 0; i < eventDys.length; i++) {
            DynamicObject eventDy = eventDys[i];
            eventMap.put(eventDy.getLong("sourcebill"), eventDy.getLong("id"));
        }
        return eventMap;
    }

    /**
     * 根据单据id集和状态过滤事件数据，并按照创建时间降序排序
     * @param billIds 单据id集
     * @param status 事件状态
     * @return DynamicObject[] 事件集合
     */
    public static DynamicObject[] getEventsByBills(List<Long> billIds, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_regbillevent");

        QFilter filter = new QFilter("status", "=", status);
        filter.and(new QFilter("sourcebill", "in", billIds));
        filter.and(new QFilter("sourceentity", "=", "hers_regbasebill"));
        // Only these fields are requested, sorted by createtime descending so the newest event per
        // bill comes first.
        DynamicObject[] eventDys = serviceHelper.query("sourcebill,sourcebillentry,status,createtime", new QFilter[]{filter}, "createtime desc");
        return eventDys;
    }
}
