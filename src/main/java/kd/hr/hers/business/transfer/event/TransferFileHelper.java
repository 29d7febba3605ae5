/*
 * Moves transfer bills of three kinds (intra-organisation, cross transfer-out and cross
 * transfer-in) through submission, re-submission, revocation, abandonment and taking effect. The
 * submit methods stamp target ids onto the bills and pass them to PersonnelChangeService. The
 * other flows find each bill's transfer event through TransferEventHelper by the event's
 * sourcebill field. They then rewrite, discard or effect that event's history, set the event
 * status, and save the events last. Taking effect also copies the planned dates onto the bill,
 * clears its exception and overdue flags, and syncs the employee file and work roles. A cross-out
 * bill and a cross-in bill are linked through the transferbill and transferinbill fields, and a
 * linked pair is effected together only when both bills are audited and both planned dates have
 * come.
 */
package kd.hr.hers.business.transfer.event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.service.SyncWorkRolesService;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.business.file.servicehelper.ERManFileServiceHelper;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.CmpEmpService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.DepEmpService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpJobRelService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpOrgRelAllService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpPosOrgRelService;

/**
 * Every member is static and no instance is created in this class. The only objects shared between
 * calls are the logger and the job-relation history helper.
 */
public class TransferFileHelper {
    private static final Log logger = LogFactory.getLog(TransferFileHelper.class);
    /**
     * Created once for hers_empjobrelhis and reused by doBatchUpdateTransferIn whenever it must
     * generate a new job-relation history row instead of updating one that already exists.
     */
    private static HRBaseServiceHelper empJobRelHisServiceHelper =
            new HRBaseServiceHelper("hers_empjobrelhis");

    /**
     * syncERFileInfo passes this value with the bill to
     * ERManFileServiceHelper.getLaborDispatchErmanFile, and the boolean answer decides which
     * laborreltype value is sent to the employee file.
     */
    private static final long ERFILETYPE_MAIN_LABDISPATCH = 1140L;// 劳务派遣

    // 提交调出单据并生成调出事务
    public static void batchSubmitTransferCrossOut(DynamicObject[] bills) {
        // An empty array returns before any id is generated, so the empty case reserves no ids and
        // calls no service.
        int length = bills.length;
        if (length == 0) {
            return;
        }
        PersonnelChangeService personChangeService = PersonnelChangeService.getInstance();
        // Each call reserves one id per bill, and the ids line up with the bills by index. With 3
        // bills, bill 0 gets adepemps[0] and acmpemps[0], and bill 2 gets adepemps[2] and
        // acmpemps[2].
        long[] adepemps = ORM.create().genLongIds("hers_depemp", length);
        long[] acmpemps = ORM.create().genLongIds("hers_cmpemp", length);
        for (int i = 0; i < length; i++) {
            DynamicObject bill = bills[i];
            bill.set("adepemp", adepemps[i]);
            bill.set("acmpemp", acmpemps[i]);
            // aemployee copies the id of the employee the bill already references, so the
            // after-side employee is the same record as the before-side one.
            bill.set("aemployee", bill.getLong("bemployee.id"));
        }
        // The after-side ids are set on every bill before this call, so the service receives bills
        // that already hold the new depemp, cmpemp and employee ids.
        personChangeService.batchAddNewHisForTransferOut(bills);
    }

    // 提交调入单据并生成调入事务
    public static void batchSubmitTransferCrossIn(DynamicObject[] bills) {
        // Stamps ids exactly as batchSubmitTransferCrossOut does. Only the service method that
        // builds the transfer-in history differs.
        int length = bills.length;
        if (length == 0) {
            return;
        }
        PersonnelChangeService personChangeService = PersonnelChangeService.getInstance();
        long[] adepemps = ORM.create().genLongIds("hers_depemp", length);
        long[] acmpemps = ORM.create().genLongIds("hers_cmpemp", length);
        for (int i = 0; i < length; i++) {
            DynamicObject bill = bills[i];
            bill.set("adepemp", adepemps[i]);
            bill.set("acmpemp", acmpemps[i]);
            bill.set("aemployee", bill.getLong("bemployee.id"));
        }
        // The history is built from the ids that the loop has just placed on each bill.
        personChangeService.batchAddNewHisForTransferIn(bills);
    }

    // 提交单据并生成调动事务
    public static void batchSubmitTransfer(DynamicObject[] bills) {
        int length = bills.length;
        if (length == 0) {
            return;
        }
        // Only department-relation ids are reserved here. An intra transfer keeps the company
        // relation, so acmpemp copies bcmpemp. One id is reserved per bill, including bills that
        // are later routed to the update path and never use theirs.
        long[] adepemps = ORM.create().genLongIds("hers_depemp", length);
        DynamicObjectCollection billsToUpdate = new DynamicObjectCollection();// 此事务是修改的action
        DynamicObjectCollection billsToAddnew = new DynamicObjectCollection();// 此事务是新增的action
        for (int i = 0; i < length; i++) {
            DynamicObject billDy = bills[i];
            // acmpemp takes the bill's current bcmpemp id, so the company side of the relation
            // stays unchanged for an intra transfer.
            billDy.set("acmpemp", billDy.getLong("bcmpemp.id"));
            billDy.set("aemployee", billDy.getLong("bemployee.id"));
            // auditstatus must not be null. Bills in status "G" keep their adepemp and have their
            // history rewritten by batchUpdateHisForIntraTransfer; the rest reach
            // batchAddNewHisForTransfer.
            if (billDy.getString("auditstatus").equals("G")) {
                billsToUpdate.add(billDy);
            } else {
                billDy.set("adepemp", adepemps[i]);
                billsToAddnew.add(billDy);
            }
        }
        // New history is added only when some bill needs it. batchUpdateHisForIntraTransfer is
        // still called when billsToUpdate is empty, and then its event lookup runs with an empty
        // id list.
        if (!billsToAddnew.isEmpty()) {
            batchAddNewHisForTransfer(billsToAddnew);
        }
        // The update runs after the additions, so both groups from one batch are written by the
        // time this method returns.
        batchUpdateHisForIntraTransfer(billsToUpdate);
    }

    /**
     * Collects the bill ids and loads the intra-transfer events whose sourcebill is one of them.
     * The bills and events then go to the shared rewrite in doBatchUpdateTransferIn. The "0"
     * argument is passed through to TransferEventHelper unchanged.
     */
    public static void batchUpdateHisForIntraTransfer(DynamicObjectCollection billsToUpdate) {
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : billsToUpdate) {
            billIds.add(bill.getLong("id"));
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_intratransferbill");
        // 循环写入
        doBatchUpdateTransferIn(billsToUpdate, events);
    }

    /**
     * Counterpart of batchUpdateHisForIntraTransfer for transfer-in bills. The events come from
     * hers_transferinevent, with hers_transferinbill as the source entity.
     */
    public static void batchUpdateHisForTransferIn(DynamicObjectCollection billsToUpdate) {
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : billsToUpdate) {
            billIds.add(bill.getLong("id"));
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferinevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_transferinbill");
        // 循环写入
        doBatchUpdateTransferIn(billsToUpdate, events);
    }

