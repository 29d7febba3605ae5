/*
 * Records personnel-change history across the employee, company, department, position,
 * org-relation-all, job, entry relation and non-entry relation history entities, and for
 * retirement the retire file and ErMan file as well. It covers part-time start and end,
 * regularization, intra-company and cross-company transfer out and in, quit and retirement. Each
 * change type has an add method that creates a change event and writes new or ended history
 * versions tagged with that event id in field "ce". Later an effect or discard method turns those
 * versions effective or discarded by the same event id, and sets the event status and the file
 * change records to "1" or "-1". All types but retirement also have a save-and-effect method that
 * does both steps in one pass with status "1". Batch variants gather rows and parameter maps per
 * bill and call each entity service once. The class is used through the single instance from
 * getInstance.
 */
package kd.hr.hers.business.personnelchange.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.parttime.event.ParttimeWriteFileHelper;
import kd.hr.hers.business.personnelchange.service.attach.perchg.CmpEmpService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.DepEmpService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpEntRelService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpJobRelService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpNonEntRelService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpOrgRelAllService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpPosOrgRelService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmployeeService;
import kd.hr.hers.business.retire.service.RetireEventHelper;
import kd.hr.hers.business.retire.service.RetireEventService;
import kd.hr.hers.business.transfer.event.TransferWriteFileHelper;
import kd.hr.hers.common.parttime.constants.HERSParttimeEndConstants;

/**
 * 人事异动his服务类
 */
public class PersonnelChangeService {
    /**
     * Initial capacities for the HashMaps built below. The 8-slot maps hold the shared end
     * parameters. The 32-slot maps copy those and add their own keys, or collect event ids.
     */
    private static final int MAP_INIT_CAPA_32 = 32;
    private static final int MAP_INIT_CAPA_8 = 8;

    /**
     * Logs the job-relation exceptions that the batch transfer paths catch and swallow, and the
     * JSON serialization errors met while writing page rows.
     */
    private static final Log logger = LogFactory.getLog(PersonnelChangeService.class);

    /**
     * Keys of the end-parameter maps handed to the service batch methods. The transfer batches
     * write "depemp", "cmpemp", "lastworkdate", "personnelchangedate", "event" and "employee" as
     * literal strings equal to these constants. Only KEY_ENDVARIATIONREASON is referenced by name,
     * in the transfer-out batch.
     */
    public static final String KEY_DEPEMP = "depemp";
    public static final String KEY_CMPEMP = "cmpemp";
    public static final String KEY_EMPLOYEE = "employee";
    public static final String KEY_LASTWORKDAY = "lastworkdate";
    public static final String KEY_PERSONNELCHANGEDATE = "personnelchangedate";
    public static final String KEY_EVENT = "event";
    public static final String KEY_ENDVARIATIONREASON = "endvariationreason";

    /**
     * Created eagerly. Because the constructor is private, every caller shares this one object and
     * the entity helpers held in its fields.
     */
    private static final PersonnelChangeService personnelChangeService = new PersonnelChangeService();

    // 雇员信息历史
    private HRBaseServiceHelper employeeHisServiceHelper = new HRBaseServiceHelper("hers_employeehis");
    // 任职单位信息历史
    private HRBaseServiceHelper cmpEmpHisServiceHelper = new HRBaseServiceHelper("hers_cmpemphis");
    // 任职部门信息历史
    private HRBaseServiceHelper depEmpHisServiceHelper = new HRBaseServiceHelper("hers_depemphis");
    // 任职关系信息历史
    private HRBaseServiceHelper empEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empentrelhis");
    // 非任职关系信息历史
    private HRBaseServiceHelper empNonEntRelHisServiceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
    // 任职岗位信息历史
    private HRBaseServiceHelper empPosOrgRelHisServiceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
    // 任职全历史信息历史
    private HRBaseServiceHelper empOrgRelAllHisServiceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");
    // 任职经历信息历史
    private HRBaseServiceHelper empJobRelHisServiceHelper = new HRBaseServiceHelper("hers_empjobrelhis");


    /**
     * Private, so instances come only through getInstance.
     */
    private PersonnelChangeService() {
    }

    public static PersonnelChangeService getInstance() {
        return personnelChangeService;
    }

