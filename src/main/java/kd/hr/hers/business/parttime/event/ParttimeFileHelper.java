/*
 * Moves part-time bills (hers_baseparttimebill) and part-time end bills (hers_parttimeendbill)
 * through submit, effect, discard and end. Each bill is tied to its events in hers_partbillevent
 * or hers_endpartevent, which are looked up with status "0" before effecting and status "1" after.
 * On submit, bills that already own a status "0" event are rebuilt in place through
 * ParttimeWriteFileHelper and batch-updated, and the rest get new history from
 * PersonnelChangeService. Once a bill's effect date is reached, its history is effected at once,
 * and batchERManFile pushes the work record, position data and work roles to ERManFileService and
 * SyncWorkRolesService.
 */
package kd.hr.hers.business.parttime.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.service.SyncWorkRolesService;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.DepEmpService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpOrgRelAllService;
import kd.hr.hers.business.personnelchange.service.attach.perchg.EmpPosOrgRelService;

/**
 * 兼职档案业务变更
 *
 */
public class ParttimeFileHelper {

    private static Log logger = LogFactory.getLog(ParttimeFileHelper.class);

    /**
     * 批量提交兼职档案
     *
     * @param bills
     */
    public static void batchSubmitParttime(DynamicObject[] bills) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();

        // 拿到所有有特权事件的单据
        DynamicObjectCollection billsResubmit = new DynamicObjectCollection();
        // Ids are gathered first so that the status "0" events of the whole batch come back in one
        // query rather than one query per bill.
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_partbillevent");
        DynamicObject[] eventDys = ParttimeFileHelper.getEventsByBills(billIds, "0", eventHelper,
                "hers_baseparttimebill");
        List<Long> eventBills = new ArrayList<>(eventDys.length);
        for (DynamicObject eventDy : eventDys) {
            eventBills.add(eventDy.getLong("sourcebill"));
        }