    /**
     * Rewrites history for bills that already have events. Every bill in billsToUpdate must have
     * an event whose sourcebill is its id, or the event lookup below returns null and the loop
     * throws. If two events share a sourcebill, the newest one wins in the map. eventIds holds
     * every event passed in, even those without a bill here.
     */
    public static void doBatchUpdateTransferIn(DynamicObjectCollection billsToUpdate,
            DynamicObject[] events) {
        // Holds the id of every event passed in. The list serves both to load the current
        // job-relation history and as the scope of each batchUpdateHis call and of the
        // change-record update at the end.
        List<Long> eventIds = new ArrayList<>(events.length);
        Map<Long, DynamicObject> billEventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            // putIfAbsent keeps the first event returned for each sourcebill, so the map ties
            // exactly one event to each bill id.
            billEventMap.putIfAbsent(event.getLong("sourcebill"), event);
        }
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        // 岗位异动批量结束数据
        List<Map<String, Object>> jobRelEndParamList = new ArrayList<>();
        List<Map<String, Object>> fileChgRedList = new ArrayList<>();
        // 调入任职单位历史
        DynamicObjectCollection cmpemps = new DynamicObjectCollection();
        // 行政组织任职信息历史
        DynamicObjectCollection depemps = new DynamicObjectCollection();
        // 任职经历岗位与公司关系历史
        DynamicObjectCollection empPoses = new DynamicObjectCollection();
        DynamicObjectCollection empPosAlls = new DynamicObjectCollection();
        // 岗位异动需要更新的数据
        DynamicObjectCollection empJobRelsToUpdate = new DynamicObjectCollection();
        // 岗位异动需要新增的数据
        DynamicObjectCollection empJobRelsToAdd = new DynamicObjectCollection();
        DepEmpService depEmpService = DepEmpService.getInstance();
        EmpPosOrgRelService empPosService = EmpPosOrgRelService.getInstance();
        EmpOrgRelAllService empPosAllService = EmpOrgRelAllService.getInstance();
        EmpJobRelService jobRelService = EmpJobRelService.getInstance();
        // Loads the job-relation history rows tied to these events. putHisToCe groups them per
        // event into ceEmpJobRelMap, and getHis later reads that map with the flag false where the
        // bill's bjob is handled and true where its ajob is handled.
        DynamicObject[] empJobRelHises = jobRelService.batchGetHisToEffect(eventIds);
        Map<Long, DynamicObjectCollection> ceEmpJobRelMap = new HashMap<>(empJobRelHises.length);
        for (DynamicObject empJobRelHis : empJobRelHises) {
            jobRelService.putHisToCe(ceEmpJobRelMap, empJobRelHis);
        }
        // Event ids whose job-relation rows are to be discarded. The first list is for rows looked
        // up with the flag false, the second for rows looked up with the flag true.
        List<Long> eventIdsJobRelDiscard = new ArrayList<>();
        List<Long> eventIdsJobRelBoDiscard = new ArrayList<>();
        // Maps each event to the bill's last work day and planned transfer-out date, under the
        // keys lastWorkDate and personnelChangeDate. Every batchUpdateHis call after the loop
        // receives this map.
        Map<Long, Map<String, Object>> ceEndDateMap = new HashMap<>();
        // 需要根据单据添加历史数据
        for (DynamicObject billDy : billsToUpdate) {
            long billId = billDy.getLong("id");
            DynamicObject event = billEventMap.get(billId);
            long eventId = event.getLong("id");
            Map<String, Object> endDateMap = new HashMap<>();
            Date lastWorkDate = billDy.getDate("lastworkday");
            // The planned transfer-out date (ptransferoutdate) is the change date in two places:
            // in the end-date map and as the end date of an existing old-job row.
            Date transferDate = billDy.getDate("ptransferoutdate");
            endDateMap.put("lastWorkDate", lastWorkDate);
            endDateMap.put("personnelChangeDate", transferDate);
            ceEndDateMap.put(eventId, endDateMap);
            // 变更记录涉及的实体
            List<String> changeEntityList = new ArrayList<>();
            // The change record takes the names of the bill's kind: intra or transfer-in.
            boolean isIn = "hers_transferinbill".equals(billDy.getDynamicObjectType().getName());
            // 调入单提交时写了任职单位新版本，重新提交时同样改写
            if (isIn) {
                // Only transfer-in bills add a company-relation history row and list
                // hers_cmpemphis among the changed entities. For an all-intra batch cmpemps stays
                // empty, so the CmpEmpService update after the loop is skipped.
                cmpemps.add(TransferWriteFileHelper.generateCmpemp(billDy, eventId,
                        new HRBaseServiceHelper("hers_cmpemphis")));
                changeEntityList.add("hers_cmpemphis");
            }
            // The department, position-organisation and organisation-relation-all history rows are
            // built for every bill. Each is built with a new HRBaseServiceHelper for its own
            // history entity and tagged with the event id.
            depemps.add(TransferWriteFileHelper.generateDepemp(billDy, eventId,
                    new HRBaseServiceHelper("hers_depemphis")));
            changeEntityList.add("hers_depemphis");
            // 生成任职信息历史
            empPoses.add(TransferWriteFileHelper.generateEmppos(billDy, eventId,
                    new HRBaseServiceHelper("hers_empposorgrelhis")));
            empPosAlls.add(TransferWriteFileHelper.generateEmpPosAll(billDy, eventId,
                    new HRBaseServiceHelper("hers_emporgrelallhis")));
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");
            // 如果发生岗位异动，生成岗位异动数据
            long bEmployeeId = billDy.getLong("bemployee.id");
            long personId = billDy.getLong("person.id");
            long bDepempId = billDy.getLong("bdepemp.id");
            // A job change gives each event up to two actions. The old-job side is either ended in
            // place or queued as an end record. The new-job side is either updated in place,
            // created, or discarded when ajob has since been cleared.
            if (billDy.getBoolean("isjobchange")) {
                // 修改原岗位异动记录
                if (null != billDy.getDynamicObject("bjob")) {
                    // When bjob is set and an old-job row already exists for this event, the row's
                    // end date becomes the transfer date and it is queued for update. If no such
                    // row exists, the else branch queues an end record built from the before-side
                    // depemp and employee.
                    DynamicObject jobRelOldBo = jobRelService.getHis(ceEmpJobRelMap, eventId, false);
                    if (null != jobRelOldBo) {
                        jobRelService.setEndDate(jobRelOldBo, transferDate);
                        jobRelService.setModifyField(jobRelOldBo, eventId);
                        empJobRelsToUpdate.add(jobRelOldBo);
                    } else {
                        Map<String, Object> jobRelParams = new HashMap<>();
                        jobRelParams.put("depemp", bDepempId);
                        jobRelParams.put("lastworkday", lastWorkDate);
                        jobRelParams.put("personnelchangedate", transferDate);
                        jobRelParams.put("event", eventId);
                        jobRelParams.put("employee", bEmployeeId);
                        jobRelEndParamList.add(jobRelParams);
                        // hers_empjobrelhis is added to the changed entities only on this branch.
                        // Updates, new rows and discards elsewhere in the loop do not add it.
                        changeEntityList.add("hers_empjobrelhis");
                    }
                }
                // Looked up whether or not ajob is set, because both branches below depend on
                // whether a new-job row already exists.
                DynamicObject jobRelNewBo = jobRelService.getHis(ceEmpJobRelMap, eventId, true);
                if (null != billDy.getDynamicObject("ajob")) { // 新岗位变化生效，新增或者更新岗位异动记录
                    // An existing new-job row is rewritten in place from the bill and flagged
                    // isnewbo. A fresh row is generated with the shared helper only when none
                    // exists for this event.
                    if (null != jobRelNewBo) {
                        TransferWriteFileHelper.updateJobRel(billDy, eventId, jobRelNewBo);
                        jobRelNewBo.set("isnewbo", "1");
                        empJobRelsToUpdate.add(jobRelNewBo);
                    } else {
                        empJobRelsToAdd.add(TransferWriteFileHelper.generateJobRel(billDy, eventId,
                                empJobRelHisServiceHelper));
                    }
                } else {
                    // isjobchange is still set but ajob is now empty, so a new-job row left from
                    // an earlier submission no longer applies.
                    if (null != jobRelNewBo) {
                        // 删除所有的新岗位历史信息
                        eventIdsJobRelBoDiscard.add(eventId);
                    }
                }
            } else {
                // Without a job change, any old-job or new-job rows left from an earlier
                // submission of this event are queued for discard. Nothing is added or updated.
                DynamicObject jobRelOldBo = jobRelService.getHis(ceEmpJobRelMap, eventId, false);
                if (null != jobRelOldBo) {
                    // 删除所有的原岗位历史信息
                    eventIdsJobRelDiscard.add(eventId);
                }
                DynamicObject jobRelNewBo = jobRelService.getHis(ceEmpJobRelMap, eventId, true);
                if (null != jobRelNewBo) {
                    // 删除所有的新岗位历史信息
                    eventIdsJobRelBoDiscard.add(eventId);
                }
            }
            // 生成变更记录
            String billNo = billDy.getString("billno");
            // The entity, event and change-class names all follow isIn. A transfer-in bill records
            // hers_transferinbill, hers_transferinevent and pchgcls_transferin, and every other
            // bill records the intra names.
            Map<String, Object> fileChgMap = changeService.getFileChangeMap(billNo, eventId,
                    changeEntityList, personId, billId, isIn ? "hers_transferinbill" : "hers_intratransferbill",
                    isIn ? "hers_transferinevent" : "hers_transferevent", isIn ? "pchgcls_transferin" : "pchgcls_transfer");
            fileChgRedList.add(fileChgMap);
        }
        // Each kind of history is updated only when rows were built for it. All of them share
        // eventIds and ceEndDateMap, so the end dates come from the bill of each event.
        if (!cmpemps.isEmpty()) {
            CmpEmpService.getInstance().batchUpdateHis(cmpemps, eventIds, ceEndDateMap);
        }
        // 修改行政组织任职信息历史
        if (!depemps.isEmpty()) {
            depEmpService.batchUpdateHis(depemps, eventIds, ceEndDateMap);
        }
        // 修改任职经历的岗位与组织关系历史
        if (!empPoses.isEmpty()) {
            empPosService.batchUpdateHis(empPoses, eventIds, ceEndDateMap);
        }
        // 修改任职经历的岗位与组织关系汇总历史
        if (!empPosAlls.isEmpty()) {
            empPosAllService.batchUpdateHis(empPosAlls, eventIds, ceEndDateMap);
        }
        // A KDBizException in any job-relation step is logged and not rethrown. The job-relation
        // steps after the one that threw are skipped, but the change-record update below still
        // runs.
        try {
            // 岗位异动保证执行顺序 新增结束 ==> 新增历史 ==> 更新历史 ==> 作废原岗位历史 ==> 作废新岗位历史
            if (!jobRelEndParamList.isEmpty()) {
                jobRelService.batchAddNewEndEmpJobRelDataHis(jobRelEndParamList);
            }
            if (!empJobRelsToAdd.isEmpty()) {
                jobRelService.batchAddNewBoDataHis(empJobRelsToAdd);
            }
            if (!empJobRelsToUpdate.isEmpty()) {
                jobRelService.batchUpdateHis(empJobRelsToUpdate);
            }
            if (!eventIdsJobRelDiscard.isEmpty()) {
                jobRelService.batchDiscardEmpJobRelDataHis(eventIdsJobRelDiscard);
            }
            if (!eventIdsJobRelBoDiscard.isEmpty()) {
                jobRelService.batchDiscardEmpJobRelBoDataHis(eventIdsJobRelBoDiscard);
            }
        } catch (KDBizException e) {
            logger.error("dirty data detected!", e);
        }
        // 更新变更记录修改情况
        changeService.batchUpdateChangeRecord(fileChgRedList, eventIds);
    }

    /**
     * Cross-out counterpart of doBatchUpdateTransferIn that builds no new history rows. It only
     * passes each event's end dates to the four history services and refreshes the change records.
     * addBillIds also resets each bill's exception and overdue flags.
     */
    public static void batchUpdateHisForTransferOut(DynamicObjectCollection billsToUpdate) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        List<Map<String, Object>> fileChgRedList = new ArrayList<>();
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        for (DynamicObject bill : billsToUpdate) {
            addBillIds(billIds, billJobBefore, billJobAfter, bill);
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferoutevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_crosstransferbill");
        // 循环写入
        List<Long> eventIds = new ArrayList<>(events.length);
        Map<Long, DynamicObject> billEventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            // putIfAbsent keeps the first event returned for each sourcebill.
            billEventMap.putIfAbsent(event.getLong("sourcebill"), event);
        }
        Map<Long, Map<String, Object>> ceEndDateMap = new HashMap<>();
        // 需要根据单据添加历史数据
        for (DynamicObject billDy : billsToUpdate) {
            long billId = billDy.getLong("id");
            // As in doBatchUpdateTransferIn, every bill must have an event among those loaded, or
            // this dereference of event throws.
            DynamicObject event = billEventMap.get(billId);
            long eventId = event.getLong("id");
            Map<String, Object> endDateMap = new HashMap<>();
            Date lastWorkDate = billDy.getDate("lastworkday");
            Date transferDate = billDy.getDate("ptransferoutdate");
            endDateMap.put("lastWorkDate", lastWorkDate);
            endDateMap.put("personnelChangeDate", transferDate);
            ceEndDateMap.put(eventId, endDateMap);
            // 变更记录涉及的实体
            List<String> changeEntityList = new ArrayList<>();
            // The change record for a cross-out bill always lists all four history entities, and
            // the four batchUpdateHis calls below each cover one of them.
            changeEntityList.add("hers_cmpemphis");
            changeEntityList.add("hers_depemphis");
            changeEntityList.add("hers_empposorgrelhis");
            changeEntityList.add("hers_emporgrelallhis");
            long personId = billDy.getLong("person.id");
            // 生成变更记录
            String billNo = billDy.getString("billno");
            Map<String, Object> fileChgMap = changeService.getFileChangeMap(billNo, eventId,
                    changeEntityList, personId, billId, "hers_crosstransferbill",
                    "hers_transferoutevent", "pchgcls_transferout");
            fileChgRedList.add(fileChgMap);
        }
        // 修改任职信息历史
        // 调出公司信息历史
        CmpEmpService cmpEmpService = CmpEmpService.getInstance();
        // 调出行政组织任职信息历史
        DepEmpService depEmpService = DepEmpService.getInstance();
        // 调出任职历史岗位与公司关系历史
        EmpPosOrgRelService empPosService = EmpPosOrgRelService.getInstance();
        EmpOrgRelAllService empPosAllService = EmpOrgRelAllService.getInstance();
        // One empty collection is shared by the four calls, so each service receives no new rows,
        // only the event ids and the per-event dates in ceEndDateMap.
        DynamicObjectCollection emptyCollection = new DynamicObjectCollection();
        cmpEmpService.batchUpdateHis(emptyCollection, eventIds, ceEndDateMap);
        depEmpService.batchUpdateHis(emptyCollection, eventIds, ceEndDateMap);
        empPosService.batchUpdateHis(emptyCollection, eventIds, ceEndDateMap);
        empPosAllService.batchUpdateHis(emptyCollection, eventIds, ceEndDateMap);
        // 更新变更记录修改情况
        changeService.batchUpdateChangeRecord(fileChgRedList, eventIds);
    }

    /**
     * The service takes an array. toArray is given an array sized to the collection, so it fills
     * that array instead of allocating another.
     */
    private static void batchAddNewHisForTransfer(DynamicObjectCollection billsToAddnew) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        DynamicObject[] array = new DynamicObject[billsToAddnew.size()];
        changeService.batchAddNewHisForTransfer(billsToAddnew.toArray(array));
    }

    // 判断单据是否为内部调动单
    public static boolean isIntraTransfer(DynamicObject bill) {
        // True only when the id of the transfertype reference is 1010L. isIntra makes the same
        // test.
        return 1010L == HRDyObjectPropUtil
                .getId(bill.getDynamicObject("transfertype"));
    }

    // 批量执行无效事务
    public static void batchInvokeInvalidOp(List<Long> billIds) {
        // 执行操作的选项集
        OperateOption option = OperateOption.create();
        // 调用操作
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Runs the invalidexternal operation on hers_intratransferbill for all ids in one call,
        // with default options. The returned string is only logged and is not checked.
        String result = operationService.invokeOperation("invalidexternal",
                "hers_intratransferbill", billIds.toArray(), option);
        logger.info(result);
    }

    // 调入无效事务
    public static void batchInvokeCrossinInvalidOp(List<Long> billIds) {
        // 执行操作的选项集
        OperateOption option = OperateOption.create();
        // 调用操作
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Same as batchInvokeInvalidOp, but the operation runs on hers_transferinbill.
        String result = operationService.invokeOperation("invalidexternal",
                "hers_transferinbill", billIds.toArray(), option);
        logger.info(result);
    }

    // 调出无效事务
    public static void batchInvokeCrossoutInvalidOp(List<Long> billIds) {
        // 执行操作的选项集
        OperateOption option = OperateOption.create();
        // 调用操作
        OperationServiceImpl operationService = new OperationServiceImpl();
        // Same as batchInvokeInvalidOp, but the operation runs on hers_crosstransferbill.
        String result = operationService.invokeOperation("invalidexternal",
                "hers_crosstransferbill", billIds.toArray(), option);
        logger.info(result);
    }

    // 调用无效操作
    public static void invokeInvalidOp(long billId) {
        // Wraps the single id in a list so the one-bill case reuses the batch invalid operation on
        // hers_intratransferbill.
        List<Long> billIds = new ArrayList<>();
        billIds.add(billId);
        batchInvokeInvalidOp(billIds);
    }

    // 设置单据状态为无效
    public static void setInvalidStatus(DynamicObject billDy) {
        // Only the in-memory object changes. Nothing is saved here, so whoever holds the bill must
        // persist the new transferstatus and auditstatus.
        billDy.set("transferstatus", "3");
        billDy.set("auditstatus", "F");
    }

    // 批量作废内部调动单据并设置调动事务为作废事务
    public static void batchRevokeTransferIntra(DynamicObject[] bills) {
        // An empty array returns before any event lookup, history discard or save.
        if (bills.length == 0) {
            return;
        }
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        for (DynamicObject bill : bills) {
            addBillIds(billIds, billJobBefore, billJobAfter, bill);
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_intratransferbill");
        // Separate lookups return the events of job-changed bills with bjob set and with ajob set,
        // so the discard step can treat the old-job and new-job rows only for those events.
        List<Long> eventJobBeforeIds =
                getEventIds(billJobBefore, eventHelper, "hers_intratransferbill");
        List<Long> eventJobAfterIds =
                getEventIds(billJobAfter, eventHelper, "hers_intratransferbill");
        // 循环写入
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            // The status is set in memory here, and the events are saved only after the history
            // discard. If the discard throws, no event is saved with the new status.
            event.set("status", "-1");
        }
        // 作废历史数据
        PersonnelChangeService.getInstance().batchDiscardHisForTransfer(eventIds, eventJobBeforeIds,
                eventJobAfterIds);
        eventHelper.save(events);
    }

    // 批量放弃内部调动单据并设置调动事务为取消事务
    public static void batchAbandonTransferIntra(DynamicObject[] bills) {
        // Unlike batchRevokeTransferIntra, no history is discarded. The matched events only get
        // status "-1" and are saved.
        if (bills.length == 0) {
            return;
        }
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        for (DynamicObject bill : bills) {
            addBillIds(billIds, billJobBefore, billJobAfter, bill);
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_intratransferbill");
        // 循环写入
        for (DynamicObject event : events) {
            event.set("status", "-1");
        }
        eventHelper.save(events);
    }

    /**
     * The primary key must be a Long, because of the cast. A job-changed bill can go into both
     * lists, one of them, or neither: with isjobchange set, bjob set and ajob empty, it goes into
     * billJobBefore only. The bill's exception and overdue flags are reset as a side effect.
     */
    public static void addBillIds(List<Long> billIds, List<Long> billJobBefore,
            List<Long> billJobAfter, DynamicObject bill) {
        Long billId = (Long) bill.getPkValue();
        billIds.add(billId);
        setExceptionFalse(bill);
        if (bill.getBoolean("isjobchange")) {
            if (null != bill.getDynamicObject("bjob")) {
                billJobBefore.add(billId);
            }
            if (null != bill.getDynamicObject("ajob")) {
                billJobAfter.add(billId);
            }
        }
    }

    // 作废调出单据并设置调出事务为无效事务
    public static void batchRevokeTransferCrossOut(DynamicObject[] bills) {
        // Cross-out revocation builds no job lists, because batchDiscardHisForTransferOut takes
        // only the event ids.
        if (bills.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add((Long) bill.getPkValue());
            setExceptionFalse(bill);
        }
        // 循环写入
        HRBaseServiceHelper eventServiceHelper =
                new HRBaseServiceHelper("hers_transferoutevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventServiceHelper, "hers_crosstransferbill");
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            event.set("status", "-1");
        }
        // 作废历史数据
        PersonnelChangeService.getInstance().batchDiscardHisForTransferOut(eventIds);
        eventServiceHelper.save(events);
    }

    // 放弃调出单据并设置调出事务为取消事务
    public static void batchAbandonTransferCrossOut(DynamicObject[] bills, String opKey) {
        if (bills.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add((Long) bill.getPkValue());
            setExceptionFalse(bill);
        }
        // 循环写入
        HRBaseServiceHelper eventServiceHelper =
                new HRBaseServiceHelper("hers_transferoutevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventServiceHelper, "hers_crosstransferbill");
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            event.set("status", "-1");
        }
        // History is discarded only for opKey invalidexternal. With any other key the events are
        // still set to "-1" and saved, and their history stays.
        if (HRStringUtils.equals(opKey, "invalidexternal")) {
            // 作废历史数据
            PersonnelChangeService.getInstance().batchDiscardHisForTransferOut(eventIds);
        }
        eventServiceHelper.save(events);
    }

    // 批量作废调入单据并设置调入事务为作废事务
    public static void batchRevokeTransferCrossIn(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        for (DynamicObject bill : bills) {
            addBillIds(billIds, billJobBefore, billJobAfter, bill);
            // setExceptionFalse runs a second time for the same bill, after addBillIds has already
            // called it. The values it writes are the same both times.
            setExceptionFalse(bill);
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferinevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_transferinbill");
        List<Long> eventJobBeforeIds = getEventIds(billJobBefore, eventHelper,
                "hers_transferinbill");
        List<Long> eventJobAfterIds = getEventIds(billJobAfter, eventHelper,
                "hers_transferinbill");
        // 循环写入
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            event.set("status", "-1");
        }
        // 作废历史数据
        PersonnelChangeService.getInstance().batchDiscardHisForTransferIn(eventIds,
                eventJobBeforeIds, eventJobAfterIds);
        eventHelper.save(events);
    }

    // 批量放弃调入单据并设置调入事务为取消事务
    public static void batchAbandonTransferCrossIn(DynamicObject[] bills, String opKey) {
        if (bills.length == 0) {
            return;
        }
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        for (DynamicObject bill : bills) {
            addBillIds(billIds, billJobBefore, billJobAfter, bill);
            setExceptionFalse(bill);
        }
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferinevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_transferinbill");
        List<Long> eventJobBeforeIds = getEventIds(billJobBefore, eventHelper,
                "hers_transferinbill");
        List<Long> eventJobAfterIds = getEventIds(billJobAfter, eventHelper,
                "hers_transferinbill");
        // 循环写入
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            event.set("status", "-1");
        }
        // The constant is written first, so a null opKey simply skips the discard and does not
        // throw.
        if ("invalidexternal".equals(opKey)) {
            // 作废历史数据
            PersonnelChangeService.getInstance().batchDiscardHisForTransferIn(eventIds,
                    eventJobBeforeIds, eventJobAfterIds);
        }
        eventHelper.save(events);
    }

    // 生效调动事务
    public static void effectTransfer(DynamicObject bill) {
        // Looks up the single event of this bill. If getEvent returns null, the next line throws
        // before any history is effected.
        DynamicObject event = TransferEventHelper.getEvent((Long) bill.getPkValue(),
                "0", new HRBaseServiceHelper("hers_transferevent"),
                "hers_intratransferbill");
        long eventId = (Long) event.getPkValue();
        // History is effected before the bill's dates and flags change. Then setTrueInDate copies
        // ptransferindate into effectdate, which syncERFileInfo sends to the employee file, so
        // these three calls must keep this order.
        PersonnelChangeService.getInstance().effectHisForTransfer(eventId,
                bill.getBoolean("isjobchange"));
        setTrueOutDate(bill);
        setTrueInDate(bill);
        setExceptionFalse(bill);
        syncERFileInfo(bill, eventId);
        SyncWorkRolesService.syncRoleFromTransfer(bill);
    }

    /**
     * Builds the parameter map for ERManFileService.transferOp from the bill's after-side fields.
     * Reference fields are read through HRDyObjectPropUtil.getId, while aemployee, acmpemp and
     * adepemp are read as plain longs because the submit methods store them as ids.
     */
    private static void syncERFileInfo(DynamicObject bill, long eventId) {
        // 回写员工档案的任职信息
        Map<String, Object> paraMap = new HashMap<>();
        long personId = HRDyObjectPropUtil.getId(bill.getDynamicObject("person"));
        long empId = bill.getLong("aemployee");
        long cmpId = bill.getLong("acmpemp");
        long depId = bill.getLong("adepemp");
        long orgId = HRDyObjectPropUtil.getId(bill.getDynamicObject("ahrbu"));// 任职经历中行政组织，单据中为实际业务组织
        long aaffiliateadminorg =
                HRDyObjectPropUtil.getId(bill.getDynamicObject("aaffiliateadminorg"));
        long aempgroup = HRDyObjectPropUtil.getId(bill.getDynamicObject("aempgroup"));
        paraMap.put("person", personId);
        paraMap.put("employee", empId);
        paraMap.put("cmpemp", cmpId);
        paraMap.put("depemp", depId);
        paraMap.put("org", orgId);
        // The labour-dispatch check is the only part of the map that branches. Its boolean selects
        // one of two fixed laborreltype values, and isprimary is always "1" in this map.
        boolean flag = ERManFileServiceHelper.getLaborDispatchErmanFile(bill,
                ERFILETYPE_MAIN_LABDISPATCH);
        // 劳务关系类型
        if (flag) {
            paraMap.put("laborreltype", 101010L);
        } else {
            paraMap.put("laborreltype", 103010L);
        }
        paraMap.put("isprimary", "1");// 0:否 1:是
        paraMap.put("affiliateadminorg", aaffiliateadminorg);
        paraMap.put("empgroup", aempgroup);

        // 变动日期
        paraMap.put("effectdate", bill.getDate("effectdate"));
        paraMap.put("ce", eventId);
        ERManFileService.getInstance().transferOp(paraMap);
    }

    /**
     * Clears isexception and isoverdue on every bill. inisoverdue and outisoverdue are cleared
     * only for types other than hers_transferinbill, whose query list in getInByOut does not
     * include those two fields.
     */
    private static void setExceptionFalse(DynamicObject bill) {
        bill.set("isexception", 0);
        bill.set("isoverdue", 0);
        if (!bill.getDynamicObjectType().getName().equals("hers_transferinbill")) {
            bill.set("inisoverdue", 0);
            bill.set("outisoverdue", 0);
        }
    }

    /**
     * Turns the planned transfer-out date into the actual one when a bill takes effect. A null
     * planned date is copied as null.
     */
    private static void setTrueOutDate(DynamicObject bill) {
        Date date = bill.getDate("ptransferoutdate");
        bill.set("transferoutdate", date);
    }

    /**
     * The planned transfer-in date becomes effectdate, which syncERFileInfo later sends as the
     * employee file's change date.
     */
    private static void setTrueInDate(DynamicObject bill) {
        Date date = bill.getDate("ptransferindate");
        bill.set("effectdate", date);
    }

    // 生效调动事务
    private static void batchEffectTransfer(DynamicObjectCollection billsToEffect) {
        logger.info("开始批量生效单据:" + billsToEffect.toString());
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        // batchSubmitAndEffectTransfer has already filtered these bills. An empty collection still
        // runs the event lookups and the service call, all with empty lists.
        billsToEffect.forEach(bill ->
            addBillIds(billIds, billJobBefore, billJobAfter, bill)
        );
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_intratransferbill");
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            // Status "1" is set on each event in memory, and the events are saved only at the end
            // of the method, after the file and role syncs.
            event.set("status", "1");
        }
        // 岗位异动分开批量生效
        List<Long> eventJobBeforeIds =
                getEventIds(billJobBefore, eventHelper, "hers_intratransferbill");
        List<Long> eventJobAfterIds =
                getEventIds(billJobAfter, eventHelper, "hers_intratransferbill");
        PersonnelChangeService.getInstance().batchEffectHisForTransfer(eventIds, eventJobBeforeIds,
                eventJobAfterIds);
        // 生效后同步员工档案及工作角色
        for (DynamicObject event : events) {
            long eventId = event.getLong("id");
            for (DynamicObject bill : billsToEffect) {
                if (event.getLong("sourcebill") == (Long) bill.getPkValue()) {
                    setTrueOutDate(bill);
                    setTrueInDate(bill);
                    setExceptionFalse(bill);
                    syncERFileInfo(bill, eventId);
                    SyncWorkRolesService.syncRoleFromTransfer(bill);
                }
            }
        }
        // Events are saved last. If a history effect or a sync call throws, the events keep their
        // stored status.
        eventHelper.save(events);
        logger.info("批量生效事务完毕");
    }

    /**
     * Returns the primary keys of the events found for the given bill ids and source entity. It
     * serves for both the before-job list and the after-job list, and an empty bill list passes
     * through to the lookup as it is.
     */
    public static List<Long> getEventIds(List<Long> billJobBefore, HRBaseServiceHelper eventHelper,
            String sourceEntityName) {
        DynamicObject[] events =
                TransferEventHelper.getEventsByBills(billJobBefore,
                "0", eventHelper, sourceEntityName);
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            long eventId = (Long) event.getPkValue();
            eventIds.add(eventId);
        }
        return eventIds;
    }


    // 提交单据，到达生效日期的内部调动单据立即生效
    public static void batchSubmitAndEffectTransfer(DynamicObject[] bills) {
        // 进行提交
        batchSubmitTransfer(bills);
        // 如果是提交后立即生效的行政调动单进行生效回写任职经历
        DynamicObjectCollection billsToEffect = new DynamicObjectCollection();
        // Every intra bill gets transferstatus "4" after submission. Intra bills whose planned
        // transfer-out date passes isTimeToEffect are switched to "2", stamped with the current
        // time and effected. Bills of other types keep their status.
        for (DynamicObject billDy : bills) {
            if (isIntraTransfer(billDy)) {
                billDy.set("transferstatus", "4");
                if (isTimeToEffect(billDy.getDate("ptransferoutdate"))) {
                    billDy.set("transferstatus", "2");
                    billDy.set("eventeffectdate", new Date());
                    billsToEffect.add(billDy);
                }
            }
        }
        // Called even when no bill qualifies, so the event lookups in batchEffectTransfer then run
        // with empty id lists.
        batchEffectTransfer(billsToEffect);
    }

    // 调用提交操作进行提交并生成事务，若已经到生效时间则生效
    public static void batchSubmitEffectTransferOut(DynamicObject[] outBills) {
        // 进行提交
        batchSubmitTransferCrossOut(outBills);
        // 如果是提交后立即生效的单据进行生效回写任职经历
        DynamicObjectCollection outBillsToEffect = new DynamicObjectCollection();
        DynamicObjectCollection inBillsToEffect = new DynamicObjectCollection();
        // Loads the linked transfer-in bills in one query by their transferbill field, which holds
        // the out bill's primary key.
        DynamicObject[] inBills = getInByOut(outBills);
        for (DynamicObject outBill : outBills) {
            // Only bills that pass isCrossOutTransfer are paired. For each one the first linked in
            // bill is used, and the break stops the inner loop there.
            if (isCrossOutTransfer(outBill)) {
                // 找到调入单据并进行联动
                for (DynamicObject inBill : inBills) {
                    if (isLinkedBills(inBill, outBill)) {
                        // 设置调入调出单据的状态
                        setNotEffectStatusOut(outBill, inBill);
                        // 满足生效的调入调出单据进行生效
                        if (isCrossBillShouldEffect(outBill, inBill)) {
                            outBillsToEffect.add(outBill);
                            inBillsToEffect.add(inBill);
                        }
                        break;
                    }
                }

            }
        }
        // Out and in bills are added in pairs, so the two collections are either both empty or
        // both filled. Out bills are effected before in bills.
        if (!outBillsToEffect.isEmpty() && !inBillsToEffect.isEmpty()) {
            // 进行生效
            batchEffectTransferOut(outBillsToEffect);
            batchEffectTransferIn(inBillsToEffect);
        }
        // 修改单据的状态
        outBillsToEffect
                .forEach(outBill -> outBill.set("transferstatus", "2"));
        inBillsToEffect
                .forEach(inBill -> inBill.set("transferstatus", "2"));
        // 进行单据状态的刷新
        new HRBaseServiceHelper("hers_transferinbill").save(inBills);
    }


    // 调用提交操作进行提交并生成事务，若已经到生效时间则生效
    public static void batchSubmitEffectTransferIn(DynamicObject[] inBills) {
        // 进行提交
        batchSubmitTransferCrossIn(inBills);
        // 如果是提交后立即生效跨组织调动调入的进行生效回写任职经历
        DynamicObjectCollection inBillsToEffect = new DynamicObjectCollection();
        DynamicObjectCollection outBillsToEffect = new DynamicObjectCollection();
        // Loads the linked transfer-out bills in one query by their transferinbill field, which
        // holds the in bill's primary key.
        DynamicObject[] outTransferBills = getOutbyIn(inBills);
        // 找到调出单据进行联动
        for (DynamicObject inBill : inBills) {
            for (DynamicObject outBill : outTransferBills) {
                if (isLinkedBills(inBill, outBill)) {
                    // Sets the not-yet-effective statuses from the in side before the readiness
                    // check, which may still pair the bills for effect.
                    setNotEffectStatusIn(outBill, inBill);
                    // 多条单据同时提交的情况下判断生效
                    if (isCrossBillShouldEffect(outBill, inBill)) {
                        outBillsToEffect.add(outBill);
                        inBillsToEffect.add(inBill);
                    }
                    break;
                }
            }

        }
        if (!outBillsToEffect.isEmpty() && !inBillsToEffect.isEmpty()) {
            batchEffectTransferOut(outBillsToEffect);
            batchEffectTransferIn(inBillsToEffect);
        }
        // 更新调入单据生效日期以及状态
        inBillsToEffect.forEach(inBill -> {
            // Each bill gets its own new Date at the moment of this loop, so the timestamps come
            // after the effect calls have finished.
            inBill.set("eventeffectdate", new Date());
            inBill.set("transferstatus", "2");
        });
        // 更新调出单据生效日期以及状态
        outBillsToEffect.forEach(outBill -> {
            outBill.set("eventeffectdate", new Date());
            outBill.set("transferstatus", "2");
        });
        // 进行单据状态的刷新
        new HRBaseServiceHelper("hers_crosstransferbill").save(outTransferBills);
    }

    // 判断是否可以联调的调入调出单据
    public static boolean isLinkedBills(DynamicObject inBill, DynamicObject outBill) {
        // True when the in bill's transferbill value equals the out bill's primary key. The key is
        // unboxed from Long, so == compares the numbers and not the references.
        return inBill.getLong("transferbill") == (Long) outBill.getPkValue();
    }


    // 查找联动生效的调入单据
    public static DynamicObject[] getInByOut(DynamicObject[] outBills) {
        // Empty input returns null, not an empty array.
        if (0 == outBills.length) {
            return null;
        }
        List<Long> outBillIds = new ArrayList<>(outBills.length);
        for (DynamicObject outBill : outBills) {
            outBillIds.add((Long) outBill.getPkValue());
        }
        // One query covers all the out bills, using an in filter on transferbill. The field list
        // names what the effect and sync code reads later, such as isjobchange, bjob, ajob, the
        // planned dates and the after-side ids.
        QFilter idFilter = new QFilter("transferbill", "in", outBillIds);
        DynamicObject[] inBills =
                new HRBaseServiceHelper("hers_transferinbill").query(
                        "person,person.name,bcompany,badminorg,bposition,bleader,acompany,aadminorg,aposition,aleader,"
                                + "isinspection,inspectduration,inspectdurationunit,inspectdeadline,ahrbu,ajobscm,ajob,"
                                + "ajoblevel,ajobgrade,bhrbu,bjobscm,bjob,bjoblevel,bjobgrade,lastworkday,effectdate,"
                                + "transferreason,tracer,transferstatus,appointtype,bdepemp,aaffiliateadminorg,aempgroup,"
                                + "bemployee,bcmpemp,description,transferbill,ptransferoutdate,ptransferindate,"
                                + "transferoutdate,isjobchange,isexception,isoverdue,ahrbp,org,bworkroleentry,"
                                + "bworkroleentry.bworkrole,aworkroleentry,aworkroleentry.aworkrole,aemployee,adepemp,acmpemp,"
                                + "aworkroleentry.isconpos,auditstatus,billstatus,transfertype,eventeffectdate",
                        new QFilter[] {idFilter});
        return inBills;
    }

    // 查找联动生效的调出单据
    public static DynamicObject[] getOutbyIn(DynamicObject[] inBills) {
        // Empty input returns null, not an empty array.
        if (0 == inBills.length) {
            return null;
        }
        List<Long> inBillIds = new ArrayList<>(inBills.length);
        for (DynamicObject inBill : inBills) {
            inBillIds.add((Long) inBill.getPkValue());
        }
        // One query covers all the in bills, using an in filter on transferinbill. Unlike the
        // in-bill list, this field list includes inisoverdue and outisoverdue.
        QFilter idFilter = new QFilter("transferinbill", "in", inBillIds);
        DynamicObject[] outBills =
                new HRBaseServiceHelper("hers_crosstransferbill").query(
                        "person,person.name,bcompany,badminorg,bposition,bleader,acompany,aadminorg,aposition,aleader,"
                                + "isinspection,inspectduration,inspectdurationunit,inspectdeadline,ahrbu,ajobscm,ajob,"
                                + "ajoblevel,ajobgrade,bhrbu,bjobscm,bjob,bjoblevel,bjobgrade,lastworkday,effectdate,"
                                + "transferreason,tracer,transferstatus,appointtype,bdepemp,aaffiliateadminorg,aempgroup,"
                                + "bemployee,bcmpemp,description,ptransferoutdate,ptransferindate,transferoutdate,"
                                + "isjobchange,isexception,isoverdue,inisoverdue,outisoverdue,org,transferinbill,ahrbp,"
                                + "aemployee,adepemp,acmpemp,bworkroleentry,bworkroleentry.bworkrole,aworkroleentry,"
                                + "aworkroleentry.aworkrole,aworkroleentry.isconpos,auditstatus,billstatus,transfertype,"
                                + "eventeffectdate",
                        new QFilter[] {idFilter});
        return outBills;
    }

    // 对于单据进行调入单据查找
    public static DynamicObject getInByOut(DynamicObject outBill) {
        // A null bill returns null without a query; otherwise the lookup goes by the bill's
        // primary key.
        if (null == outBill) {
            return null;
        }
        return getInByOut((Long) outBill.getPkValue());
    }

    // 对于单据进行调入单据查找
    public static DynamicObject getInByOut(long outBillId) {
        // Id 0 returns null without a query. Otherwise queryOne fetches the in bill whose
        // transferbill equals the id.
        if (0 == outBillId) {
            return null;
        }
        QFilter idFilter = new QFilter("transferbill", "=", outBillId);
        DynamicObject inBill =
                new HRBaseServiceHelper("hers_transferinbill").queryOne(
                        "person,person.name,bcompany,badminorg,bposition,bleader,acompany,aadminorg,aposition,aleader,"
                                + "isinspection,inspectduration,inspectdurationunit,inspectdeadline,ahrbu,ajobscm,ajob,"
                                + "ajoblevel,ajobgrade,bhrbu,bjobscm,bjob,bjoblevel,bjobgrade,lastworkday,effectdate,"
                                + "transferreason,tracer,transferstatus,appointtype,bdepemp,aaffiliateadminorg,aempgroup,"
                                + "bemployee,bcmpemp,description,transferbill,ptransferoutdate,ptransferindate,"
                                + "transferoutdate,isjobchange,isexception,isoverdue,ahrbp,org,bworkroleentry,"
                                + "bworkroleentry.bworkrole,aworkroleentry,aworkroleentry.aworkrole,aemployee,adepemp,acmpemp,"
                                + "aworkroleentry.isconpos,auditstatus,billstatus,transfertype,eventeffectdate",
                        new QFilter[] {idFilter});
        return inBill;
    }

    // 对于单据进行调出单据查找
    public static DynamicObject getOutbyIn(DynamicObject inBill) {
        // A null bill returns null without a query; otherwise the lookup goes by the bill's
        // primary key.
        if (null == inBill) {
            return null;
        }
        return getOutbyIn((Long) inBill.getPkValue());
    }

    // 对于单据进行调出单据查找
    public static DynamicObject getOutbyIn(long inBillId) {
        // Id 0 returns null without a query. Otherwise queryOne fetches the out bill whose
        // transferinbill equals the id.
        if (0 == inBillId) {
            return null;
        }
        QFilter idFilter = new QFilter("transferinbill", "=", inBillId);
        DynamicObject outBill =
                new HRBaseServiceHelper("hers_crosstransferbill").queryOne(
                        "person,person.name,bcompany,badminorg,bposition,bleader,acompany,aadminorg,aposition,aleader,"
                                + "isinspection,inspectduration,inspectdurationunit,inspectdeadline,ahrbu,ajobscm,ajob,"
                                + "ajoblevel,ajobgrade,bhrbu,bjobscm,bjob,bjoblevel,bjobgrade,lastworkday,effectdate,"
                                + "transferreason,tracer,transferstatus,appointtype,bdepemp,aaffiliateadminorg,aempgroup,"
                                + "bemployee,bcmpemp,description,ptransferoutdate,ptransferindate,transferoutdate,"
                                + "isjobchange,isexception,isoverdue,inisoverdue,outisoverdue,org,transferinbill,ahrbp,"
                                + "aemployee,adepemp,acmpemp,bworkroleentry,bworkroleentry.bworkrole,aworkroleentry,"
                                + "aworkroleentry.aworkrole,aworkroleentry.isconpos,auditstatus,billstatus,transfertype,"
                                + "eventeffectdate",
                        new QFilter[] {idFilter});
        return outBill;
    }

    // 联动跨组织调动单据是否满足生效条件
    public static boolean isCrossBillShouldEffect(DynamicObject outBill, DynamicObject inBill) {
        // 均已审核且已到调出、调入日期
        if (isBillAudited(outBill) && isBillAudited(inBill)
                && isTimeToEffect(outBill.getDate("ptransferoutdate"))
                && isTimeToEffect(inBill.getDate("ptransferindate"))) {
            return true;
        }
        return false;
    }

    /**
     * The constant is written first, so a null auditstatus gives false instead of throwing.
     */
    public static boolean isBillAudited(DynamicObject billDy) {
        return "C".equals(billDy.getString("auditstatus"));
    }

    // 批量生效调出单据
    private static void batchEffectTransferOut(DynamicObjectCollection billsToEffect) {
        logger.info("开始批量生效调出单据:" + billsToEffect.toString());
        List<Long> billIds = new ArrayList<>();
        List<Long> billIdsJobChanged = new ArrayList<>();
        // Dates and flags are set on each bill before its event is looked up. The out-side effect
        // call below takes only the event ids.
        billsToEffect.forEach(bill -> {
            long billId = (Long) bill.getPkValue();
            billIds.add(billId);
            setTrueOutDate(bill);
            setTrueInDate(bill);
            setExceptionFalse(bill);
            // 记录发生岗位异动的单据
            if (bill.getBoolean("isjobchange")) {
                billIdsJobChanged.add(billId);
            }
        });
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferoutevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_crosstransferbill");
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            long eventId = (Long) event.getPkValue();
            eventIds.add(eventId);
            // Status "1" is set in memory, and the events are saved only after the out-side
            // history has been effected.
            event.set("status", "1");
        }
        PersonnelChangeService.getInstance().batchEffectHisForTransferOut(eventIds);
        eventHelper.save(events);
        logger.info("批量生效调出事务完毕");
    }

    // 生效调出单据
    public static void effectTransferOut(DynamicObject outBill) {
        // Effects the history of one out bill's event and updates the bill's dates and flags. The
        // event object is not changed or saved here, and neither the employee file nor the work
        // roles are synced.
        logger.info("开始生效调出单据:" + outBill.toString());
        setTrueOutDate(outBill);
        setTrueInDate(outBill);
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferoutevent");
        DynamicObject event = TransferEventHelper.getEvent((Long) outBill.getPkValue(),
                "0", eventHelper, "hers_crosstransferbill");
        long eventId = (Long) event.getPkValue();
        PersonnelChangeService.getInstance().effectHisForTransferOut(eventId);
        setExceptionFalse(outBill);
        logger.info("批量调出事务完毕");
    }

    /**
     * Follows the same pattern as batchEffectTransfer, but for transfer-in events. Job-changed
     * bills are split into before-job and after-job lists, and their events are looked up
     * separately, so the service effects only the job-relation rows that apply.
     */
    private static void batchEffectTransferIn(DynamicObjectCollection billsToEffect) {
        logger.info("开始批量生效调入单据:" + billsToEffect.toString());
        // 找出所有需要的数据
        List<Long> billIds = new ArrayList<>();
        List<Long> billJobBefore = new ArrayList<>();
        List<Long> billJobAfter = new ArrayList<>();
        billsToEffect.forEach(bill -> {
            long billId = (Long) bill.getPkValue();
            billIds.add(billId);
            // Only the in date is copied. The in bill's transferoutdate is left as it is, because
            // the out bill's effect sets the actual out date.
            setTrueInDate(bill);
            setExceptionFalse(bill);
            // 记录发生岗位异动的单据
            if (bill.getBoolean("isjobchange")) {
                if (null != bill.getDynamicObject("bjob")) {
                    billJobBefore.add(billId);
                }
                if (null != bill.getDynamicObject("ajob")) {
                    billJobAfter.add(billId);
                }
            }
        });
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferinevent");
        DynamicObject[] events = TransferEventHelper.getEventsByBills(billIds,
                "0", eventHelper, "hers_transferinbill");
        List<Long> eventIds = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            long eventId = (Long) event.getPkValue();
            eventIds.add(eventId);
        }
        // 找出所有需要计算岗位异动的数据
        DynamicObject[] eventJobBefore =
                TransferEventHelper.getEventsByBills(billJobBefore,
                "0", eventHelper, "hers_transferinbill");
        List<Long> eventJobBeforeIds = new ArrayList<>(eventJobBefore.length);
        for (DynamicObject event : eventJobBefore) {
            long eventId = (Long) event.getPkValue();
            eventJobBeforeIds.add(eventId);
        }
        DynamicObject[] eventJobAfter =
                TransferEventHelper.getEventsByBills(billJobAfter,
                "0", eventHelper, "hers_transferinbill");
        List<Long> eventJobAfterIds = new ArrayList<>(eventJobAfter.length);
        for (DynamicObject event : eventJobAfter) {
            long eventId = (Long) event.getPkValue();
            eventJobAfterIds.add(eventId);
        }
        // 生效历史数据
        PersonnelChangeService.getInstance().batchEffectHisForTransferIn(eventIds, eventJobBeforeIds,
                eventJobAfterIds);
        // An event is set to "1", and its bill synced with the employee file and work roles, only
        // when the event's sourcebill matches a bill in the collection.
        for (DynamicObject event : events) {
            for (DynamicObject bill : billsToEffect) {
                if (event.getLong("sourcebill") == (Long) bill.getPkValue()) {
                    long eventId = (Long) event.getPkValue();
                    eventIds.add(eventId);
                    event.set("status", "1");
                    syncERFileInfo(bill, eventId);
                    SyncWorkRolesService.syncRoleFromTransfer(bill);
                }
            }
        }
        eventHelper.save(events);
        logger.info("批量生效调入事务完毕");
    }

    // 生效调入单据
    public static void effectTransferIn(DynamicObject inBill) {
        // Unlike effectTransfer, this method syncs the work roles before the employee file, and it
        // does not copy the out date.
        logger.info("开始生效调入单据:" + inBill.toString());
        setTrueInDate(inBill);
        HRBaseServiceHelper eventHelper =
                new HRBaseServiceHelper("hers_transferinevent");
        DynamicObject event = TransferEventHelper.getEvent((Long) inBill.getPkValue(),
                "0", eventHelper, "hers_transferinbill");
        // If getEvent returns null, this line throws before any history is effected.
        long eventId = (Long) event.getPkValue();
        // 生效历史数据
        PersonnelChangeService.getInstance().effectHisForTransferIn(eventId,
                inBill.getBoolean("isjobchange"));
        setExceptionFalse(inBill);
        SyncWorkRolesService.syncRoleFromTransfer(inBill);
        syncERFileInfo(inBill, eventId);
        logger.info("批量调入事务完毕");
    }

    // 判断单据是否为调出单据
    public static boolean isCrossOutTransfer(DynamicObject billDy) {
        return 1020L == HRDyObjectPropUtil
                .getId(billDy.getDynamicObject("transfertype"));
    }

    // 判断是否到达调入调出日期，到了则生效
    public static boolean isTimeToEffect(Date effectDate) {
        // 获取当前日期
        Calendar now = Calendar.getInstance();
        // The current time comes from Calendar.getInstance in the default time zone and locale.
        // How the day comparison treats equal days is left to HRDateTimeUtils.dayAfter.
        if (HRDateTimeUtils.dayAfter(now.getTime(), effectDate)) {
            return true;
        }
        return false;
    }

    // 判断单据是否为内部调动单据
    public static boolean isIntra(DynamicObject bill) {
        // Makes the same 1010L test as isIntraTransfer.
        return 1010L == HRDyObjectPropUtil
                .getId(bill.getDynamicObject("transfertype"));
    }

    public static boolean isCrossOut(DynamicObject bill) {
        // Makes the same 1020L test as isCrossOutTransfer.
        return 1020L == HRDyObjectPropUtil
                .getId(bill.getDynamicObject("transfertype"));
    }

    public static boolean isCrossIn(DynamicObject bill) {
        // True only when the id of the transfertype reference is 1030L.
        return 1030L == HRDyObjectPropUtil
                .getId(bill.getDynamicObject("transfertype"));
    }

    public static void doEffectCrossBill(DynamicObject outBill, DynamicObject inBill) {
        // Sets both statuses and stamps eventeffectdate before the effect calls, and effects the
        // out bill first. No audit or date check happens here, so any readiness test must be done
        // before calling.
        outBill.set("transferstatus", "2");
        outBill.set("eventeffectdate", new Date());
        inBill.set("transferstatus", "2");
        inBill.set("eventeffectdate", new Date());
        effectTransferOut(outBill);
        effectTransferIn(inBill);
    }

    public static void setNotEffectStatusOut(DynamicObject outBill, DynamicObject inBill) {
        // Sets statuses from the out side. If the in bill is audited, both bills become "4". If
        // not, only the out bill becomes "1" and the in bill keeps its status.
        if (isBillAudited(inBill)) {
            outBill.set("transferstatus", "4");
            inBill.set("transferstatus", "4");
        } else {
            outBill.set("transferstatus", "1");
        }
    }

    public static void setNotEffectStatusIn(DynamicObject outBill, DynamicObject inBill) {
        // Mirror of setNotEffectStatusOut. If the out bill is audited, both bills become "4". If
        // not, only the in bill becomes "1" and the out bill keeps its status.
        if (isBillAudited(outBill)) {
            outBill.set("transferstatus", "4");
            inBill.set("transferstatus", "4");
        } else {
            inBill.set("transferstatus", "1");
        }
    }

}