    /**
     * Scheduled part-time start. It creates a status "0" event on hers_partbillevent and builds
     * new department, position and org-relation-all versions from the bill under that event. Each
     * version is added but not effected, and a status "0" file change record lists the three
     * entities. The position and org-relation-all rows take the department row's "bo", so the
     * department row must be generated and stored first.
     */
    public void addNewHisForParttime(DynamicObject billDy) {
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        // Becomes the page list of the file change record. addFileChangeRecord turns it into a
        // set, so neither order nor repeats matter there.
        List<String> changeEntityList = new ArrayList<>(16);
        // 生成兼职异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_partbillevent", "hers_baseparttimebill");
        // 任职部门
        DynamicObject depEmpHisDy = ParttimeWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper, false);
        // Added but not effected. effectHisForParttime or discardHisForParttime later finds this
        // row again through the event id stored in it.
        DepEmpService.getInstance().addNewBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        DynamicObject empPosOrgRelHisDy = ParttimeWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper, depEmpHisDy.getLong("bo"));
        EmpPosOrgRelService.getInstance().addNewBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        DynamicObject empOrgRelAllHisDy = ParttimeWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper, depEmpHisDy.getLong("bo"));
        EmpOrgRelAllService.getInstance().addNewBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");

        // Stored with datastatus "0". The effect or discard step later moves every record with
        // this event id to "1" or "-1".
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId, "hers_baseparttimebill",
                "hers_partbillevent", "pchgcls_parttime");
    }

    /**
     * Effects the three new versions that addNewHisForParttime wrote for this event. The add step
     * only created new versions, so only the BoDataHis variants are called. The event id must be
     * the one created by that add step.
     */
    public void effectHisForParttime(long eventId) {
        // 任职部门
        DepEmpService.getInstance().effectBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectBoDataHis(eventId);
        // Runs only after all three entity services returned. If one of them throws, the event and
        // file change statuses stay as they were.
        updateEventStatus(eventId, "hers_partbillevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");
    }

    /**
     * Mirror of effectHisForParttime: discards the three new versions of the event, then sets the
     * event and its file change records to "-1".
     */
    public void discardHisForParttime(long eventId) {
        // 任职部门
        DepEmpService.getInstance().discardBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardBoDataHis(eventId);
        updateEventStatus(eventId, "hers_partbillevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }


    /**
     * Immediate part-time start. The event is created with status "1", each new version is saved
     * and effected at once, and the file change record is written with status "1". No later effect
     * call is needed.
     */
    public void saveAndEffectHisForParttime(DynamicObject billDy) {
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        List<String> changeEntityList = new ArrayList<>(16);
        // 生成兼职异动事件
        long ceId = generateEffectEvent(billId, "hers_partbillevent", "hers_baseparttimebill");
        // 任职部门
        DynamicObject depEmpHisDy = ParttimeWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper, false);
        DepEmpService.getInstance().saveAndEffectBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        DynamicObject empPosOrgRelHisDy = ParttimeWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper, depEmpHisDy.getLong("bo"));
        EmpPosOrgRelService.getInstance().saveAndEffectBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        DynamicObject empOrgRelAllHisDy = ParttimeWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper, depEmpHisDy.getLong("bo"));
        EmpOrgRelAllService.getInstance().saveAndEffectBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");
        // Written with status "1" because every row above is already effective.
        addEffectFileChangeRecord(billNo, ceId, changeEntityList, personId, billId, "hers_baseparttimebill",
                "hers_partbillevent", "pchgcls_parttime");
    }

    /**
     * Scheduled end of a part-time assignment. It ends the existing department, position and
     * org-relation-all versions linked to bdepemp.id, using lastworkdate and effectdate. No new
     * versions are created, so the effect and discard steps for this type use the DataHis variants
     * rather than BoDataHis.
     */
    public void addNewHisForEndParttime(DynamicObject billDy) {
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        long depEmpId = billDy.getLong("bdepemp.id");

        Date effectDate = billDy.getDate("effectdate");
        Date lastWorkDate = billDy.getDate("lastworkdate");

        List<String> changeEntityList = new ArrayList<>(16);
        // 生成结束兼职异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_endpartevent", "hers_parttimeendbill");

        // 任职部门
        DepEmpService.getInstance().addNewEndDepEmpDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, ceId);
        // Only the position service also receives an end-variation reason,
        // HERSParttimeEndConstants.ENDPARTFILE_REASON, in the call that follows.
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        EmpPosOrgRelService.getInstance().addNewEndEmpPosOrgRelDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, HERSParttimeEndConstants.ENDPARTFILE_REASON, ceId);
        changeEntityList.add("hers_empposorgrelhis");

        // 任职全历史信息
        EmpOrgRelAllService.getInstance().addNewEndEmpOrgRelAllDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId, "hers_parttimeendbill",
                "hers_endpartevent", "pchgcls_endparttime");
    }

    /**
     * Effects the ended versions that addNewHisForEndParttime wrote for this event, then marks the
     * event and its file change records "1".
     */
    public void effectHisForEndParttime(long eventId) {
        // 任职部门
        DepEmpService.getInstance().effectDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectDataHis(eventId);
        updateEventStatus(eventId, "hers_endpartevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");
    }

    /**
     * Discards the ended versions of this end-part-time event and marks the event and its file
     * change records "-1".
     */
    public void discardHisForEndParttime(long eventId) {
        // 任职部门
        DepEmpService.getInstance().discardDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardDataHis(eventId);
        updateEventStatus(eventId, "hers_endpartevent", "-1");

        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }


    /**
     * Immediate end of a part-time assignment. The three existing versions are ended and effected
     * in one pass under a status "1" event, and a status "1" file change record is written.
     */
    public void saveAndEffectHisForEndParttime(DynamicObject billDy) {
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        long depEmpId = billDy.getLong("bdepemp.id");
        Date effectDate = billDy.getDate("effectdate");
        Date lastWorkDate = billDy.getDate("lastworkdate");
        // Literal end-variation reason id, passed only to the position service below.
        long endVariReasonId = 1160L;

        List<String> changeEntityList = new ArrayList<>(16);
        // 生成结束兼职异动事件
        long ceId = generateEffectEvent(billId, "hers_endpartevent", "hers_parttimeendbill");
        // 任职部门
        DepEmpService.getInstance().saveAndEffectEndDepEmpDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_depemphis");

        // 任职岗位
        EmpPosOrgRelService.getInstance().saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, endVariReasonId, ceId);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForParttime(depEmpId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");

        addEffectFileChangeRecord(billNo, ceId, changeEntityList, personId, billId, "hers_parttimeendbill",
                "hers_endpartevent", "pchgcls_endparttime");
    }

    /**
     * 保存或生效转正异动的信息历史
     * @param regBillOjbs  转正申请单数据包
     * @param status 是否生效
     */
    public void hisForRegularBatch(DynamicObject[] regBillOjbs, String status) {
        // An empty array falls to the final else and throws PersonnelChangeService_0. A non-empty
        // array goes through four passes: collect ids, create one event per bill, check that every
        // employee has a matching effective entry relation history, then write the new versions
        // and the file change records.
        if (regBillOjbs.length > 0) {
            // These lists run in the same order as the bill array. Employee ids feed the history
            // query, and bill ids feed the batch event creation.
            List<Long> employeeList = new ArrayList<>(regBillOjbs.length);
            List<Long> regBillIdList = new ArrayList<>(regBillOjbs.length);
            for (DynamicObject regBillOjb : regBillOjbs) {
                employeeList.add(regBillOjb.getLong("bemployee.id"));
                regBillIdList.add(regBillOjb.getLong("id"));
            }
            List<Map<String, Object>> fileChgRedList = new ArrayList<>(regBillOjbs.length);
            // 按生效或暂存传入事件状态
            Map<Long, Long> ceIdMap = generateRegEventBatch(regBillIdList, "hers_regbillevent", "hers_regbasebill", status);
            Map<Long, DynamicObject> oldEffectHisMap = new HashMap<>(MAP_INIT_CAPA_32);
            // 查询试用期人员的有效任职关系历史
            QFilter effectHisFilter = new QFilter("employee", "in", employeeList);
            // The filter requires the employee to be in the bill list, the labor relation status
            // class to be 102010, and the history to be effective. The code relies on and()
            // extending effectHisFilter in place, since it does not keep the return values.
            QFilter probationFilter = new QFilter("laborrelstatus.labrelstatuscls", "=", 102010L);
            effectHisFilter.and(probationFilter);
            effectHisFilter.and(HRHistoryHelper.getEffectHisFilter());
            //有效历史
            DynamicObject[] oldEffectHisDys = empEntRelHisServiceHelper.loadDynamicObjectArray(new QFilter[]{effectHisFilter});
            // A null or empty result means no employee on any bill qualifies, and the else branch
            // throws PersonnelChangeService_1.
            if ((oldEffectHisDys != null) && (oldEffectHisDys.length != 0)) {
                List<Long> errorEmployeeList = new ArrayList<>(regBillOjbs.length);
                for (DynamicObject oldEffectHisDy : oldEffectHisDys) {
                    // Keyed by employee id. If one employee had several matching rows, the one
                    // later in the array is kept.
                    oldEffectHisMap.put(oldEffectHisDy.getLong("employee.id"), oldEffectHisDy);
                }
                // 单据中不在试用期的人员无法转正
                for (Long employeeId : employeeList) {
                    if (!oldEffectHisMap.containsKey(employeeId)) {
                        errorEmployeeList.add(employeeId);
                    }
                }
                // Example: bills for employees 11 and 12, where only 11 has a matching history,
                // throw with the message ending "[12]". No history or file change record is
                // written for either bill.
                if (errorEmployeeList.size() > 0) {
                    throw new KDBizException(ResManager.loadKDString("存在无法转正的企业人员：", "PersonnelChangeService_2", "hr-hers-business", new Object[0])
                            + errorEmployeeList.toString());
                }
                for (int i = 0; i < regBillOjbs.length; i++) {
                    DynamicObject regBillOjb = regBillOjbs[i];
                    long employeeId = regBillOjb.getLong("bemployee.id");
                    Date effectDate = regBillOjb.getDate("effectdate");
                    Long billId = regBillOjb.getLong("id");
                    DynamicObject oldEffectHisDy = oldEffectHisMap.get(employeeId);
                    // Builds a new version from the employee's current effective history. It is
                    // stamped with this bill's event, bsed and regulardate both set to effectdate,
                    // and a laborrelstatus reference to row 10102020 built by
                    // generateDynamicObject.
                    DynamicObject newDataHisDy = HRHistoryHelper.getNewDataHisDy(oldEffectHisDy);
                    newDataHisDy.set("ce", ceIdMap.get(billId));
                    newDataHisDy.set("bsed", effectDate);
                    newDataHisDy.set("regulardate", effectDate);
                    // A new helper for hbss_laborrelstatus is constructed on every iteration.
                    newDataHisDy.set("laborrelstatus", new HRBaseServiceHelper("hbss_laborrelstatus").generateDynamicObject(10102020L, "id"));
                    // Status "1" saves and effects the row at once. Any other value only adds it,
                    // and effectHisForRegular later effects it through the event id.
                    if (HRStringUtils.equals("1", status)) {
                        // 保存并生效任职关系历史
                        EmpEntRelService.getInstance().saveAndEffectDataHis(newDataHisDy);
                    } else {
                        // 新增任职关系历史
                        EmpEntRelService.getInstance().addNewDataHis(newDataHisDy);
                    }
                }
                for (DynamicObject regBillOjb : regBillOjbs) {
                    Long billId = regBillOjb.getLong("id");
                    Long personId = regBillOjb.getLong("person.id");
                    String billNo = regBillOjb.getString("billno");
                    // Each bill gets its own one-entry page list naming hers_empentrelhis.
                    List<String> changeEntityList = new ArrayList<>(regBillOjbs.length);
                    changeEntityList.add("hers_empentrelhis");
                    Map<String, Object> fileChgMap = getFileChangeMap(billNo, ceIdMap.get(billId), changeEntityList, personId, billId, "hers_regbasebill",
                            "hers_regbillevent", "pchgcls_regular");
                    fileChgRedList.add(fileChgMap);
                }
                // getFileChangeMap gives every map datastatus "0". The effect branch overwrites
                // that with "1" in the same maps before saving.
                if (HRStringUtils.equals("1", status)) {
                    batchAddEffectFileChangeRecord(fileChgRedList);
                } else {
                    batchAddSEFileChangeRecord(fileChgRedList);
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("无可以转正的员工！", "PersonnelChangeService_1", "hr-hers-business", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请填写转正申请单！", "PersonnelChangeService_0", "hr-hers-business", new Object[0]));
        }
    }

    /**
     * Scheduled regularization. The events and the file change records start with status "0".
     */
    public void addNewHisForRegular(DynamicObject[] regBillOjbs) {
        hisForRegularBatch(regBillOjbs, "0");
    }

    /**
     * Immediate regularization. The events and the file change records get status "1", and each
     * new entry relation version is saved and effected at once.
     */
    public void saveAndEffectHisForRegular(DynamicObject[] regBillOjbs) {
        hisForRegularBatch(regBillOjbs, "1");
    }

    /**
     * Effects the entry relation version of one regularization event, then sets that event and its
     * file change records to "1".
     */
    public void effectHisForRegular(Long eventId) {
        // 任职关系
        EmpEntRelService.getInstance().effectDataHis(eventId);
        // 事件表
        updateEventStatus(eventId, "hers_regbillevent", "1");
        // 更新文件异动表
        updateFileChangeRecordStatus(eventId, "1");
    }

    /**
     * Effects each event's entry relation version one at a time. The event and file change
     * statuses are then updated with one "in" query each.
     */
    public void effectHisForRegular(Long[] eventIds) {
        for (long eventId : eventIds) {
            // 任职关系
            EmpEntRelService.getInstance().effectDataHis(eventId);
        }
        // 事件表
        updateEventStatus(eventIds, "hers_regbillevent", "1");
        // 更新文件异动表
        batchUpdateFileChangeRecordStatus(eventIds, "1");
    }

    /**
     * Discards the entry relation version of one regularization event and sets the event and its
     * file change records to "-1".
     */
    public void discardHisForRegular(Long eventId) {
        // 任职关系
        EmpEntRelService.getInstance().discardDataHis(eventId);
        // 事件表
        updateEventStatus(eventId, "hers_regbillevent", "-1");
        // 更新文件异动表
        updateFileChangeRecordStatus(eventId, "-1");
    }

    /**
     * Array form of discard: one service call per event, then one status update for all events and
     * one for all their file change records.
     */
    public void discardHisForRegular(Long[] eventIds) {
        for (long eventId : eventIds) {
            // 任职关系
            EmpEntRelService.getInstance().discardDataHis(eventId);
        }
        // 事件表
        updateEventStatus(eventIds, "hers_regbillevent", "-1");
        // 更新文件异动表
        batchUpdateFileChangeRecordStatus(eventIds, "-1");
    }

    /**
     * 调岗定时生效生成有效历史
     * @param billDy
     */
    public void addNewHisForTransfer(DynamicObject billDy) {
        // Each entity name goes into the list twice, once for the ended version and once for the
        // new one, and addFileChangeRecord collapses the repeats. Example: without a job change
        // the list holds 6 names and the page row stores 3. With a job change and a generated job
        // row it holds 8 names and the page row stores 4.
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = billDy.getLong("id");
        long bEmployeeId = billDy.getLong("bemployee.id");
        // ptransferoutdate is the change date. Together with lastworkday it determines the end of
        // the current versions.
        Date transferDate = billDy.getDate("ptransferoutdate");
        Date lastWorkDate = billDy.getDate("lastworkday");
        long personId = billDy.getLong("person.id");
        long bDepempId = billDy.getLong("bdepemp.id");

        // 生成调动异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_transferevent", "hers_intratransferbill");

        //新增历史前先刷有效历史的结束日期
        // 任职部门
        DepEmpService.getInstance().addNewEndDepEmpDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        EmpPosOrgRelService.getInstance().addNewEndEmpPosOrgRelDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().addNewEndEmpOrgRelAllDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");
        // 任职部门
        DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper);
        DepEmpService.getInstance().addNewBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper);
        EmpPosOrgRelService.getInstance().addNewBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper);
        EmpOrgRelAllService.getInstance().addNewBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");
        // 调岗异动任职经历
        if (billDy.getBoolean("isjobchange")) {
            //刷有效历史的结束日期
            EmpJobRelService.getInstance().addNewEndEmpJobRelDataHis(bEmployeeId, billDy.getDate("ptransferoutdate"), ceId);
            changeEntityList.add("hers_empjobrelhis");

            // generateJobRel may return null. Then only the ended job version exists under this
            // event, and hers_empjobrelhis appears once in the list.
            DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(billDy, ceId, empJobRelHisServiceHelper);
            if (null != empJobRelHisDy) {
                EmpJobRelService.getInstance().addNewBoDataHis(empJobRelHisDy);
                changeEntityList.add("hers_empjobrelhis");
            }
        }

        String billNo = billDy.getString("billno");
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId,
                "hers_intratransferbill", "hers_transferevent", "pchgcls_transfer");
    }

    /**
     * 批量调动插入人员信息历史
     * @param billDys 调动申请单数据包
     */
    public void batchAddNewHisForTransfer(DynamicObject[] billDys) {
        // The loop creates one event per bill (one save each) and collects end-parameter maps and
        // new rows. After the loop, each entity is written with one batch call per step for all
        // bills together.
        List<Map<String, Object>> commonEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> jobRelEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> empPosEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> empPosAllEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(billDys.length);
        DynamicObjectCollection depemps = new DynamicObjectCollection();
        DynamicObjectCollection empPoses = new DynamicObjectCollection();
        DynamicObjectCollection empPosAlls = new DynamicObjectCollection();
        DynamicObjectCollection empJobRels = new DynamicObjectCollection();
        for (DynamicObject billDy : billDys) {
            long billId = billDy.getLong("id");
            long bEmployeeId = billDy.getLong("bemployee.id");
            Date transferDate = billDy.getDate("ptransferoutdate");
            Date lastWorkDate = billDy.getDate("lastworkday");
            long personId = billDy.getLong("person.id");
            long bDepempId = billDy.getLong("bdepemp.id");

            // 生成调动异动事件
            long ceId = generateSchedulEffectEvent(billId, "hers_transferevent", "hers_intratransferbill");

            // 批量刷
            Map<String,Object> commonParams = new HashMap<>(MAP_INIT_CAPA_8);
            // Shared end parameters: the department assignment, last work day, change date and
            // event. The position and org-relation-all maps copy these and add their own
            // end-variation reason.
            commonParams.put("depemp",bDepempId);
            commonParams.put("lastworkdate",lastWorkDate);
            commonParams.put("personnelchangedate",transferDate);
            commonParams.put("event",ceId);
            commonEndParamList.add(commonParams);

            Map<String,Object> empPosParams = new HashMap<>(MAP_INIT_CAPA_32);
            empPosParams.putAll(commonParams);
            // The position service receives the numeric reason 1040. The org-relation-all service
            // instead receives the localized text stored under resource key
            // TransferWriteFileHelper_0.
            empPosParams.put("endvariationreason",1040L);
            empPosEndParamList.add(empPosParams);

            Map<String,Object> empPosAllParams = new HashMap<>(MAP_INIT_CAPA_32);
            empPosAllParams.putAll(commonParams);
            empPosAllParams.put("endvariationreason",ResManager.loadKDString("调动", "TransferWriteFileHelper_0", "hr-hers-business", new Object[0]));
            empPosAllEndParamList.add(empPosAllParams);


            // 新增调岗人员信息历史
            List<String> changeEntityList = new ArrayList<>(billDys.length);
            // 任职部门
            DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper);
            depemps.add(depEmpHisDy);
            changeEntityList.add("hers_depemphis");
            // 任职岗位
            DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper);
            empPoses.add(empPosOrgRelHisDy);
            // 任职全历史信息
            DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper);
            empPosAlls.add(empOrgRelAllHisDy);
            // Both names are added once, after their rows are built. batchAddFileChangeRecord
            // stores the page list as given, so repeated names would be kept there.
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");
            // 调岗异动任职经历
            if (billDy.getBoolean("isjobchange")) {
                //刷新有效历史
                if (null != billDy.getDynamicObject("bjob")) {
                    // The current job relation is ended only when the bill has a bjob, and that
                    // check also decides whether hers_empjobrelhis enters the page list. The new
                    // job row depends only on generateJobRel returning non-null.
                    Map<String,Object> jobRelParams = new HashMap<>(MAP_INIT_CAPA_32);
                    jobRelParams.putAll(commonParams);
                    jobRelParams.put("employee",bEmployeeId);
                    jobRelEndParamList.add(jobRelParams);
                    changeEntityList.add("hers_empjobrelhis");
                }
                DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(billDy, ceId, empJobRelHisServiceHelper);
                if (null != empJobRelHisDy) {
                    empJobRels.add(empJobRelHisDy);
                }
            }
            String billNo = billDy.getString("billno");
            Map<String, Object> fileChgMap = getFileChangeMap(billNo, ceId, changeEntityList, personId, billId,
                    "hers_intratransferbill", "hers_transferevent", "pchgcls_transfer");
            fileChgRedList.add(fileChgMap);
        }

        // 刷新任职部门历史
        DepEmpService.getInstance().batchAddNewEndDepEmpDataHisByDepEmpForPri(commonEndParamList);
        // 新增调岗人员任职部门历史
        DepEmpService.getInstance().batchAddNewBoDataHis(depemps);

        // 刷新任职岗位历史
        EmpPosOrgRelService.getInstance().batchAddNewEndEmpPosOrgRelDataHisByDepEmpForPri(empPosEndParamList);

        // 刷新任职全历史信息
        EmpOrgRelAllService.getInstance().batchAddNewEndEmpOrgRelAllDataHisByDepEmpForPri(empPosAllEndParamList);

        // 新增调岗人员任职岗位历史
        EmpPosOrgRelService.getInstance().batchAddNewBoDataHis(empPoses);

        // 新增调岗人员任职全历史信息
        EmpOrgRelAllService.getInstance().batchAddNewBoDataHis(empPosAlls);

        // The end calls run before the add calls for department, position and org-relation-all.
        // The two job relation steps are skipped when their list is empty. A KDBizException from
        // either is logged and swallowed, so the file change records are still written.
        try {
            if (!jobRelEndParamList.isEmpty()) {
                EmpJobRelService.getInstance().batchAddNewEndEmpJobRelDataHis(jobRelEndParamList);
            }
            if (!empJobRels.isEmpty()) {
                // 新增调岗人员任职经历
                EmpJobRelService.getInstance().batchAddNewBoDataHis(empJobRels);
            }
        } catch (KDBizException e) {
            logger.error("dirty data detected!", e);
        }
        // 插入文件异动
        batchAddSEFileChangeRecord(fileChgRedList);
    }


    /**
     * 调岗有效版本信息生效数据
     * @param eventId 事件id
     * @param isJobChange 是否有任职经历
     */
    public void effectHisForTransfer(Long eventId, boolean isJobChange) {
        // 任职部门
        DepEmpService.getInstance().effectDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectDataHis(eventId);
        // 任职部门
        DepEmpService.getInstance().effectBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectBoDataHis(eventId);
        // Job relation versions are effected only when the caller reports a job change. As with
        // the other entities, the ended version (DataHis) is effected before the new one
        // (BoDataHis).
        if (isJobChange) {
            // 任职经历
            EmpJobRelService.getInstance().effectEmpJobRelDataHis(eventId);
            // 任职经历
            EmpJobRelService.getInstance().effectEmpJobRelBoDataHis(eventId);
        }
        // 事件表
        updateEventStatus(eventId, "hers_transferevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");
    }

    /**
     * 批量调岗有效版本信息生效数据
     * @param eventIdList  事件id
     * @param eventJobBeforeIds 需生效原任职经历的事件id
     * @param eventJobAfterIds 需生效新任职经历的事件id
     */
    public void batchEffectHisForTransfer(List<Long> eventIdList, List<Long> eventJobBeforeIds, List<Long> eventJobAfterIds) {

        // With no event ids nothing is written. The two job lists are checked separately further
        // down, and an empty list only skips its own call.
        if (eventIdList.isEmpty()) {
            logger.info("eventIds is empty");
            return;
        }
        // 任职部门
        DepEmpService.getInstance().batchEffectDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchEffectDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchEffectDataHis(eventIdList);
        // 任职部门
        DepEmpService.getInstance().batchEffectBoDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchEffectBoDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchEffectBoDataHis(eventIdList);
        // 任职经历
        try {
            // The before-ids effect ended job versions and the after-ids effect new job versions.
            // A KDBizException here is logged with its stack trace, and the event and file change
            // statuses are still set to "1".
            if (!eventJobBeforeIds.isEmpty()) {
                EmpJobRelService.getInstance().batchEffectEmpJobRelDataHis(eventJobBeforeIds);
            }
            if (!eventJobAfterIds.isEmpty()) {
                EmpJobRelService.getInstance().batchEffectEmpJobRelBoDataHis(eventJobAfterIds);
            }
        } catch (KDBizException e) {
            logger.error("No change in EmpJobRel", e);
        }

        // 事件表
        batchUpdateEventStatus(eventIdList, "hers_transferevent", "1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIdList, "1");
    }

    /**
     * 废弃调岗有效版本
     * @param eventId 事件id
     * @param isJobChange 是否有任职经历
     */
    public void discardHisForTransfer(Long eventId, boolean isJobChange) {
        // 任职部门
        DepEmpService.getInstance().discardDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardDataHis(eventId);
        // 任职部门
        DepEmpService.getInstance().discardBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardBoDataHis(eventId);
        // 任职经历
        EmpJobRelService.getInstance().discardEmpJobRelDataHis(eventId);
        // 任职经历
        EmpJobRelService.getInstance().discardEmpJobRelBoDataHis(eventId);
        // 事件表
        updateEventStatus(eventId, "hers_transferevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }


    /**
     * 批量废弃调岗有效版本
     */
    public void batchDiscardHisForTransfer(List<Long> eventIds, List<Long> eventJobBeforeIds, List<Long> eventJobAfterIds) {
        // An empty list returns before any service call. Otherwise this mirrors
        // batchEffectHisForTransfer and ends by setting the statuses to "-1".
        if (eventIds.isEmpty()) {
            logger.info("eventIds is empty");
            return;
        }
        // 任职部门
        DepEmpService.getInstance().batchDiscardDataHis(eventIds);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchDiscardDataHis(eventIds);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchDiscardDataHis(eventIds);
        // 任职部门
        DepEmpService.getInstance().batchDiscardBoDataHis(eventIds);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchDiscardBoDataHis(eventIds);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchDiscardBoDataHis(eventIds);
        // 任职经历
        try {
            // A KDBizException from either job relation discard is logged at info level without
            // the exception, and the statuses below still become "-1".
            if (!eventJobBeforeIds.isEmpty()) {
                EmpJobRelService.getInstance().batchDiscardEmpJobRelDataHis(eventIds);
            }
            if (!eventJobAfterIds.isEmpty()) {
                EmpJobRelService.getInstance().batchDiscardEmpJobRelBoDataHis(eventIds);
            }
        } catch (KDBizException e) {
            logger.info("No change in EmpJobRel");
        }
        // 事件表
        batchUpdateEventStatus(eventIds, "hers_transferevent", "-1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIds, "-1");
    }

    /**
     * 调岗保存生效信息历史
     * @param changeDy 人员变动数据
     */
    public void saveAndEffectHisForTransfer(DynamicObject changeDy) {
        // Immediate intra-company transfer under a status "1" event. For department, position and
        // org-relation-all, the ended version for bdepemp.id is saved and effected before the new
        // version. Each name enters the list once, and hers_empjobrelhis is listed whenever
        // isjobchange is true, even if no new job row is generated.
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = changeDy.getLong("id");
        Date transferDate = changeDy.getDate("ptransferoutdate");
        Date lastWorkDate = changeDy.getDate("lastworkday");
        long bDepempId = changeDy.getLong("bdepemp.id");
        long ceId = generateEffectEvent(billId, "hers_transferevent", "hers_intratransferbill");
        // 任职部门
        DepEmpService.getInstance().saveAndEffectEndDepEmpDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(changeDy, ceId, depEmpHisServiceHelper);
        DepEmpService.getInstance().saveAndEffectBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");

        // 任职岗位
        EmpPosOrgRelService.getInstance().saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(changeDy, ceId, empPosOrgRelHisServiceHelper);
        EmpPosOrgRelService.getInstance().saveAndEffectBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");

        // 任职全历史信息
        EmpOrgRelAllService.getInstance().saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(changeDy, ceId, empOrgRelAllHisServiceHelper);
        EmpOrgRelAllService.getInstance().saveAndEffectBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");

        // 任职经历
        if (changeDy.getBoolean("isjobchange")) {
            // The job relation is ended by bemployee.id with the transfer date. A new job row is
            // saved only when generateJobRel returns one.
            EmpJobRelService.getInstance().saveAndEffectEndEmpJobRelDataHis(changeDy.getLong("bemployee.id"), transferDate, ceId);
            changeEntityList.add("hers_empjobrelhis");
            DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(changeDy, ceId, empJobRelHisServiceHelper);
            if (null != empJobRelHisDy) {
                EmpJobRelService.getInstance().saveAndEffectBoDataHis(empJobRelHisDy);
            }
        }
        addEffectFileChangeRecord(changeDy.getString("billno"), ceId, changeEntityList, changeDy.getLong("person.id"), billId,
                "hers_intratransferbill", "hers_transferevent", "pchgcls_transfer");
    }


    /**
     * 跨公司调出定时生效：结束原任职单位、任职部门、任职岗位、任职全历史信息
     * @param billDy 跨公司调动异动单据
     */
    public void addNewHisForTransferOut(DynamicObject billDy) {
        // 存放人员变动实体，供存入文件异动时使用
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        Date transferDate = billDy.getDate("ptransferoutdate");
        Date lastWorkDate = billDy.getDate("lastworkday");
        // The company assignment id drives the ending of the company version, and the department
        // assignment id drives the other three. Only ended versions are created, so
        // effectHisForTransferOut and discardHisForTransferOut use the DataHis variants.
        long bCmpempId = billDy.getLong("bcmpemp.id");
        long bDepempId = billDy.getLong("bdepemp.id");
        // 生成调动异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_transferoutevent", "hers_crosstransferbill");

        // 刷新任职单位历史
        CmpEmpService.getInstance().addNewEndCmpEmpDataHisByCmpEmp(bCmpempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_cmpemphis");
        // 任职部门
        DepEmpService.getInstance().addNewEndDepEmpDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        EmpPosOrgRelService.getInstance().addNewEndEmpPosOrgRelDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().addNewEndEmpOrgRelAllDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");

        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId,
                "hers_crosstransferbill", "hers_transferoutevent", "pchgcls_transferout");
    }

    /**
     * 批量跨公司调出定时生效：结束原任职单位、任职部门、任职岗位、任职全历史信息
     * @param billDys 跨公司调动异动单据列表
     */
    public void batchAddNewHisForTransferOut(DynamicObject[] billDys) {
        // The same end parameters as the single path, collected per bill. commonParams carries
        // both depemp and cmpemp, so the company and department services can take the same list.
        List<Map<String, Object>> commonEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> empPosEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> empPosAllEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(billDys.length);
        for (DynamicObject billDy : billDys) {
            // 存放人员变动实体，供存入文件异动时使用
            List<String> changeEntityList = new ArrayList<>(16);
            long billId = billDy.getLong("id");
            long personId = billDy.getLong("person.id");
            Date transferDate = billDy.getDate("ptransferoutdate");
            Date lastWorkDate = billDy.getDate("lastworkday");
            long bCmpempId = billDy.getLong("bcmpemp.id");
            long bDepempId = billDy.getLong("bdepemp.id");
            // 生成调动异动事件
            long ceId = generateSchedulEffectEvent(billId, "hers_transferoutevent", "hers_crosstransferbill");

            // 批量
            Map<String, Object> commonParams = new HashMap<>(MAP_INIT_CAPA_8);
            commonParams.put("depemp", bDepempId);
            commonParams.put("cmpemp", bCmpempId);
            commonParams.put("lastworkdate", lastWorkDate);
            commonParams.put("personnelchangedate", transferDate);
            commonParams.put("event", ceId);
            commonEndParamList.add(commonParams);
            // 任职岗位历史
            Map<String, Object> empPosParams = new HashMap<>(MAP_INIT_CAPA_32);
            empPosParams.putAll(commonParams);
            // KEY_ENDVARIATIONREASON equals "endvariationreason", the key the intra-company
            // transfer batch writes as a literal.
            empPosParams.put(KEY_ENDVARIATIONREASON, 1040L);
            empPosEndParamList.add(empPosParams);

            Map<String,Object> empPosAllParams = new HashMap<>(MAP_INIT_CAPA_32);
            empPosAllParams.putAll(commonParams);
            empPosAllParams.put(KEY_ENDVARIATIONREASON, ResManager.loadKDString("调动", "TransferWriteFileHelper_0", "hr-hers-business", new Object[0]));
            empPosAllEndParamList.add(empPosAllParams);

            changeEntityList.add("hers_cmpemphis");
            changeEntityList.add("hers_depemphis");
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");

            String billNo = billDy.getString("billno");
            Map<String, Object> fileChgMap = getFileChangeMap(billNo, ceId, changeEntityList, personId, billId,
                    "hers_crosstransferbill", "hers_transferoutevent", "pchgcls_transferout");
            fileChgRedList.add(fileChgMap);
        }
        // Company versions are ended first, then department, position and org-relation-all, each
        // with one batch call for all bills.
        CmpEmpService.getInstance().batchAddNewEndCmpEmpDataHisByCmpEmp(commonEndParamList);
        // 刷新任职部门历史
        DepEmpService.getInstance().batchAddNewEndDepEmpDataHisByDepEmpForPri(commonEndParamList);
        // 刷新任职岗位历史
        EmpPosOrgRelService.getInstance().batchAddNewEndEmpPosOrgRelDataHisByDepEmpForPri(empPosEndParamList);

        // 刷新任职全历史信息
        EmpOrgRelAllService.getInstance().batchAddNewEndEmpOrgRelAllDataHisByDepEmpForPri(empPosAllEndParamList);

        // Calls batchAddFileChangeRecord directly, so each record keeps the datastatus "0" that
        // getFileChangeMap set, as the SE variant would write.
        batchAddFileChangeRecord(fileChgRedList);
    }

    /**
     * 跨公司异动有效版本信息生效数据
     * @param eventId 事件id
     */
    public void effectHisForTransferOut(Long eventId) {


        // 任职单位信息历史
        CmpEmpService.getInstance().effectDataHis(eventId);
        // 任职部门
        DepEmpService.getInstance().effectDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectDataHis(eventId);

        // Runs after the company, department, position and org-relation-all ended versions of the
        // event have been effected.
        updateEventStatus(eventId, "hers_transferoutevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");

    }

    /**
     * 跨公司异动有效版本信息批量生效数据
     * @param eventIdList 事件id
     */
    public void batchEffectHisForTransferOut(List<Long> eventIdList) {

        // 任职单位信息历史
        CmpEmpService.getInstance().batchEffectDataHis(eventIdList);
        // 任职部门
        DepEmpService.getInstance().batchEffectDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchEffectDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchEffectDataHis(eventIdList);

        // All events and their file change records are set to "1" after the four batch effects. No
        // empty-list check is made on this path.
        batchUpdateEventStatus(eventIdList, "hers_transferoutevent", "1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIdList, "1");

    }

    /**
     * 废弃跨公司异动有效版本
     * @param eventId 事件id
     */
    public void discardHisForTransferOut(Long eventId) {

        // Logs the event id before discarding its company, department, position and
        // org-relation-all ended versions.
        logger.info("废弃调动产生的历史,eventId:" + eventId);
        // 任职单位信息历史
        CmpEmpService.getInstance().discardDataHis(eventId);
        // 任职部门
        DepEmpService.getInstance().discardDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardDataHis(eventId);
        updateEventStatus(eventId, "hers_transferoutevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");

    }


    /**
     * 批量废弃跨公司异动有效版本
     * @param eventIdList 事件id
     */
    public void batchDiscardHisForTransferOut(List<Long> eventIdList) {
        if (eventIdList.isEmpty()) {
            logger.info("eventIds is empty");
            return;
        }
        // Reached only with a non-empty list, and logs every event id at once.
        logger.info("废弃调动产生的历史,eventId:" + eventIdList.toString());
        // 任职单位信息历史
        CmpEmpService.getInstance().batchDiscardDataHis(eventIdList);
        // 任职部门
        DepEmpService.getInstance().batchDiscardDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchDiscardDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchDiscardDataHis(eventIdList);

        batchUpdateEventStatus(eventIdList, "hers_transferoutevent", "-1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIdList, "-1");
    }

    /**
     * 跨公司调动保存生效信息历史
     * @param changeDy 变动数据包
     */
    public void saveAndEffectHisForTransferOut(DynamicObject changeDy) {
        // Immediate transfer out under a status "1" event. Unlike department, position and
        // org-relation-all, which use service calls, the company part is done inline here.
        long billId = changeDy.getLong("id");
        Date transferDate = changeDy.getDate("ptransferoutdate");
        Date lastWorkDate = changeDy.getDate("lastworkday");
        long bDepempId = changeDy.getLong("bdepemp.id");
        long ceId = generateEffectEvent(billId, "hers_transferoutevent", "hers_crosstransferbill");
        // 任职单位: the ended versions addNewEndCmpEmpDataHisByCmpEmp builds, saved as effective
        QFilter cmpEmpFilter = new QFilter("bo", "=", changeDy.getLong("bcmpemp.id"));
        DynamicObject[] oldCmpEmpHisDys = cmpEmpHisServiceHelper.loadDynamicObjectArray(
                new QFilter[]{cmpEmpFilter.and(HRHistoryHelper.getEffectHisFilter())});
        // With no effective company version for bcmpemp.id, the method throws CmpEmpService_3.
        // Nothing after this point runs, although the event above is already saved.
        if (oldCmpEmpHisDys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("无可以终止的公司人员！", "CmpEmpService_3", "hr-hers-business"));
        }
        // Every effective row found is ended. Each gets a new version ended by setEndDate with
        // lastworkday and the transfer date, the event id, and businessstatus "2", and is then
        // saved and effected.
        for (DynamicObject oldCmpEmpHisDy : oldCmpEmpHisDys) {
            DynamicObject cmpEmpHisDy = HRHistoryHelper.getNewDataHisDy(oldCmpEmpHisDy);
            CmpEmpService.getInstance().setEndDate(cmpEmpHisDy, lastWorkDate, transferDate);
            cmpEmpHisDy.set("ce", ceId);
            cmpEmpHisDy.set("businessstatus", "2");
            CmpEmpService.getInstance().saveAndEffectDataHis(cmpEmpHisDy);
        }
        // 任职部门
        DepEmpService.getInstance().saveAndEffectEndDepEmpDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().saveAndEffectEndEmpPosOrgRelDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().saveAndEffectEndEmpOrgRelAllDataHisByDepEmpForPri(bDepempId, lastWorkDate, transferDate, ceId);
        // The page list is a fixed set of four names.
        addEffectFileChangeRecord(changeDy.getString("billno"), ceId, Arrays.asList("hers_cmpemphis", "hers_depemphis",
                "hers_empposorgrelhis", "hers_emporgrelallhis"), changeDy.getLong("person.id"), billId,
                "hers_crosstransferbill", "hers_transferoutevent", "pchgcls_transferout");
    }

    /**
     * 跨公司调动定时生效生成有效历史
     * @param billDy
     */
    public void addNewHisForTransferIn(DynamicObject billDy) {
        List<String> changeEntityList = new ArrayList<>(16);
        // The bill id comes from getPkValue cast to Long, so the bill's primary key must be a
        // Long. The same value becomes billId of the file change record.
        long ceId = generateSchedulEffectEvent((Long) billDy.getPkValue(), "hers_transferinevent", "hers_transferinbill");
        // 任职单位
        DynamicObject cmpEmpHisDy = TransferWriteFileHelper.generateCmpemp(billDy, ceId, cmpEmpHisServiceHelper);
        // Transfer in only adds new versions for company, department, position and
        // org-relation-all. The only existing version it ends is the job relation, and only when
        // isjobchange is true.
        CmpEmpService.getInstance().addNewBoDataHis(cmpEmpHisDy);
        changeEntityList.add("hers_cmpemphis");

        // 任职部门
        DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper);
        DepEmpService.getInstance().addNewBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper);
        EmpPosOrgRelService.getInstance().addNewBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper);
        EmpOrgRelAllService.getInstance().addNewBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");

        // 调岗异动任职经历
        if (billDy.getBoolean("isjobchange")) {
            // The employee's current job relation is ended as of ptransferoutdate under this
            // event, before the new job row is built.
            EmpJobRelService.getInstance().addNewEndEmpJobRelDataHis(billDy.getLong("bemployee.id"), billDy.getDate("ptransferoutdate"), ceId);
            changeEntityList.add("hers_empjobrelhis");

            DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(billDy, ceId, empJobRelHisServiceHelper);
            if (null != empJobRelHisDy) {
                EmpJobRelService.getInstance().addNewBoDataHis(empJobRelHisDy);
                changeEntityList.add("hers_empjobrelhis");
            }
        }

        String billNo = billDy.getString("billno");
        long personId = billDy.getLong("person.id");
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, ((Long) billDy.getPkValue()).longValue(),
                "hers_transferinbill", "hers_transferinevent", "pchgcls_transferin");
    }

    /**
     * 批量跨公司调动定时生效生成有效历史
     * @param billDys 批量跨公司调动申请单数据
     */
    public void batchAddNewHisForTransferIn(DynamicObject[] billDys) {
        // Only job relation end parameters are collected. commonParams is built per bill but used
        // only as the base of those maps, so lastworkday and bdepemp.id reach the job service and
        // no other.
        List<Map<String, Object>> jobRelEndParamList = new ArrayList<>(billDys.length);
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(billDys.length);
        DynamicObjectCollection cmpemps = new DynamicObjectCollection();
        DynamicObjectCollection depemps = new DynamicObjectCollection();
        DynamicObjectCollection empPoses = new DynamicObjectCollection();
        DynamicObjectCollection empPosAlls = new DynamicObjectCollection();
        DynamicObjectCollection empJobRels = new DynamicObjectCollection();

        for (DynamicObject billDy : billDys) {
            // 存放人员变动实体，供存入文件异动时使用
            List<String> changeEntityList = new ArrayList<>(16);
            long billId = billDy.getLong("id");
            long bEmployeeId = billDy.getLong("bemployee.id");
            Date transferDate = billDy.getDate("ptransferoutdate");
            Date lastWorkDate = billDy.getDate("lastworkday");
            long personId = billDy.getLong("person.id");
            long bDepempId = billDy.getLong("bdepemp.id");
            // 生成调动异动事件
            long ceId = generateSchedulEffectEvent(billId, "hers_transferinevent", "hers_transferinbill");
            Map<String, Object> commonParams = new HashMap<>(MAP_INIT_CAPA_8);
            commonParams.put("depemp", bDepempId);
            commonParams.put("lastworkdate", lastWorkDate);
            commonParams.put("personnelchangedate", transferDate);
            commonParams.put("event", ceId);

            // 任职单位
            DynamicObject cmpEmpHisDy = TransferWriteFileHelper.generateCmpemp(billDy, ceId, cmpEmpHisServiceHelper);
            cmpemps.add(cmpEmpHisDy);
            changeEntityList.add("hers_cmpemphis");

            // 任职部门
            DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(billDy, ceId, depEmpHisServiceHelper);
            depemps.add(depEmpHisDy);
            changeEntityList.add("hers_depemphis");
            // 任职岗位
            DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(billDy, ceId, empPosOrgRelHisServiceHelper);
            empPoses.add(empPosOrgRelHisDy);
            // 任职全历史信息
            DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(billDy, ceId, empOrgRelAllHisServiceHelper);
            empPosAlls.add(empOrgRelAllHisDy);
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");

            // 调岗异动任职经历
            if (billDy.getBoolean("isjobchange")) {
                if (null != billDy.getDynamicObject("bjob")) {
                    // Built with the default capacity, unlike the sized maps of the intra-company
                    // batch.
                    Map<String, Object> jobRelParams = new HashMap<>();
                    jobRelParams.putAll(commonParams);
                    jobRelParams.put("employee", bEmployeeId);
                    jobRelEndParamList.add(jobRelParams);
                    changeEntityList.add("hers_empjobrelhis");
                }

                DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(billDy, ceId, empJobRelHisServiceHelper);
                if (null != empJobRelHisDy) {
                    empJobRels.add(empJobRelHisDy);
                }
            }

            String billNo = billDy.getString("billno");
            Map<String, Object> fileChgMap = getFileChangeMap(billNo, ceId, changeEntityList, personId, billId,
                    "hers_transferinbill", "hers_transferinevent", "pchgcls_transferin");
            fileChgRedList.add(fileChgMap);
        }

        // New company, department, position and org-relation-all rows are written with one batch
        // call each, followed by the job relation end and add. There is no try/catch here, so a
        // KDBizException from the job services propagates before the file change records are
        // written.
        CmpEmpService.getInstance().batchAddNewBoDataHis(cmpemps);
        // 新增任职部门历史
        DepEmpService.getInstance().batchAddNewBoDataHis(depemps);

        // 新增任职岗位历史
        EmpPosOrgRelService.getInstance().batchAddNewBoDataHis(empPoses);

        // 新增任职全历史信息
        EmpOrgRelAllService.getInstance().batchAddNewBoDataHis(empPosAlls);

        if (!jobRelEndParamList.isEmpty()) {
            EmpJobRelService.getInstance().batchAddNewEndEmpJobRelDataHis(jobRelEndParamList);
        }
        if (!empJobRels.isEmpty()) {
            // 新增任职经历
            EmpJobRelService.getInstance().batchAddNewBoDataHis(empJobRels);
        }
        // The file change maps keep datastatus "0".
        batchAddSEFileChangeRecord(fileChgRedList);

    }

    /**
     * 跨公司异动有效版本信息生效数据
     * @param eventId 事件id
     * @param isJobChange 是否有任职经历
     */
    public void effectHisForTransferIn(Long eventId, boolean isJobChange) {


        // 任职单位信息历史
        CmpEmpService.getInstance().effectBoDataHis(eventId);

        // 任职部门
        DepEmpService.getInstance().effectBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().effectBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectBoDataHis(eventId);

        //任职经历
        EmpJobRelService.getInstance().effectEmpJobRelDataHis(eventId);
        EmpJobRelService.getInstance().effectEmpJobRelBoDataHis(eventId);

        // Reached after the new versions of company, department, position and org-relation-all and
        // both job relation calls have run for the event.
        updateEventStatus(eventId, "hers_transferinevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");


    }

    /**
     * 批量跨公司异动有效版本信息生效数据
     * @param eventIdList 事件id
     * @param eventJobBeforeIds 需生效原任职经历的事件id
     * @param eventJobAfterIds 需生效新任职经历的事件id
     */
    public void batchEffectHisForTransferIn(List<Long> eventIdList, List<Long> eventJobBeforeIds, List<Long> eventJobAfterIds) {


        // 任职单位信息历史
        CmpEmpService.getInstance().batchEffectBoDataHis(eventIdList);

        // 任职部门
        DepEmpService.getInstance().batchEffectBoDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchEffectBoDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchEffectBoDataHis(eventIdList);

        //任职经历
        try {
            // Same pattern as the intra-company batch: each job list only gates its own call. A
            // KDBizException is logged at info level without its stack, and the statuses are still
            // set to "1".
            if (!eventJobBeforeIds.isEmpty()) {
                EmpJobRelService.getInstance().batchEffectEmpJobRelDataHis(eventJobBeforeIds);
            }
            if (!eventJobAfterIds.isEmpty()) {
                EmpJobRelService.getInstance().batchEffectEmpJobRelBoDataHis(eventJobAfterIds);
            }
        } catch (KDBizException e) {
            logger.info("No change in EmpJobRel");
        }

        // One "in" update for all transfer-in events, then one for all their file change records.
        batchUpdateEventStatus(eventIdList, "hers_transferinevent", "1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIdList, "1");


    }

    /**
     * 废弃跨公司异动有效版本
     * @param eventId 事件id
     * @param isJobChange 是否有任职经历
     */
    public void discardHisForTransferIn(Long eventId, boolean isJobChange) {

        // 任职单位信息历史
        CmpEmpService.getInstance().discardBoDataHis(eventId);

        // 任职部门
        DepEmpService.getInstance().discardBoDataHis(eventId);
        // 任职岗位
        EmpPosOrgRelService.getInstance().discardBoDataHis(eventId);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardBoDataHis(eventId);

        // 任职经历
        EmpJobRelService.getInstance().discardEmpJobRelDataHis(eventId);
        EmpJobRelService.getInstance().discardEmpJobRelBoDataHis(eventId);

        // 更新事件
        updateEventStatus(eventId, "hers_transferinevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }

    /**
     * 批量废弃跨公司异动有效版本
     * @param eventIdList 事件id
     * @param eventJobBeforeIds 涉及原任职经历的事件id
     * @param eventJobAfterIds 涉及新任职经历的事件id
     */
    public void batchDiscardHisForTransferIn(List<Long> eventIdList, List<Long> eventJobBeforeIds, List<Long> eventJobAfterIds) {
        // An empty list returns before any write. Otherwise the new versions of every event are
        // discarded per entity in one call each.
        if (eventIdList.isEmpty()) {
            logger.info("eventIds is empty");
            return;
        }
        // 任职单位信息历史
        CmpEmpService.getInstance().batchDiscardBoDataHis(eventIdList);

        // 任职部门
        DepEmpService.getInstance().batchDiscardBoDataHis(eventIdList);
        // 任职岗位
        EmpPosOrgRelService.getInstance().batchDiscardBoDataHis(eventIdList);
        // 任职全历史信息
        EmpOrgRelAllService.getInstance().batchDiscardBoDataHis(eventIdList);

        // 任职经历
        try {
            if (!eventJobBeforeIds.isEmpty()) {
                EmpJobRelService.getInstance().batchDiscardEmpJobRelDataHis(eventIdList);
            }
            if (!eventJobAfterIds.isEmpty()) {
                EmpJobRelService.getInstance().batchDiscardEmpJobRelBoDataHis(eventIdList);
            }
        } catch (KDBizException e) {
            logger.info("No change in EmpJobRel");
        }

        // 更新事件
        batchUpdateEventStatus(eventIdList, "hers_transferinevent", "-1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIdList, "-1");
    }

    /**
     * 跨公司调动保存生效信息历史
     * @param changeDy 人员异动数据包
     */
    public void saveAndEffectHisForTransferIn(DynamicObject changeDy) {
        // Immediate transfer in. It saves and effects the new company, department, position and
        // org-relation-all versions under a status "1" event, plus the job relation end and new
        // job row when isjobchange is true.
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = changeDy.getLong("id");
        long ceId = generateEffectEvent(billId, "hers_transferinevent", "hers_transferinbill");
        // 任职单位
        DynamicObject cmpEmpHisDy = TransferWriteFileHelper.generateCmpemp(changeDy, ceId, cmpEmpHisServiceHelper);
        CmpEmpService.getInstance().saveAndEffectBoDataHis(cmpEmpHisDy);
        changeEntityList.add("hers_cmpemphis");
        // 任职部门
        DynamicObject depEmpHisDy = TransferWriteFileHelper.generateDepemp(changeDy, ceId, depEmpHisServiceHelper);
        DepEmpService.getInstance().saveAndEffectBoDataHis(depEmpHisDy);
        changeEntityList.add("hers_depemphis");
        // 任职岗位
        DynamicObject empPosOrgRelHisDy = TransferWriteFileHelper.generateEmppos(changeDy, ceId, empPosOrgRelHisServiceHelper);
        EmpPosOrgRelService.getInstance().saveAndEffectBoDataHis(empPosOrgRelHisDy);
        changeEntityList.add("hers_empposorgrelhis");
        // 任职全历史信息
        DynamicObject empOrgRelAllHisDy = TransferWriteFileHelper.generateEmpPosAll(changeDy, ceId, empOrgRelAllHisServiceHelper);
        EmpOrgRelAllService.getInstance().saveAndEffectBoDataHis(empOrgRelAllHisDy);
        changeEntityList.add("hers_emporgrelallhis");
        // 任职经历
        if (changeDy.getBoolean("isjobchange")) {
            // The employee's current job relation is ended and effected as of ptransferoutdate.
            // The new job row is saved only when generateJobRel returns one.
            EmpJobRelService.getInstance().saveAndEffectEndEmpJobRelDataHis(changeDy.getLong("bemployee.id"), changeDy.getDate("ptransferoutdate"), ceId);
            changeEntityList.add("hers_empjobrelhis");
            DynamicObject empJobRelHisDy = TransferWriteFileHelper.generateJobRel(changeDy, ceId, empJobRelHisServiceHelper);
            if (null != empJobRelHisDy) {
                EmpJobRelService.getInstance().saveAndEffectBoDataHis(empJobRelHisDy);
            }
        }
        addEffectFileChangeRecord(changeDy.getString("billno"), ceId, changeEntityList, changeDy.getLong("person.id"), billId,
                "hers_transferinbill", "hers_transferinevent", "pchgcls_transferin");
    }


    /**
     * 新增解除关系异动信息历史
     * @param billDy 申请单对应动态实体数据包
     */
    public void addNewHisForQuit(DynamicObject billDy) {
        // A null bill is rejected before any event is created.
        if (billDy == null) {
            throw new KDBizException(ResManager.loadKDString("请填写申请单单据信息！", "PersonnelChangeService_3", "hr-hers-business", new Object[0]));
        }
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        // quitTypeId stays 0 when the bill's entity type has no prequittype property. Otherwise it
        // is the id that HRDyObjectPropUtil reads from that reference.
        long quitTypeId = 0L;
        if (billDy.getDataEntityType().getProperties().containsKey("prequittype")) {
            quitTypeId = HRDyObjectPropUtil.getId(billDy.getDynamicObject("prequittype"));
        }
        long bEmployeeId = billDy.getLong("bemployee.id");
        long personId = billDy.getLong("person.id");
        // aemployee is read as a plain long, without ".id". It becomes the bo of the new employee
        // version and the employee of the new non-entry relation.
        long aEmployeeId = billDy.getLong("aemployee");
        Date effectDate = billDy.getDate("expectquitdate");
        Date lastWorkDate = billDy.getDate("lastworkdate");
        // Read from badminorg and stored as affiliateadminorg of the non-entry relation version.
        long aAdminOrgId = billDy.getLong("badminorg.id");



        // 生成离职异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_quitbillevent", "hers_quitapplybill");

        // 获取现有员工信息
        QFilter oldEmployeeHisFilter = new QFilter("bo", "=", bEmployeeId);
        // The event above is already saved when this lookup runs, so a failed check throws after
        // the event exists.
        QFilter effectHisFilter = HRHistoryHelper.getEffectHisFilter();
        oldEmployeeHisFilter.and(effectHisFilter);
        DynamicObject[] oldEmployeeHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldEmployeeHisFilter});
        // Exactly one effective employee history for bemployee.id is required. Zero rows or
        // several rows raise PersonnelChangeService_4.
        if ((oldEmployeeHisDys == null) || (oldEmployeeHisDys.length != 1)) {
            throw new KDBizException(ResManager.loadKDString("获取原企业人员失败！", "PersonnelChangeService_4", "hr-hers-business", new Object[0]));
        }

        // 生成雇员信息历史
        EmployeeService.getInstance().addNewEndEmployeeDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        // The enterprise and employee number of that row carry over to the new employee version
        // and to the non-entry relation version.
        long enterpriseId = oldEmployeeHisDys[0].getLong("enterprise.id");
        String empNumber = oldEmployeeHisDys[0].getString("empnumber");
        // The new employee version starts at expectquitdate, with bsed equal to that date, and is
        // open-ended: enddate and sysenddate come from HRBaseUtils.getMaxEndDate. It gets
        // laborreltype 101020 and businessstatus "1".
        DynamicObject employeeNewBoDataHisDy = employeeHisServiceHelper.generateEmptyDynamicObject();
        employeeNewBoDataHisDy.set("bo", aEmployeeId);
        employeeNewBoDataHisDy.set("enterprise", enterpriseId);
        employeeNewBoDataHisDy.set("person", personId);
        employeeNewBoDataHisDy.set("startdate", effectDate);
        employeeNewBoDataHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        employeeNewBoDataHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        employeeNewBoDataHisDy.set("empnumber", empNumber);
        employeeNewBoDataHisDy.set("laborreltype", 101020L);
        employeeNewBoDataHisDy.set("ce", ceId);
        employeeNewBoDataHisDy.set("bsed", effectDate);
        employeeNewBoDataHisDy.set("businessstatus", "1");
        EmployeeService.getInstance().addNewBoDataHis(employeeNewBoDataHisDy);
        changeEntityList.add("hers_employeehis");
        // 非任职关系在离职时也需要生成新版本并分配Id
        DynamicObject empNonEntRelHisDy = empNonEntRelHisServiceHelper.generateEmptyDynamicObject();
        empNonEntRelHisDy.set("ce", ceId);
        empNonEntRelHisDy.set("bsed", effectDate);
        // The bo of the new non-entry relation is a fresh id from ORM.genLongId for
        // hers_empnonentrel, not a value taken from the bill.
        long empNonEntRelId = ORM.create().genLongId("hers_empnonentrel");
        empNonEntRelHisDy.set("bo", empNonEntRelId);
        empNonEntRelHisDy.set("enterprise", enterpriseId);
        empNonEntRelHisDy.set("person", personId);
        empNonEntRelHisDy.set("startdate", effectDate);
        empNonEntRelHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        empNonEntRelHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        empNonEntRelHisDy.set("empnumber", empNumber);
        empNonEntRelHisDy.set("employee", aEmployeeId);
        // preemployee points back to the old employee (bemployee.id), while employee holds the new
        // one (aemployee).
        empNonEntRelHisDy.set("preemployee", bEmployeeId);
        empNonEntRelHisDy.set("affiliateadminorg", aAdminOrgId);
        empNonEntRelHisDy.set("laborreltype", 101020L);
        empNonEntRelHisDy.set("laborrelstatus", 10203010L);
        empNonEntRelHisDy.set("businessstatus", "1");
        EmpNonEntRelService.getInstance().addNewBoDataHis(empNonEntRelHisDy);
        changeEntityList.add("hers_empnonentrelhis");
        // From here the old employee's company, department, entry relation, position,
        // org-relation-all and job relation versions are ended by bemployee.id. The job relation
        // takes only the effective date.
        CmpEmpService.getInstance().addNewEndCmpEmpDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_cmpemphis");
        DepEmpService.getInstance().addNewEndDepEmpDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_depemphis");
        // 离职类型为103010时需带上离职类型结束任职关系
        if (103010L == quitTypeId) {
            // Only for this one type id is quitTypeId passed on. Every other value, including 0,
            // goes through the overload without it.
            EmpEntRelService.getInstance().addNewEndEmpEntRelDataHis(bEmployeeId, lastWorkDate, effectDate, ceId, quitTypeId);
        } else {
            EmpEntRelService.getInstance().addNewEndEmpEntRelDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        }
        changeEntityList.add("hers_empentrelhis");
        EmpPosOrgRelService.getInstance().addNewEndEmpPosOrgRelDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_empposorgrelhis");
        EmpOrgRelAllService.getInstance().addNewEndEmpOrgRelAllDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");
        EmpJobRelService.getInstance().addNewEndEmpJobRelDataHis(bEmployeeId,  effectDate, ceId);
        changeEntityList.add("hers_empjobrelhis");


        // Lists seven entities, each added once, in a status "0" record for the scheduled quit
        // event.
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId,
                "hers_quitapplybill", "hers_quitbillevent", "pchgcls_quit");
    }



    /**
     * 生成定时生效的异动事件
     * @param billId
     * @param eventEntity
     * @param sourceEntity
     * @return
     */
    private long generateSchedulEffectEvent(long billId, String eventEntity, String sourceEntity) {
        // Event for a scheduled change, stored with status "0" until an effect or discard step
        // updates it.
        return generateEvent(billId, eventEntity, sourceEntity, "0");
    }

    /**
     * 生成直接生效的异动事件
     * @param billId
     * @param eventEntity
     * @param sourceEntity
     * @return
     */
    private long generateEffectEvent(long billId, String eventEntity, String sourceEntity) {
        // Event for an immediate change, stored with status "1" because its history rows are
        // effected in the same call.
        return generateEvent(billId, eventEntity, sourceEntity, "1");
    }

    /**
     * 生成人事异动事件
     * @param billId
     * @param eventEntity
     * @param sourceEntity
     * @param status 生失效
     * @return
     */
    private long generateEvent(long billId, String eventEntity, String sourceEntity, String status) {
        // Builds one event row with sourceapp "hers", the source entity, sourcebill set to the
        // bill id, eventcls "A" and the given status. It fills the system fields, saves the row on
        // its own and returns the saved id, so each call costs one save.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
        // 来源
        eventDy.set("sourceapp", "hers");
        // 来源实体
        eventDy.set("sourceentity", sourceEntity);
        // 来源单据
        eventDy.set("sourcebill", billId);
        // 事件分类
        eventDy.set("eventcls", "A");
        // 事件状态
        eventDy.set("status", status);
        HRBaseUtils.setSysField(eventDy);
        DynamicObject obj = (DynamicObject) serviceHelper.saveOne(eventDy);
        return obj.getLong("id");
    }

    /**
     * Batch event creation for regularization. It builds one event per bill id with both
     * sourcebillentry and sourcebill set to that id, saves them in one call, and returns a map
     * from sourcebill to event id. A bill id listed twice yields two events but one map entry,
     * holding the id that comes later in the saved array.
     */
    public static Map<Long, Long> generateRegEventBatch(List<Long> regBillIdList, String eventEntity, String sourceEntity, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);
        DynamicObject[] eventDys = new DynamicObject[regBillIdList.size()];
        int size = regBillIdList.size();
        for (int i = 0; i < size; i++) {
            Long regBillId = regBillIdList.get(i);
            DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
            // 来源
            eventDy.set("sourceapp", "hers");
            // 来源实体
            eventDy.set("sourceentity", sourceEntity);
            // 来源单据分录
            eventDy.set("sourcebillentry", regBillId);
            // 来源单据
            eventDy.set("sourcebill", regBillId);
            // 事件分类
            eventDy.set("eventcls", "A");
            // 事件状态
            eventDy.set("status", status);
            eventDys[i] = eventDy;
        }
        DynamicObject[] resultDys = (DynamicObject[]) serviceHelper.save(eventDys);
        Map<Long, Long> eventIdMap = new HashMap<>(MAP_INIT_CAPA_32);
        for (DynamicObject eventObj : resultDys) {
            eventIdMap.put(eventObj.getLong("sourcebill"), eventObj.getLong("id"));
        }
        return eventIdMap;
    }

    /**
     * Loads only status, modifier and modifytime of the event, sets the status, stamps the modify
     * fields and updates that one row. The event id is expected to exist.
     */
    private void updateEventStatus(long eventId, String eventEntity, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);
        QFilter filter = new QFilter("id", "=", eventId);
        DynamicObject eventDy = serviceHelper.queryOne("status,modifier,modifytime", filter);
        eventDy.set("status", status);
        HRBaseUtils.setModifyField(eventDy);
        serviceHelper.updateOne(eventDy);
    }

    /**
     * Array overload: builds an "id in" filter and hands it to the shared updater.
     */
    private void updateEventStatus(Long[] eventId, String eventEntity, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);
        QFilter filter = new QFilter("id", "in", eventId);
        batchUpdateEventStatus(status, serviceHelper, filter);
    }

    /**
     * List overload: builds an "id in" filter and hands it to the shared updater.
     */
    private void batchUpdateEventStatus(List<Long> eventIds, String eventEntity, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);
        QFilter filter = new QFilter("id", "in", eventIds);
        batchUpdateEventStatus(status, serviceHelper, filter);
    }

    /**
     * Queries status and the modify fields of all matching events, sets the new status and modify
     * data on each, and updates them together. With no match an empty array is updated.
     */
    public void batchUpdateEventStatus(String status, HRBaseServiceHelper serviceHelper, QFilter filter) {
        DynamicObject[] eventDys = serviceHelper.query("status,modifier,modifytime", new QFilter[]{filter});
        for (DynamicObject eventDy : eventDys) {
            eventDy.set("status", status);
            HRBaseUtils.setModifyField(eventDy);
        }
        serviceHelper.update(eventDys);
    }

    /**
     * Map-list variant. It takes event and person from the first map only, stores the given
     * status, and builds the page set from each map's "page" value. A map without "page"
     * contributes the string "null" through String.valueOf.
     */
    private void addSEFileChangeRecord(String billNo, List<Map<String, Object>> changeEntityList, String status, long billId,
                                       String billSource, String eventEntity, String pchgcls) {
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hers_filechgred");
        HRBaseServiceHelper fileChgRedPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        // The two helpers are built before this check, so a null or empty list returns having
        // written nothing.
        if ((changeEntityList == null) || (changeEntityList.size() == 0)) {
            return;
        }
        DynamicObject fileChgRedDy = fileChgRedHelper.generateEmptyDynamicObject();

        Map<String, Object> chgEntityInfo = changeEntityList.get(0);

        fileChgRedDy.set("billnumber", billNo);
        fileChgRedDy.set("event", chgEntityInfo.get("event"));
        fileChgRedDy.set("person", chgEntityInfo.get("person"));
        fileChgRedDy.set("datastatus", status);
        fileChgRedDy.set("bill", billId);
        fileChgRedDy.set("billsource", billSource);
        fileChgRedDy.set("evententity", eventEntity);
        fileChgRedDy.set("pchgcls", pchgcls);

        HRBaseUtils.setSysField(fileChgRedDy);
        DynamicObject returnChgRedDy = (DynamicObject) fileChgRedHelper.saveOne(fileChgRedDy);
        long fileChgId = returnChgRedDy.getLong("id");

        Set<String> pageSet = changeEntityList.stream().map(map -> String.valueOf(map.get("page"))).collect(Collectors.toSet());

        DynamicObject fileChgRedPageDy = fileChgRedPageHelper.generateEmptyDynamicObject();

        // 先删再增，避免页签改变后脏数据还残留
        fileChgRedPageHelper.deleteByFilter(new QFilter[]{new QFilter("filechgred", "=", fileChgId)});

        fileChgRedPageDy.set("filechgred", fileChgId);
        // If serialization throws, the error is logged and the page row is saved with an empty
        // value.
        String pageJson = "";
        try {
            pageJson = HRJSONUtils.toString(pageSet);
        } catch (IOException e) {
            logger.error(e);
        }
        fileChgRedPageDy.set("value", pageJson);
        fileChgRedPageHelper.saveOne(fileChgRedPageDy);
    }

    /**
     * 向文件异动中写入暂存记录
     * @param billNo 单据编号
     * @param eventId 事件id
     * @param pageList 人员异动实体名称
     * @param personId 人员id
     * @param billId 单据id
     * @param billSource 来源实体名称
     * @param eventEntity 事件实体名称
     * @param pchgcls 异动类别
     */
    private void addSEFileChangeRecord(String billNo, long eventId, List<String> pageList,
                                       long personId, long billId, String billSource, String eventEntity, String pchgcls) {
        // Writes the record with datastatus "0", the state of a scheduled change that has not been
        // effected yet.
        addFileChangeRecord(billNo, eventId, pageList, personId, "0", billId, billSource, eventEntity, pchgcls);
    }

    /**
     * Marks every map as datastatus "0" and stores them. The scheduled batch paths call this after
     * collecting one map per bill.
     */
    public void batchAddSEFileChangeRecord(List<Map<String, Object>> fileChgRedList) {
        // The caller's maps are changed in place by setting "datastatus".
        fileChgRedList.forEach(fileChgInfo -> fileChgInfo.put("datastatus", "0"));
        batchAddFileChangeRecord(fileChgRedList);
    }

    /**
     * Writes the record with datastatus "1", for changes whose history rows were saved and
     * effected in the same call.
     */
    private void addEffectFileChangeRecord(String billNo, long eventId, List<String> pageList,
                                           long personId, long billId, String billSource, String eventEntity, String pchgcls) {
        addFileChangeRecord(billNo, eventId, pageList, personId, "1", billId, billSource, eventEntity, pchgcls);
    }

    /**
     * Packs the arguments under the keys that batchAddFileChangeRecord and batchUpdateChangeRecord
     * read, with datastatus "0". The caller's page list is stored in the map as the same object.
     */
    public Map<String, Object> getFileChangeMap(String billNo, long eventId, List<String> pageList,
                                           long personId, long billId, String billSource, String eventEntity, String pchgcls) {
        Map<String, Object> fileChgMap = new HashMap<>();
        fileChgMap.put("billno", billNo);
        fileChgMap.put("eventid", eventId);
        fileChgMap.put("pagelist", pageList);
        fileChgMap.put("personid", personId);
        fileChgMap.put("billid", billId);
        fileChgMap.put("billsource", billSource);
        fileChgMap.put("evententity", eventEntity);
        fileChgMap.put("pchgcls", pchgcls);
        fileChgMap.put("datastatus", "0");
        return fileChgMap;
    }

    /**
     * Switches every map to datastatus "1" in place before storing, for batches whose rows were
     * effected immediately.
     */
    private void batchAddEffectFileChangeRecord(List<Map<String, Object>> fileChgRedList) {
        fileChgRedList.forEach(fileChgInfo -> fileChgInfo.put("datastatus", "1"));
        batchAddFileChangeRecord(fileChgRedList);
    }

    /**
     * Single-record writer behind addSEFileChangeRecord and addEffectFileChangeRecord. A null or
     * empty page list returns without writing. Otherwise it saves one hers_filechgred row with the
     * given status and system fields, then replaces its page row with a JSON array of the distinct
     * page names.
     */
    private void addFileChangeRecord(String billNo, long eventId, List<String> pageList,
                                     long personId, String dataStatus, long billId, String billSource,
                                     String eventEntity, String pchgcls) {
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hers_filechgred");
        HRBaseServiceHelper fileChgRedPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        if ((pageList == null) || (pageList.size() == 0)) {
            return;
        }
        DynamicObject fileChgRedDy = fileChgRedHelper.generateEmptyDynamicObject();
        fileChgRedDy.set("billnumber", billNo);
        fileChgRedDy.set("event", eventId);
        fileChgRedDy.set("person", personId);
        fileChgRedDy.set("datastatus", dataStatus);
        fileChgRedDy.set("bill", billId);
        fileChgRedDy.set("billsource", billSource);
        fileChgRedDy.set("evententity", eventEntity);
        fileChgRedDy.set("pchgcls", pchgcls);

        HRBaseUtils.setSysField(fileChgRedDy);
        DynamicObject returnChgRedDy = (DynamicObject) fileChgRedHelper.saveOne(fileChgRedDy);
        long fileChgId = returnChgRedDy.getLong("id");

        // 使用 Set 过滤重复的异动实体
        Set<String> pageSet = new HashSet<>(pageList);
        DynamicObject fileChgRedPageDy = fileChgRedPageHelper.generateEmptyDynamicObject();

        // 先删再增，避免页签改变后脏数据还残留
        fileChgRedPageHelper.deleteByFilter(new QFilter[]{new QFilter("filechgred", "=", fileChgId)});

        fileChgRedPageDy.set("filechgred", fileChgId);
        // Example: ["hers_depemphis", "hers_depemphis", "hers_empposorgrelhis"] is stored as a
        // two-element JSON array, in HashSet order. On an IOException the value stays empty.
        String pageJson = "";
        try {
            pageJson = HRJSONUtils.toString(pageSet);
        } catch (IOException e) {
            logger.error(e);
        }
        fileChgRedPageDy.set("value", pageJson);
        fileChgRedPageHelper.saveOne(fileChgRedPageDy);
    }

    /**
     * Saves one file change record per map and then one page row per record, in two batch saves.
     * The maps need the keys written by getFileChangeMap. A null or empty list
     * returns before anything is written.
     */
    private void batchAddFileChangeRecord(List<Map<String, Object>> fileChgRedList) {
        if ((fileChgRedList == null) || (fileChgRedList.size() == 0)) {
            return;
        }
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hers_filechgred");
        HRBaseServiceHelper fileChgRedPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        DynamicObjectCollection fileChgRedCol = new DynamicObjectCollection();
        // Each map becomes one unsaved record. None is stored until the single save after the
        // loop.
        for (Map<String, Object> fileChgRed : fileChgRedList) {

            DynamicObject fileChgRedDy = fileChgRedHelper.generateEmptyDynamicObject();
            fileChgRedDy.set("billnumber", fileChgRed.get("billno"));
            fileChgRedDy.set("event", fileChgRed.get("eventid"));
            fileChgRedDy.set("person", fileChgRed.get("personid"));
            fileChgRedDy.set("datastatus", fileChgRed.get("datastatus"));
            fileChgRedDy.set("bill", fileChgRed.get("billid"));
            fileChgRedDy.set("billsource", fileChgRed.get("billsource"));
            fileChgRedDy.set("evententity", fileChgRed.get("evententity"));
            fileChgRedDy.set("pchgcls", fileChgRed.get("pchgcls"));
            HRBaseUtils.setSysField(fileChgRedDy);
            fileChgRedCol.add(fileChgRedDy);
        }
        // The saved array supplies the generated record ids used to attach the page rows.
        DynamicObject[] returnChgRedDyArr = (DynamicObject[]) fileChgRedHelper.save(fileChgRedCol);

        // Pages reach the saved records through the bill id: billid maps to pagelist here, and
        // each record id is then mapped by its bill. Each map needs a distinct billid and a
        // non-null pagelist, because Collectors.toMap throws IllegalStateException on a repeated
        // key and NullPointerException on a null value. Example: bills 5 and 6 saved as records
        // 100 and 101 give {100: pages of 5, 101: pages of 6}.
        Map<Long, List<String>> billPageRel = fileChgRedList.stream().collect(Collectors
                .toMap(fileChgRed -> ((Long) fileChgRed.get("billid")), fileChgRed -> (List<String>) fileChgRed.get("pagelist")));

        // 生成 异动和异动页面之间的关系
        Map<Long, List<String>> chgPageRel = Arrays.stream(returnChgRedDyArr)
                .collect(Collectors.toMap(chgRedDy -> (chgRedDy.getLong("id")),
                        chgRedDy -> billPageRel.get(chgRedDy.getLong("bill"))));

        // 先删再增，避免页签改变后脏数据还残留
        fileChgRedPageHelper.deleteByFilter(new QFilter[]{new QFilter("filechgred",
                "in", chgPageRel.keySet())});

        DynamicObjectCollection fileChgPageCol = new DynamicObjectCollection();

        for (Map.Entry<Long, List<String>> chgPage : chgPageRel.entrySet()) {
            DynamicObject fileChgRedPageDy = fileChgRedPageHelper.generateEmptyDynamicObject();
            Long fileChgId = chgPage.getKey();
            List<String> pageList = chgPage.getValue();
            fileChgRedPageDy.set("filechgred", fileChgId);
            // A record with an empty page list gets no page row. Otherwise the list is stored as
            // given, including repeated names.
            if (pageList != null && pageList.size() > 0) {
                String pageJson = "";
                try {
                    pageJson = HRJSONUtils.toString(pageList);
                } catch (IOException e) {
                    logger.error(e);
                }
                fileChgRedPageDy.set("value", pageJson);
                fileChgPageCol.add(fileChgRedPageDy);
            }
        }
        // All page rows are stored in one call after the deletes above.
        fileChgRedPageHelper.save(fileChgPageCol);
    }

    /**
     * 按事件批量更新文件异动记录（会删除原有页签记录并重新新增，慎重使用）
     * @param fileChgRedList 人员异动类包含 人员异动类别，页签信息，单据等内容
     * @param eventIds 事件ID
     */
    public void batchUpdateChangeRecord(List<Map<String, Object>> fileChgRedList, List<Long> eventIds) {
        if ((fileChgRedList == null) || (fileChgRedList.size() == 0)) {
            return;
        }
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hers_filechgred");
        HRBaseServiceHelper fileChgRedPageHelper = new HRBaseServiceHelper("hers_filechgredpage");

        // Loads every record whose event is in eventIds. Each record is overwritten from the map
        // whose eventid equals its event; Long.equals is used, so eventid must be a Long, as
        // getFileChangeMap stores it. Records with no matching map are saved unchanged.
        DynamicObject[] returnChgRedDyArr = fileChgRedHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("event", "in", eventIds)});
        // 按事件id匹配文件异动记录
        for (Map<String, Object> fileChgRed : fileChgRedList) {
            for (DynamicObject fileChgRedDy : returnChgRedDyArr) {
                if (fileChgRed.get("eventid").equals(fileChgRedDy.getLong("event"))) {
                    fileChgRedDy.set("billnumber", fileChgRed.get("billno"));
                    fileChgRedDy.set("event", fileChgRed.get("eventid"));
                    fileChgRedDy.set("person", fileChgRed.get("personid"));
                    fileChgRedDy.set("datastatus", fileChgRed.get("datastatus"));
                    fileChgRedDy.set("bill", fileChgRed.get("billid"));
                    fileChgRedDy.set("billsource", fileChgRed.get("billsource"));
                    fileChgRedDy.set("evententity", fileChgRed.get("evententity"));
                    fileChgRedDy.set("pchgcls", fileChgRed.get("pchgcls"));
                    HRBaseUtils.setSysField(fileChgRedDy);
                }
            }
        }
        // Saves all loaded records, changed or not, in one call.
        fileChgRedHelper.save(returnChgRedDyArr);

        // The same Collectors.toMap rules as in batchAddFileChangeRecord apply. Also, each loaded
        // record's bill must appear among the maps' billid values, or its null page list makes
        // toMap throw NullPointerException.
        Map<Long, List<String>> billPageRel = fileChgRedList.stream().collect(Collectors
                .toMap(fileChgRed -> ((Long) fileChgRed.get("billid")), fileChgRed -> (List<String>) fileChgRed.get("pagelist")));

        // 生成 异动和异动页面之间的关系
        Map<Long, List<String>> chgPageRel = Arrays.stream(returnChgRedDyArr)
                .collect(Collectors.toMap(chgRedDy -> (chgRedDy.getLong("id")),
                        chgRedDy -> billPageRel.get(chgRedDy.getLong("bill"))));

        // 先删再增，避免页签改变后脏数据还残留
        fileChgRedPageHelper.deleteByFilter(new QFilter[]{new QFilter("filechgred",
                "in", chgPageRel.keySet())});

        // Page rows of all loaded records were deleted above. A record whose list is empty ends up
        // with no page row.
        DynamicObjectCollection fileChgPageCol = new DynamicObjectCollection();

        for (Map.Entry<Long, List<String>> chgPage : chgPageRel.entrySet()) {
            DynamicObject fileChgRedPageDy = fileChgRedPageHelper.generateEmptyDynamicObject();
            Long fileChgId = chgPage.getKey();
            List<String> pageList = chgPage.getValue();
            fileChgRedPageDy.set("filechgred", fileChgId);
            if (pageList != null && pageList.size() > 0) {
                String pageJson = "";
                try {
                    pageJson = HRJSONUtils.toString(pageList);
                } catch (IOException e) {
                    logger.error(e);
                }
                fileChgRedPageDy.set("value", pageJson);
                fileChgPageCol.add(fileChgRedPageDy);
            }
        }
        fileChgRedPageHelper.save(fileChgPageCol);
    }

    /**
     * Updates every file change record that carries this event, which may be none.
     */
    private void updateFileChangeRecordStatus(long eventId, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter filter = new QFilter("event", "=", eventId);
        batchUpdateFileChangeRecordStatus(status, serviceHelper, filter);
    }

    /**
     * Array overload: builds an "event in" filter and hands it to the shared updater.
     */
    private void batchUpdateFileChangeRecordStatus(Long[] eventIds, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter filter = new QFilter("event", "in", eventIds);
        batchUpdateFileChangeRecordStatus(status, serviceHelper, filter);
    }

    /**
     * Queries datastatus and the modify fields of the matching records, sets the status and modify
     * data on each, and updates them together.
     */
    public void batchUpdateFileChangeRecordStatus(String status, HRBaseServiceHelper serviceHelper, QFilter filter) {
        DynamicObject[] fileChangeRedDys = serviceHelper.query("datastatus,modifier,modifytime", new QFilter[]{filter});
        for (DynamicObject fileChangeRedDy : fileChangeRedDys) {
            fileChangeRedDy.set("datastatus", status);
            HRBaseUtils.setModifyField(fileChangeRedDy);
        }
        serviceHelper.update(fileChangeRedDys);
    }

    /**
     * List overload: builds an "event in" filter and hands it to the shared updater.
     */
    private void batchUpdateFileChangeRecordStatus(List<Long> eventIds, String status) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_filechgred");
        QFilter filter = new QFilter("event", "in", eventIds);
        batchUpdateFileChangeRecordStatus(status, serviceHelper, filter);
    }


    /**
     * Effects everything addNewHisForQuit wrote for the event. That is the ended and new employee
     * versions, the new non-entry relation, and the ended company, department, entry relation,
     * position, org-relation-all and job versions. Department, position and org-relation-all use
     * the Mul variants. The event and its file change records are then set to "1".
     */
    public void effectHisForQuit(Long eventId) {
        // 人员信息历史
        EmployeeService.getInstance().effectDataHis(eventId);
        // 人员信息二次版本历史
        EmployeeService.getInstance().effectBoDataHis(eventId);

        // 非任职关系信息二次版本历史
        EmpNonEntRelService.getInstance().effectBoDataHis(eventId);

        // 人员任职单位信息历史
        CmpEmpService.getInstance().effectDataHis(eventId);
        // 人员任职部门信息历史
        DepEmpService.getInstance().effectDataMulHis(eventId);

        // 任职关系信息历史
        EmpEntRelService.getInstance().effectDataHis(eventId);

        // 任职岗位信息历史
        EmpPosOrgRelService.getInstance().effectDataMulHis(eventId);

        // 任职全历史信息
        EmpOrgRelAllService.getInstance().effectDataMulHis(eventId);

        // 任职经历
        EmpJobRelService.getInstance().effectEmpJobRelDataHis(eventId);

        // 事件表
        updateEventStatus(eventId, "hers_quitbillevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");
    }

    /**
     * 废弃解除关系异动有效版本信息
     * @param eventId 事件id
     */
    public void discardHisForQuit(Long eventId) {
        // 人员信息二次版本历史
        EmployeeService.getInstance().discardBoDataHis(eventId);
        // 人员信息历史
        EmployeeService.getInstance().discardDataHis(eventId);

        // 非任职关系信息二次版本历史
        EmpNonEntRelService.getInstance().discardBoDataHis(eventId);

        // 人员任职单位信息历史
        CmpEmpService.getInstance().discardDataHis(eventId);
        // 人员任职部门信息历史
        DepEmpService.getInstance().discardDataMulHis(eventId);

        // 任职关系信息历史
        EmpEntRelService.getInstance().discardDataHis(eventId);

        // 任职岗位信息历史
        EmpPosOrgRelService.getInstance().discardDataMulHis(eventId);

        // 任职全历史信息
        EmpOrgRelAllService.getInstance().discardDataMulHis(eventId);

        // 任职经历
        EmpJobRelService.getInstance().discardEmpJobRelDataHis(eventId);

        // Runs after the employee's new version is discarded before its ended one and the other
        // entities are discarded, and sets the event and file change records to "-1".
        updateEventStatus(eventId, "hers_quitbillevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }

    /**
     * 解除关系异动保存生效信息历史
     * @param billDy 解除关系申请单数据包
     */
    public void saveAndEffectHisForQuit(DynamicObject billDy) {
        // Immediate quit. It writes the same rows as addNewHisForQuit under a status "1" event,
        // but saves and effects each one as it is written. The file change record gets status "1".
        List<String> changeEntityList = new ArrayList<>(16);
        long billId = billDy.getLong("id");
        String billNo = billDy.getString("billno");
        long quitTypeId = 0L;
        if (billDy.getDataEntityType().getProperties().containsKey("prequittype")) {
            quitTypeId = HRDyObjectPropUtil.getId(billDy.getDynamicObject("prequittype"));
        }
        long bEmployeeId = billDy.getLong("bemployee.id");
        long personId = billDy.getLong("person.id");
        long aEmployeeId = billDy.getLong("aemployee");
        Date effectDate = billDy.getDate("expectquitdate");
        Date lastWorkDate = billDy.getDate("lastworkdate");
        long aAdminOrgId = billDy.getLong("badminorg.id");
        // 生成离职异动事件
        long ceId = generateEffectEvent(billId, "hers_quitbillevent", "hers_quitapplybill");

        // 获取现有员工信息
        QFilter oldEmployeeHisFilter = new QFilter("bo", "=", bEmployeeId);
        QFilter effectHisFilter = HRHistoryHelper.getEffectHisFilter();
        oldEmployeeHisFilter.and(effectHisFilter);
        DynamicObject[] oldEmployeeHisDys = employeeHisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldEmployeeHisFilter});
        if ((oldEmployeeHisDys == null) || (oldEmployeeHisDys.length != 1)) {
            throw new KDBizException(ResManager.loadKDString("获取原企业人员失败！", "PersonnelChangeService_4", "hr-hers-business", new Object[0]));
        }
        // 生成雇员信息历史
        EmployeeService.getInstance().saveAndEffectEndEmployeeDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        long enterpriseId = oldEmployeeHisDys[0].getLong("enterprise.id");
        String empNumber = oldEmployeeHisDys[0].getString("empnumber");
        DynamicObject employeeNewBoDataHisDy = employeeHisServiceHelper.generateEmptyDynamicObject();
        employeeNewBoDataHisDy.set("bo", aEmployeeId);
        employeeNewBoDataHisDy.set("enterprise", enterpriseId);
        employeeNewBoDataHisDy.set("person", personId);
        employeeNewBoDataHisDy.set("startdate", effectDate);
        employeeNewBoDataHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        employeeNewBoDataHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        employeeNewBoDataHisDy.set("empnumber", empNumber);
        employeeNewBoDataHisDy.set("laborreltype", 101020L);
        employeeNewBoDataHisDy.set("ce", ceId);
        employeeNewBoDataHisDy.set("bsed", effectDate);
        employeeNewBoDataHisDy.set("businessstatus", "1");
        EmployeeService.getInstance().saveAndEffectBoDataHis(employeeNewBoDataHisDy);
        changeEntityList.add("hers_employeehis");
        // 非任职关系在离职时也需要生成新版本并分配Id
        DynamicObject empNonEntRelHisDy = empNonEntRelHisServiceHelper.generateEmptyDynamicObject();
        empNonEntRelHisDy.set("ce", ceId);
        empNonEntRelHisDy.set("bsed", effectDate);
        long empNonEntRelId = ORM.create().genLongId("hers_empnonentrel");
        empNonEntRelHisDy.set("bo", empNonEntRelId);
        empNonEntRelHisDy.set("enterprise", enterpriseId);
        empNonEntRelHisDy.set("person", personId);
        empNonEntRelHisDy.set("startdate", effectDate);
        empNonEntRelHisDy.set("enddate", HRBaseUtils.getMaxEndDate());
        empNonEntRelHisDy.set("sysenddate", HRBaseUtils.getMaxEndDate());
        empNonEntRelHisDy.set("empnumber", empNumber);
        empNonEntRelHisDy.set("employee", aEmployeeId);
        empNonEntRelHisDy.set("preemployee", bEmployeeId);
        empNonEntRelHisDy.set("affiliateadminorg", aAdminOrgId);
        empNonEntRelHisDy.set("laborreltype", 101020L);
        empNonEntRelHisDy.set("laborrelstatus", 10203010L);
        empNonEntRelHisDy.set("businessstatus", "1");
        EmpNonEntRelService.getInstance().saveAndEffectBoDataHis(empNonEntRelHisDy);
        changeEntityList.add("hers_empnonentrelhis");

        CmpEmpService.getInstance().saveAndEffectEndCmpEmpDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_cmpemphis");
        DepEmpService.getInstance().saveAndEffectEndDepEmpDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_depemphis");
        // Here quitTypeId is passed for every quit type, including 0 when the bill has no
        // prequittype.
        EmpEntRelService.getInstance().saveAndEffectEndEmpEntRelDataHis(bEmployeeId, lastWorkDate, effectDate, ceId, quitTypeId);
        changeEntityList.add("hers_empentrelhis");
        EmpPosOrgRelService.getInstance().saveAndEffectEndEmpPosOrgRelDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_empposorgrelhis");
        EmpOrgRelAllService.getInstance().saveAndEffectEndEmpOrgRelAllDataHis(bEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");
        EmpJobRelService.getInstance().saveAndEffectEndEmpJobRelDataHis(bEmployeeId,  effectDate, ceId);
        changeEntityList.add("hers_empjobrelhis");

        addEffectFileChangeRecord(billNo, ceId, changeEntityList, personId, billId,
                "hers_quitapplybill", "hers_quitbillevent", "pchgcls_quit");
    }

    /**
     * Moves the dates of an existing quit event's rows. Ended versions get new end dates from
     * lastServiceDate and effectDate, the new employee and non-entry relation versions get
     * effectDate as their start, and the job relation end uses effectDate alone. Event status and
     * file change records are left unchanged.
     */
    public void modifyEffectDateForQuit(Long eventId, Date lastServiceDate, Date effectDate) {
        // 人员信息历史
        EmployeeService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);
        // 人员信息二次版本历史
        EmployeeService.getInstance().modifyBoDataHisStartDate(eventId, effectDate);

        // 非任职关系信息二次版本历史
        EmpNonEntRelService.getInstance().modifyBoDataHisStartDate(eventId, effectDate);

        // 人员任职单位信息历史
        CmpEmpService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);
        // 人员任职部门信息历史
        DepEmpService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);

        // 任职关系信息历史
        EmpEntRelService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);

        // 任职岗位信息历史
        EmpPosOrgRelService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);

        // 任职全历史信息
        EmpOrgRelAllService.getInstance().modifyDataHisEndDate(eventId, lastServiceDate, effectDate);

        // 任职经历
        EmpJobRelService.getInstance().modifyEmpJobDataHisEndDate(eventId, effectDate);
    }


    /**
     * Scheduled retirement, returning the event id. It adds new non-entry relation, employee,
     * retire file and ErMan file versions for newemployee, and ends the old employee's company,
     * employee, department, org-relation-all, job, entry relation and position versions. All rows
     * share one status "0" event.
     */
    public Long addNewHisForRetire(DynamicObject retireApplyBill) {
        long newEmployeeId = retireApplyBill.getLong("newemployee");
        //新员工id为空，校验出错
        if (0L == newEmployeeId) {
            // Thrown before any event or row is written.
            throw new KDBizException("new employee id is null, need check the bill data");
        }
        long billId = retireApplyBill.getLong("id");
        String billNo = retireApplyBill.getString("billno");
        long personId = retireApplyBill.getLong("person.id");
        long oldEmployeeId = retireApplyBill.getLong("employee");
        Date effectDate = retireApplyBill.getDate("retiredate");
        Date lastWorkDate = retireApplyBill.getDate("lastworkdate");
        //员工变动实体ID
        List<String> changeEntityList = new ArrayList<>(16);
        //生成退休异动事件
        long ceId = generateSchedulEffectEvent(billId, "hers_retireevent", "hers_retireapplybill");

        // 新增非任职关系数据
        DynamicObject empNonEntRelHisDy = RetireEventHelper.getNewEmpNonEntRel(retireApplyBill, newEmployeeId, ceId);
        EmpNonEntRelService.getInstance().addNewBoDataHis(empNonEntRelHisDy);
        changeEntityList.add("hers_empnonentrelhis");

        // 刷新任职单位信息历史
        CmpEmpService.getInstance().addNewEndCmpEmpDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_cmpemphis");

        // 刷新员工信息
        EmployeeService.getInstance().addNewEndEmployeeDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_employeehis");

        //新增员工信息
        DynamicObject newEmployee = RetireEventHelper.getNewEmployee(retireApplyBill, newEmployeeId, ceId);
        // Shares hers_employeehis with the ended employee version, which is already in the page
        // list.
        EmployeeService.getInstance().addNewBoDataHis(newEmployee);

        // 刷新任职部门信息历史
        DepEmpService.getInstance().addNewEndDepEmpDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_depemphis");

        // 刷新任职全历史信息
        EmpOrgRelAllService.getInstance().addNewEndEmpOrgRelAllDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_emporgrelallhis");

        //任职经历, 失效旧员工
        EmpJobRelService.getInstance().addNewEndEmpJobRelDataHis(oldEmployeeId, effectDate, ceId);
        changeEntityList.add("hers_empjobrelhis");

        //任职关系
        EmpEntRelService.getInstance().addNewEndEmpEntRelDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_empentrelhis");

        //刷新任职岗位信息历史,失效旧员工
        EmpPosOrgRelService.getInstance().addNewEndEmpPosOrgRelDataHis(oldEmployeeId, lastWorkDate, effectDate, ceId);
        changeEntityList.add("hers_empposorgrelhis");

        //退休档案信息历史
        DynamicObject retireFileHis = RetireEventHelper.generateOrUpdateRetireFileHis(retireApplyBill, newEmployeeId, ceId);
        // The retire file row is built by RetireEventHelper for the new employee under this event
        // and added but not effected.
        RetireEventService.getInstance().addNewBoDataHis(retireFileHis);
        changeEntityList.add("hers_retirefileinfohis");

        //ErMan档案
        DynamicObject erManFile = RetireEventHelper.getNewErManFile(retireApplyBill, newEmployeeId, ceId);
        RetireEventService.ErManFileService.getInstance().addNewBoDataHis(erManFile);
        changeEntityList.add("hers_ermanfilehis");

        //向文件异动中写入记录
        addSEFileChangeRecord(billNo, ceId, changeEntityList, personId, billId,
                "hers_retireapplybill", "hers_retireevent", "pchgcls_retire");
        // The caller gets the event id directly. updateHisForRetire instead looks it up with
        // RetireEventHelper.getEventIdByBill.
        return ceId;

    }

    /**
     * 废弃退休异动生成的各类信息历史
     * @param eventId id
     */
    public void discardHisForRetireApplyBill(long eventId) {
        // Discards every row addNewHisForRetire wrote for the event, using the Mul variants for
        // company, employee, department, position, org-relation-all and entry relation. The event
        // and its file change records are then set to "-1".
        CmpEmpService.getInstance().discardDataMulHis(eventId);
        EmployeeService.getInstance().discardDataMulHis(eventId);
        EmployeeService.getInstance().discardBoDataHis(eventId);
        DepEmpService.getInstance().discardDataMulHis(eventId);
        EmpPosOrgRelService.getInstance().discardDataMulHis(eventId);
        EmpOrgRelAllService.getInstance().discardDataMulHis(eventId);
        EmpJobRelService.getInstance().discardEmpJobRelDataHis(eventId);
        EmpNonEntRelService.getInstance().discardBoDataHis(eventId);
        RetireEventService.getInstance().discardBoDataHis(eventId);
        RetireEventService.ErManFileService.getInstance().discardBoDataHis(eventId);
        EmpEntRelService.getInstance().discardDataMulHis(eventId);
        updateEventStatus(eventId, "hers_retireevent", "-1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "-1");
    }

    /**
     * 将退休异动待生效历史的开始日期更新为退休日期，并用申请单数据刷新退休档案历史
     * @param retireApplyBill 申请单数据
     */
    public void updateHisForRetire(DynamicObject retireApplyBill) {
        // Each get() returns a new empty collection, which the start-date function fills for one
        // entity.
        Supplier<DynamicObjectCollection> dyoCollectionSupplier = DynamicObjectCollection::new;
        // Sets the start date and bsed of every pending new version to the bill's retiredate, ends
        // every pending ended version as the add step does, and collects the rows into the given
        // collection. The supplier hands out a fresh collection per call, so rows of different
        // entities are never sent to the same batchUpdateHis.
        BiFunction<DynamicObjectCollection, DynamicObject[], DynamicObjectCollection> updateHisStartDate =
                (p, e) -> {
                    for (DynamicObject dyo : e) {
                        if (dyo.getBoolean("isnewbo")) {
                            dyo.set("startdate", retireApplyBill.getDate("retiredate"));
                            dyo.set("bsed", retireApplyBill.getDate("retiredate"));
                        } else {
                            // CmpEmpService.setEndDate is applied to ended rows of every entity
                            // handled here, not only company rows, using the bill's lastworkdate
                            // and retiredate.
                            CmpEmpService.getInstance().setEndDate(dyo, retireApplyBill.getDate("lastworkdate"),
                                    retireApplyBill.getDate("retiredate"));
                        }
                        p.add(dyo);
                    }
                    return p;
                };

        // Only the single event found for this bill is processed. Every batchGetHisToEffect call
        // below receives the same one-element list.
        long eventId = RetireEventHelper.getEventIdByBill(retireApplyBill);
        List<Long> ceList = Collections.singletonList(eventId);

        CmpEmpService cmpEmpService = CmpEmpService.getInstance();
        // Each entity follows the same three steps: load the rows of the event that are still to
        // be effected, adjust them through the function, and write them back with that entity's
        // own batchUpdateHis.
        DynamicObject[] cmpHisDys = cmpEmpService.batchGetHisToEffect(ceList);
        cmpEmpService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), cmpHisDys));

        EmployeeService employeeService = EmployeeService.getInstance();
        DynamicObject[] empHisDys = employeeService.batchGetHisToEffect(ceList);
        employeeService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empHisDys));


        DepEmpService depEmpService = DepEmpService.getInstance();
        DynamicObject[] depHisDys = depEmpService.batchGetHisToEffect(ceList);
        depEmpService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), depHisDys));


        EmpPosOrgRelService empPosOrgRelService = EmpPosOrgRelService.getInstance();
        DynamicObject[] empPosOrgHisDys = empPosOrgRelService.batchGetHisToEffect(ceList);
        empPosOrgRelService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empPosOrgHisDys));

        EmpOrgRelAllService empOrgRelAllService = EmpOrgRelAllService.getInstance();
        DynamicObject[] empOrgRelAllHisDys = empOrgRelAllService.batchGetHisToEffect(ceList);
        empOrgRelAllService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empOrgRelAllHisDys));

        EmpJobRelService empJobRelService = EmpJobRelService.getInstance();
        DynamicObject[] empJobRelHisDys = empJobRelService.batchGetHisToEffect(ceList);
        // A retiree without a job relation has no pending job relation row to update.
        if (empJobRelHisDys.length > 0) {
            empJobRelService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empJobRelHisDys));
        }


        EmpNonEntRelService empNonEntRelService = EmpNonEntRelService.getInstance();
        DynamicObject[] empNonEntRelHisDys = empNonEntRelService.batchGetHisToEffect(ceList);
        empNonEntRelService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empNonEntRelHisDys));

        EmpEntRelService empEntRelService = EmpEntRelService.getInstance();
        DynamicObject[] empEntRelHisDys = empEntRelService.batchGetHisToEffect(ceList);
        empEntRelService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), empEntRelHisDys));

        RetireEventService retireEventService = RetireEventService.getInstance();
        DynamicObject[] retireHisDys = retireEventService.batchGetHisToEffect(ceList);
        // The bill is copied into each retire history row before the start-date function runs.
        // Because of that order, retiredate is the start date that remains even if the copy also
        // carries a start date. The row keeps its own (new) employee, not the bill's old one.
        for (DynamicObject re : retireHisDys) {
            Object newEmployee = re.get("employee");
            DynamicObjectUtils.copy(retireApplyBill, re);
            re.set("employee", newEmployee);
        }
        retireEventService.batchUpdateHis(updateHisStartDate.apply(dyoCollectionSupplier.get(), retireHisDys));

    }

    public void effectHisForRetire(Long eventId) {
        // A null or 0 event id is rejected. Otherwise this effects the rows addNewHisForRetire
        // wrote, finishing with the ErMan file, and then sets the event and file change records to
        // "1".
        if ((null == eventId) || (0L == eventId)) {
            throw new KDBizException("eventId cant be null");
        }

        // 任职单位
        CmpEmpService.getInstance().effectDataHis(eventId);
        //员工信息生效
        EmployeeService.getInstance().effectDataHis(eventId);
        EmployeeService.getInstance().effectBoDataHis(eventId);
        //部门信息
        DepEmpService.getInstance().effectDataMulHis(eventId);
        //岗位信息
        EmpPosOrgRelService.getInstance().effectDataMulHis(eventId);
        //全信息
        EmpOrgRelAllService.getInstance().effectDataMulHis(eventId);
        //经历信息
        EmpJobRelService.getInstance().effectEmpJobRelDataHis(eventId);
        //非任职关系
        EmpNonEntRelService.getInstance().effectBoDataHis(eventId);
        //退休档案信息
        RetireEventService.getInstance().effectBoDataHis(eventId);
        //任职关系
        EmpEntRelService.getInstance().effectDataHis(eventId);
        //ErMan档案
        RetireEventService.ErManFileService.getInstance().effectBoDataHis(eventId);

        updateEventStatus(eventId, "hers_retireevent", "1");
        // 更新文件异动状态
        updateFileChangeRecordStatus(eventId, "1");
    }

    public void batchEffectHisForRetire(List<Long> eventIds) {
        // An empty list is rejected. Otherwise each service effects the rows of all given events
        // in one call, then one "in" update sets the events to "1" and another sets their file
        // change records to "1".
        if (CollectionUtils.isEmpty(eventIds)) {
            throw new KDBizException("eventIds cant be null");
        }

        // 任职单位
        CmpEmpService.getInstance().batchEffectDataHis(eventIds);
        //员工信息生效
        EmployeeService.getInstance().batchEffectDataHis(eventIds);
        EmployeeService.getInstance().batchEffectBoDataHis(eventIds);
        //部门信息
        DepEmpService.getInstance().batchEffectDataHis(eventIds);
        //岗位信息
        EmpPosOrgRelService.getInstance().batchEffectDataHis(eventIds);
        //全信息
        EmpOrgRelAllService.getInstance().batchEffectDataHis(eventIds);
        //经历信息
        EmpJobRelService.getInstance().batchEffectEmpJobRelDataHis(eventIds);
        //非任职关系
        EmpNonEntRelService.getInstance().batchEffectBoDataHis(eventIds);
        //退休档案信息
        RetireEventService.getInstance().batchEffectBoDataHis(eventIds);
        //任职关系
        EmpEntRelService.getInstance().batchEffectDataHis(eventIds);
        //ErMan档案
        RetireEventService.ErManFileService.getInstance().batchEffectBoDataHis(eventIds);

        batchUpdateEventStatus(eventIds, "hers_retireevent", "1");
        // 更新文件异动状态
        batchUpdateFileChangeRecordStatus(eventIds, "1");
    }
}