        // A bill that already has a status "0" event is a resubmission. For example, with bills 11
        // and 12 where only 11 owns an event, 11 goes to the batch update and 12 to
        // addNewHisForParttime.
        for (DynamicObject billDy : bills) {
            Long pkId = billDy.getLong("id");
            if (eventBills.contains(pkId)) { // 已经有事件
                billsResubmit.add(billDy);
            } else {
                // 一般流程
                changeService.addNewHisForParttime(billDy);
            }
        }
        // 批量更新
        if (billsResubmit.size() > 0) {
            // updatePersonFileBatchGetEvent runs the event query again instead of reusing
            // eventDys.
            updatePersonFileBatchGetEvent(billsResubmit);
        }
    }

    /**
     * 批量更新兼职档案数据，也就是再次提交,不用再新增单据
     *
     * @param billsToUpdate
     */
    public static void updatePersonFileBatchGetEvent(DynamicObjectCollection billsToUpdate) {
        // 先把特权事件查出来
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : billsToUpdate) {
            billIds.add(bill.getLong("id"));
        }
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_partbillevent");
        // Every bill passed in must own a status "0" event of hers_baseparttimebill, because
        // updatePersonFileBatch reads that event's id without a null check.
        DynamicObject[] events = ParttimeFileHelper.getEventsByBills(billIds, "0", eventHelper,
                "hers_baseparttimebill");

        // 然后，批量更新
        updatePersonFileBatch(billsToUpdate, events);
    }

    /**
     * Rewrites the pending history of bills that already hold an event. For each bill it builds a
     * fresh work-record row, position-relation row and all-positions row stamped with that event's
     * id. It then hands each batch, together with all fetched event ids, to the owning service's
     * batchUpdateHis, and finally updates the matching change records.
     */
    private static void updatePersonFileBatch(DynamicObjectCollection billsToUpdate, DynamicObject[] events) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        List<Map<String, Object>> fileChgRedList = new ArrayList<>(10);
        List<Long> eventIds = new ArrayList<>(10);
        // The map is keyed by source bill. If a bill has several status "0" events, the first
        // one is kept. With the newest-first order, the newest event wins. eventIds still keeps
        // every event id.
        Map<Long, DynamicObject> billEventMap = new HashMap<>(events.length);
        for (DynamicObject event : events) {
            eventIds.add(event.getLong("id"));
            billEventMap.putIfAbsent(event.getLong("sourcebill"), event);
        }

        // 批量更新历史数据
        // 获取所有历史表
        // 工作履历
        HRBaseServiceHelper depEmpHisServiceHelper = new HRBaseServiceHelper("hers_depemphis");
        // 任职经历
        HRBaseServiceHelper empPosOrgRelHisServiceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        // 任职当前主表
        HRBaseServiceHelper empOrgRelAllHisServiceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");

        // Each bill adds exactly one row to each of the three collections in bill order, so
        // position i in all three belongs to the same bill.
        DynamicObjectCollection depEmpDatas = new DynamicObjectCollection();
        DynamicObjectCollection empPosOrgRelDatas = new DynamicObjectCollection();
        DynamicObjectCollection empOrgRelAllDatas = new DynamicObjectCollection();
        DynamicObject depEmpHisDy;
        for (DynamicObject billDy : billsToUpdate) {
            // 获取兼职档案id
            long billId = billDy.getLong("id");
            String billNo = billDy.getString("billno");
            // 任职变更记录
            long personId = billDy.getLong("person.id");
            List<String> changeEntityList = new ArrayList<>();

            // 找到对应事件
            DynamicObject event = billEventMap.get(billId);

            // The map lookup has no null check, so a bill without a matching event stops the whole
            // batch here.
            long eventId = event.getLong("id");
            // 工作履历
            depEmpHisDy = ParttimeWriteFileHelper.generateDepemp(billDy, eventId, depEmpHisServiceHelper, true);
            // The bo of this work record becomes the depemp link of the position-relation row and
            // the all-positions row built next.
            depEmpDatas.add(depEmpHisDy);
            changeEntityList.add("hers_depemphis");

            // 任职经历
            empPosOrgRelDatas.add(
                    ParttimeWriteFileHelper.generateEmppos(billDy, eventId, empPosOrgRelHisServiceHelper, depEmpHisDy.getLong("bo")));
            changeEntityList.add("hers_empposorgrelhis");

            // 任职历史
            empOrgRelAllDatas.add(
                    ParttimeWriteFileHelper.generateEmpPosAll(billDy, eventId, empOrgRelAllHisServiceHelper, depEmpHisDy.getLong("bo")));
            changeEntityList.add("hers_emporgrelallhis");

            // 构造任职变更记录数据
            Map<String, Object> fileChgMap = changeService.getFileChangeMap(billNo, eventId, changeEntityList,
                    personId, billId, "hers_baseparttimebill", "hers_partbillevent",
                    "pchgcls_parttime");
            // The change record names the three history entities touched for this bill and is
            // tagged with the part-time change class and the bill and event entities.
            fileChgRedList.add(fileChgMap);
        }

        // 工作履历
        if (!depEmpDatas.isEmpty()) {
            // These collections are empty only when billsToUpdate is empty, because every bill
            // adds a row to each. The change-record update below runs in either case.
            DepEmpService.getInstance().batchUpdateHis(depEmpDatas, eventIds);
        }
        // 任职经历
        if (!empPosOrgRelDatas.isEmpty()) {
            EmpPosOrgRelService.getInstance().batchUpdateHis(empPosOrgRelDatas, eventIds);
        }
        // 兼职历史 有效的所有任职信息
        if (!empOrgRelAllDatas.isEmpty()) {
            EmpOrgRelAllService.getInstance().batchUpdateHis(empOrgRelAllDatas, eventIds);
        }
        // 批量修改任职变更记录
        changeService.batchUpdateChangeRecord(fileChgRedList, eventIds);

    }

    /**
     * 批量提交并生效兼职档案
     *
     * @param bills
     */
    public static void batchSubmitAndEffectParttime(DynamicObject[] bills) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();

        // The timestamp is taken once before the loop, so every bill effected in this batch gets
        // the same eventeffectdate.
        Date now = new Date();
        for (DynamicObject billDy : bills) {

            Date effectDate = billDy.getDate("effectdate");
            // A bill with a null effect date, or one that isTimeToEffect does not treat as
            // reached, takes the normal submit path and is not effected now.
            if (isTimeToEffect(effectDate)) {
                // 直接同步到兼职档案，更新事件生效日期字段
                changeService.saveAndEffectHisForParttime(billDy);
                // The sync has to follow saveAndEffectHisForParttime, because batchERManFile reads
                // the bill's status "1" event and uses it without a null check.
                billDy.set("eventeffectdate", now);

                // 直接同步工作履历和任务信息
                batchERManFile(billDy);

            } else {
                // 一般流程
                changeService.addNewHisForParttime(billDy);
            }
        }

    }

    /**
     * 批量废弃兼职新增档案
     *
     * @param bills
     */
    public static void batchDiscardParttime(DynamicObject[] bills) {
        // An empty array returns before any query is built.
        if (bills.length == 0) {
            return;
        }
        List<Long> billIds = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            // Primary keys are cast straight to Long, so the bills' pk values must be Long.
            billIds.add((Long) bill.getPkValue());
        }

        // 获取对应事件
        HRBaseServiceHelper partEventHelper = new HRBaseServiceHelper("hers_partbillevent");
        // The history of every returned event is discarded. Bills with no status "0" event produce
        // nothing in the loop and are left as they are.
        DynamicObject[] events = ParttimeEventHelper.getEventsByBills(billIds, "0", partEventHelper,
                "hers_baseparttimebill");

        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        for (DynamicObject event : events) {
            changeService.discardHisForParttime(((Long) event.getPkValue()));
        }
    }

    /**
     * 兼职档案单据进行入职生效处理
     *
     * @param bill
     */
    public static void effectParttimeBill(DynamicObject bill) {
        // 获取对应事件
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_partbillevent");
        // The bill must have a status "0" event, because the result's pk is cast and unboxed with
        // no null check.
        DynamicObject event = ParttimeEventHelper.getEvent(((Long) bill.getPkValue()), "0", eventHelper,
                "hers_baseparttimebill");

        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        long eventId = ((Long) event.getPkValue());
        changeService.effectHisForParttime(eventId);
    }

    /**
     * 批量同步兼职数据到工作履历和任职信息
     *
     * @param bill
     */
    public static void batchERManFile(DynamicObject bill) {

        // 1. 准备数据
        Long personId = HRDyObjectPropUtil.getId(bill.getDynamicObject("person"));
        Long empId = HRDyObjectPropUtil.getId(bill.getDynamicObject("primaryemployee"));
        Long cmpId = HRDyObjectPropUtil.getId(bill.getDynamicObject("primarycmpemp"));
        // 兼职的任职
        Long depId = bill.getLong("adepemp");
        Long laborTypeId = HRDyObjectPropUtil.getId(bill.getDynamicObject("blaborreltype"));
        Long dependency = HRDyObjectPropUtil.getId(bill.getDynamicObject("dependency"));
        Long dependencyType = HRDyObjectPropUtil.getId(bill.getDynamicObject("dependencytype"));
        // The position relation is found by querying hers_empposorgrel for depemp equal to the
        // bill's adepemp, and queryOne yields a single record.
        Long empposrelId = HRDyObjectPropUtil.getId(
                new HRBaseServiceHelper("hers_empposorgrel")
                        .queryOne(new QFilter[]{new QFilter("depemp", "=", depId)}));
        Long orgId = HRDyObjectPropUtil.getId(bill.getDynamicObject("hrbu"));
        Date effectDate = (Date) bill.get("effectdate");
        // isprimary and postype are fixed values here rather than read from the bill.
        String isPrimary = "0";
        // 默认兼职
        Long posType = ParttimeWriteFileHelper.POSTYPE_PARTTIME;
        // 兼职隶属组织
        Long adminOrgId = HRDyObjectPropUtil.getId(bill.getDynamicObject("affiliateadminorg"));
        // 兼职员工群组
        Long empGroupId = HRDyObjectPropUtil.getId(bill.getDynamicObject("empgroup"));
        // 查找对应事件
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("hers_partbillevent");
        // Only the status "1" event is looked up, so the bill must already be effected when this
        // runs.
        DynamicObject event = ParttimeEventHelper.getEvent(((Long) bill.getPkValue()), "1", eventHelper,
                "hers_baseparttimebill");
        long eventId = ((Long) event.getPkValue());
        // 2. 构造数据
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("person", personId);
        paraMap.put("employee", empId);
        paraMap.put("cmpemp", cmpId);
        paraMap.put("depemp", depId);
        paraMap.put("laborreltype", laborTypeId);
        paraMap.put("dependency", dependency);
        paraMap.put("dependencytype", dependencyType);
        paraMap.put("empposrel", empposrelId);
        paraMap.put("org", orgId);
        paraMap.put("effectdate", effectDate);
        paraMap.put("isprimary", isPrimary);
        paraMap.put("postype", posType);
        paraMap.put("affiliateadminorg", adminOrgId);
        paraMap.put("empgroup", empGroupId);
        // The event id is passed under ce, the same key the history rows use for their event.
        paraMap.put("ce", eventId);
        // 3.调用工作履历和任职信息逻辑
        ERManFileService.getInstance().defaultOp(paraMap);

        // 4.同步工作角色
        syncParttimeWorkRole(bill);

    }

    /**
     * 批量废弃兼职终止档案
     *
     * @param bills
     */
    public static void batchDiscardEndParttime(DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();
        // 查找提交态的兼职终止事件
        HRBaseServiceHelper endPartBillEventHelper = new HRBaseServiceHelper("hers_endpartevent");
        // A single update after the loop saves the status changes of all bills at once.
        HRBaseServiceHelper partEndBillHelper = new HRBaseServiceHelper("hers_parttimeendbill");

        for (DynamicObject parttimeEndExistBill : bills) {
            // 找到对应事件
            DynamicObject eventBefore = ParttimeEventHelper.getEvent(((Long) parttimeEndExistBill.getPkValue()), "0",
                    endPartBillEventHelper, "hers_parttimeendbill");
            // A bill without a status "0" end event has no pending end history to discard, but it
            // is still marked as discarded below.
            if (eventBefore != null) {
                long eventId = (Long) eventBefore.getPkValue();
                // 终止兼职档案废弃
                changeService.discardHisForEndParttime(eventId);
            }
            // 兼职终止档案废弃
            parttimeEndExistBill.set("auditstatus", "E");
            // auditstatus "E" and partendstatus "-1" are set on every bill, whether or not an
            // event was found.
            parttimeEndExistBill.set("partendstatus", "-1");
        }

        partEndBillHelper.update(bills);

    }

    /**
     * 批量终止兼职档案
     *
     * @param preEventIdsMap
     * @param bills
     */
    public static void batchEndParttime(Map<Long, Long> preEventIdsMap, DynamicObject[] bills) {
        PersonnelChangeService changeService = PersonnelChangeService.getInstance();

        HRBaseServiceHelper endPartBillEventHelper = new HRBaseServiceHelper("hers_endpartevent");
        for (DynamicObject billDy : bills) {
            Date effectDate = billDy.getDate("effectdate");
            Date endDate = billDy.getDate("enddate");
            // This method sets partendstatus to "0" when it defers a bill and to "1" when it
            // effects one. An empty value selects the save-and-effect branch.
            String endStatus = (String) billDy.get("partendstatus");
            if (isTimeToEffect(effectDate)) {

                DynamicObject event = null;
                long newEventId = 0;
                // For example, a bill first ended with a future effect date gets "0" and new
                // history. A later call after that date sees "0", takes the else branch and
                // effects the existing status "0" event instead of saving again.
                if (HRStringUtils.isEmpty(endStatus)) {
                    // 直接同步到兼职档案
                    changeService.saveAndEffectHisForEndParttime(billDy);
                    // 找到对应事件，取得eventId
                    event = ParttimeEventHelper.getEvent(((Long) billDy.getPkValue()), "1", endPartBillEventHelper,
                            "hers_parttimeendbill");
                    // The status "1" event is read only after saveAndEffectHisForEndParttime and
                    // is used without a null check.
                    newEventId = (Long) event.getPkValue();
                } else {// 直接生效历史档案
                    // 有事件，生效历史档案
                    event = ParttimeEventHelper.getEvent(((Long) billDy.getPkValue()), "0", endPartBillEventHelper,
                            "hers_parttimeendbill");
                    newEventId = (Long) event.getPkValue();
                    changeService.effectHisForEndParttime(newEventId);
                }

                // 更新兼职档案的工作履历和工作经历的结束日期
                Long preEventId = preEventIdsMap.get(Long.valueOf(billDy.getPkValue().toString()));
                ERManFileService.getInstance().terminalERManFileByEventId(preEventId, newEventId, endDate);
                // bdepemp.id is the work record being ended. It drives both the apply-bill status
                // change and the work-role disable.
                Long depemp = billDy.getLong("bdepemp.id");
                // 兼职状态改为无效
                invalidParttimeStatus(depemp);
                
                //禁用工作角色同步
                Object bposition = billDy.get("bposition");
                // The position lookup runs only when the bill has both a position reference and
                // its id. A null or 0 workrole on that position skips the disable.
                if(!Objects.isNull(bposition)){
                	Object positionId = billDy.get("bposition.id");
                	if(!Objects.isNull(positionId)){
                		//获取岗位对应的工作角色
                    	DynamicObject position = new HRBaseServiceHelper("hbss_position").queryOriginalOne("id,workrole", (Long)positionId);
                    	Long roleId = (Long)position.get("workrole");
                    	if(roleId!=null && roleId!=0l){
                    		// 同步禁用岗位对应的工作角色
                    		SyncWorkRolesService.syncDisableWorkRole(depemp, roleId ,"depemp",endDate);
                    	}
                	}
                }

                // 修改兼职终止状态
                billDy.set("partendstatus", "1");
            } else {
                // 修改兼职终止状态
                billDy.set("partendstatus", "0");
                // Nothing in this method saves the bills, so the partendstatus values set in both
                // branches stay only on the passed objects.
                changeService.addNewHisForEndParttime(billDy);

            }
        }

    }

    /**
     * 将兼职状态改成无效
     *
     * @param depempId
     */
    private static void invalidParttimeStatus(Long depempId) {
        // Finds the part-time apply bill whose adepemp is this work record and sets its
        // businessstatus to "2". When no bill matches, nothing changes.
        HRBaseServiceHelper partHelper = new HRBaseServiceHelper("hers_parttimeapplybill");
        QFilter depempFilter = new QFilter("adepemp", "=", depempId);
        DynamicObject partBillDy = partHelper.loadDynamicObject(depempFilter);

        if (partBillDy == null) {// 如果为空，直接返回
            return;
        }
        partBillDy.set("businessstatus", "2");
        partHelper.updateOne(partBillDy);
    }

    /**
     * 是否到达生效时间
     *
     * @param effectDate 生效日期
     * @return
     */
    public static boolean isTimeToEffect(Date effectDate) {
        // A null date never counts as reached. Otherwise the answer is whatever
        // HRDateTimeUtils.dayAfter(now, effectDate) reports.
        if (effectDate == null) {
            return false;
        }
        if (HRDateTimeUtils.dayAfter(new Date(), effectDate)) {
            return true;
        }
        return false;
    }

    /**
     * 根据单据，拿到相应事件
     *
     * @param billIds
     * @param status
     * @param serviceHelper
     * @param sourceEntityName
     * @return
     */
    public static DynamicObject[] getEventsByBills(List<Long> billIds, String status, HRBaseServiceHelper serviceHelper,
                                                   String sourceEntityName) {
        // The three conditions are ANDed: status, source bill among billIds, and source entity.
        // The source entity condition keeps events of other bill types out even when ids collide.
        QFilter filter = new QFilter("status", "=", status);
        filter.and(new QFilter("sourcebill", "in", billIds));
        filter.and(new QFilter("sourceentity", "=", sourceEntityName));
        // Results come newest first by createtime. Callers match them back to bills through
        // sourcebill.
        DynamicObject[] eventDys = serviceHelper.query("sourcebill,sourcebillentry,status,createtime",
                new QFilter[]{filter}, "createtime desc");
        return eventDys;
    }

    /**
     * 用来同步兼职导致的工作角色的变化，包括：<br/>
     * 1. 兼职为岗位，开始生效，新生成任职对应的工作角色，且具备与岗位关联关系的，分配到兼职人员名下<br/>
     * 2. 兼职为岗位，开始生效，新生成任职对应的工作角色，且暂不与岗位关联的，分配到兼职人员名下<br/>
     */
    private static void syncParttimeWorkRole(DynamicObject bill) {
        logger.info("********** 兼职的工作角色同步 **********");

        // 1. 获取角色信息
        DynamicObjectCollection roleCollection = bill.getDynamicObjectCollection("workrolebills");
        // Roles are split by isconpos, but both groups go through the same
        // syncWorkRoleByPersonModel call with the bill's adepemp and effect date. The only
        // difference is that roles not linked to a position are assigned first.
        List<Long> rolesRelatedToPosition = new ArrayList<>();
        List<Long> rolesNotRelatedToPosition = new ArrayList<>();

        for (DynamicObject newRoleDyc : roleCollection) {
            if (newRoleDyc.getBoolean("isconpos")) { // 与岗位关联的角色
                rolesRelatedToPosition.add(newRoleDyc.getLong("workrole.id"));
            } else {
                rolesNotRelatedToPosition.add(newRoleDyc.getLong("workrole.id"));
            }
        }

        // Roles are keyed to the work record in adepemp with key type "depemp", the same key type
        // batchEndParttime uses when it disables a position's role.
        Long depempId = bill.getLong("adepemp");
        Date effectDate = (Date) bill.get("effectdate");
        // 1.1.多余的工作角色还是单独列出来赋角色和去角色（挂在兼职任职下，终止时按兼职任职禁用）
        rolesNotRelatedToPosition.forEach(roleId -> SyncWorkRolesService.syncWorkRoleByPersonModel(depempId, "depemp", roleId, effectDate));

        // 1.2.通用分配方式：将需要分配的角色传入进去
        rolesRelatedToPosition.forEach(roleId -> SyncWorkRolesService.syncWorkRoleByPersonModel(depempId, "depemp", roleId, effectDate));
    }

}
