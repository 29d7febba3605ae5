/*
 * Answers personnel-change questions by querying HR history, relation and event entities through a
 * new HRBaseServiceHelper built for the named entity on each call, so the class keeps no state
 * beyond its logger. Each method assembles QFilter conditions, merging alternatives in place with
 * or/and, then reduces the returned rows to a flag, an event id, a bill number, a record or a map.
 * Batch checks prefill every requested id with false so ids with no matching row still get an
 * answer. Event lookups skip status "-1" and "-2" and throw KDBizException when the number of
 * events found differs from the number of requested entries or bills.
 */
package kd.hr.hers.business.personnelchange.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/* 人事异动服务类
 * getPreviousEffectVersion传入历史实体名和eventId，返回该事件对应业务对象的生效数据
 * isQuit传入员工，判断该员工是否存在解除记录
 * isQuitPerson传入人员Id，判断当前日期下是否存在该人员有效的解除记录
 * getQuitPersonEventId根据人员Id返回当前日期下有效的解除记录的事件Id
 * getQuitEvent返回对应员工的解除记录的事件id
 *  isRegular判断该员工是否是退休返聘
 *  getRegularEvent获取退休返聘记录尚未生效的事件id
 *  isTransferByEmployee判断员工是否存在尚未完成的调动
 *  getDuringTransferBillNo根据员工Id返回其当前尚在审核中的调动业务单据编号，如果不存在则返回空字符串。
 *  getQuit根据员工ID返回对于解除记录
 *  batchGetQuit根据员工ids返回多个解除记录
 *  getEventId根据单据类型和单据id返回对应事务id
 *  getEventIds根据单据类型、单据Id、分录Id返回对应的事务id
 *  getEntryEvent根据单据类型、单据Id、分录Id返回对应的事务id和分录id的映射map
 * */
public class PersonnelChangeServiceHelper {

    /**
     * Written to only by getEventIds and getEntryEvent, which log their start and arguments at
     * error level.
     */
    private static final Log logger = LogFactory.getLog(PersonnelChangeServiceHelper.class);

    // 根据历史实体名和事务id返回对应业务对象的生效数据
    public static DynamicObject getPreviousEffectVersion(String entityHis, long eventId) {
        HRBaseServiceHelper hisServiceHelper = new HRBaseServiceHelper(entityHis);
        // 获取当前事务对应的当前历史记录
        QFilter ceFilter = new QFilter("ce","=", eventId);
        // The first lookup finds the history row written by this event; its bo field is what links
        // all versions of the same business object.
        DynamicObject hisDy = hisServiceHelper.queryOne(new QFilter[]{ceFilter});
        // 查询BO对应的生效数据
        long bo = hisDy.getLong("bo");
        QFilter preBOFilter = new QFilter("bo","=", bo);
        QFilter preDataStatusFilter = new QFilter("datastatus","=", "1");
        QFilter[] preFilters = new QFilter[] {preBOFilter, preDataStatusFilter};
        // The second lookup keeps only the version of that bo with datastatus "1", so the result
        // is the effective version rather than the row the event itself wrote.
        DynamicObject preHisDy = hisServiceHelper.queryOne(preFilters);
        return preHisDy;
    }

    // 判断员工是否存在有效的解除记录
    public static boolean isQuit(long employeeId){
        // Shares getQuitFilter with getQuitEvent and getQuit, so all three match the same records:
        // this employee as preemployee, laborreltype 101020, and datastatus "0" or "1".
        QFilter[] filters = getQuitFilter(employeeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        return serviceHelper.isExists(filters);
    }

    // 批量判断员工是否存在有效的解除记录
    public static Map<Long, Boolean> batchValidateEmpExistsQuit(List<Long> employeeIdList){
        // Every requested id starts as false so the map answers for employees without a matching
        // row; duplicate ids in the list collapse into one key.
        Map<Long, Boolean> map = new HashMap<>(employeeIdList.size() * 2);
        for (long employeeId : employeeIdList) {
            map.put(employeeId, false);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        // Unlike getQuitFilter there is no laborreltype condition here, so any record in status
        // "0" or "1" counts, and an employee can be true here while isQuit returns false.
        QFilter employeeFilter = new QFilter("preemployee", "in", employeeIdList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter effectStatusFilter = new QFilter("datastatus", "=", "1");
        // The or and and calls change the filter they are invoked on (their return values are
        // dropped), so employeeFilter ends up as preemployee in the list and datastatus "0" or
        // "1".
        dataStatusFilter.or(effectStatusFilter);
        employeeFilter.and(dataStatusFilter);

        DynamicObject[] dys = serviceHelper.queryOriginalArray("preemployee.id", new QFilter[]{employeeFilter});
        for (DynamicObject dy : dys) {
            long employeeId = dy.getLong("preemployee.id");
            // Several rows for the same employee simply set true again.
            map.put(employeeId, true);
        }
        return map;
    }

    // 传入人员Id，判断当前日期下是否存在该人员有效的解除记录
    public static boolean isQuitPerson(long personId){
        Date date = new Date();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        QFilter[] qFilters = getQuitPersonFilter(personId, date);
        return serviceHelper.isExists(qFilters);
    }

    /**
     * Builds the valid-at-date condition for a person: datastatus "1" or "2", and a period with
     * startdate <= date < enddate, so a record whose enddate equals date no longer counts while
     * one starting exactly at date does.
     */
    public static QFilter[] getQuitPersonFilter(long personId, Date date) {
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter leStatusFilter = new QFilter("datastatus", "=", "2");
        statusFilter.or(leStatusFilter);
        QFilter startDateFilter = new QFilter("startdate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">", date);
        // The date range is merged into startDateFilter, leaving three filters in the array:
        // person, status and period.
        startDateFilter.and(endDateFilter);
        QFilter[] qFilters = new QFilter[] {personFilter, statusFilter, startDateFilter};
        return qFilters;
    }

    // 根据人员Id返回当前日期下有效的解除记录的事件Id
    public static Long getQuitPersonEventId(long personId){
        // 0 is returned when the person has no valid record at the current time.
        Long eventId = 0L;
        Date date = new Date();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        QFilter[] qFilters = getQuitPersonFilter(personId, date);
        DynamicObject[] query = serviceHelper.query("id,ce", qFilters);
        if (null != query && query.length > 0){
            // When several records match, the first row returned is used; the query gives no
            // ordering, so which one is not fixed.
            DynamicObject dco  = query[0];
            eventId = dco.getLong("ce");
        }
        return eventId;
    }

    // 返回对应员工的解除记录的事件id
    public static long getQuitEvent(long employeeId){
        QFilter[] filters = getQuitFilter(employeeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        // Reads ce from the single row queryOne returns for the shared quit conditions.
        DynamicObject hisDy = serviceHelper.queryOne("ce", filters);
        return hisDy.getLong("ce");
    }

    // 判断该员工是否是退休返聘
    public static boolean isRegular(long employeeId){
        boolean isRegular = false;
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter effectStatusFilter = HRHistoryHelper.getEffectHisFilter();
        QFilter scheduleEffectStatusFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        // Accepts rows that are either effective or scheduled to take effect, as defined by
        // HRHistoryHelper.
        scheduleEffectStatusFilter.or(effectStatusFilter);
        QFilter[] filters = new QFilter[] {employeeFilter, scheduleEffectStatusFilter };
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrelhis");
        // Sorting by datastatus descending puts the effective row ("1") before the pending one
        // ("0"); the index checks below depend on this order.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("laborrelstatus.labrelstatuscls.id labrelstatuscls, datastatus", filters, "datastatus desc");
        // 记录只有两条，并且第一条是生效（1），第二条（0-已提交状态）
        if (dys != null && (dys.length == 2)
                && dys[0].getString("datastatus").equals("1")
                && dys[1].getString("datastatus").equals("0")){
            // 生效记录分类为102010且待生效记录分类为102020
            if (dys[0].getLong("labrelstatuscls") == 102010 && dys[1].getLong("labrelstatuscls") == 102020) {
                // Example: rows ("1", 102010) and ("0", 102020) give true; a third row, only one
                // row, or the two classes swapped give false.
                isRegular = true;
            }
        }
        return isRegular;
    }

    // 批量判断员工是否是退休返聘
    public static Map<Long, Boolean> batchValidateEmpExistsScheduleRegular(List<Long> employeeIdList){
        // Same false prefill as batchValidateEmpExistsQuit, so every requested employee appears in
        // the result.
        Map<Long, Boolean> map = new HashMap<>(employeeIdList.size() * 2);
        for (long employeeId : employeeIdList) {
            map.put(employeeId, false);
        }
        // Employees found in the first pass; an id can be added more than once if the employee has
        // several pending 102020 rows.
        List<Long> tempDataHisList = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrelhis");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIdList);
        QFilter scheduleEffectStatusFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        employeeFilter.and(scheduleEffectStatusFilter);

        // First pass reads scheduled-effective rows only and keeps employees whose pending class
        // is 102020.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("laborrelstatus.labrelstatuscls.id labrelstatuscls, employee.id employee", new QFilter[]{employeeFilter});
        for (DynamicObject dy : dys) {
            long labRelStatusClsId = dy.getLong("labrelstatuscls");
            // 待生效记录中分类为102020的员工
            if (labRelStatusClsId == 102020){
                long employeeId = dy.getLong("employee");
                tempDataHisList.add(employeeId);
            }
        }

        // Second pass narrows to those employees and marks true the ones whose effective row has
        // class 102010; unlike isRegular, the number of rows per employee is not checked.
        QFilter effectEmployeeFilter = new QFilter("employee", "in", tempDataHisList);
        QFilter effectStatusFilter = HRHistoryHelper.getEffectHisFilter();
        effectEmployeeFilter.and(effectStatusFilter);

        DynamicObject[] effectDys = serviceHelper.queryOriginalArray("laborrelstatus.labrelstatuscls.id labrelstatuscls, employee.id employee", new QFilter[]{effectEmployeeFilter});
        for (DynamicObject effectDy : effectDys) {
            long labRelStatusClsId = effectDy.getLong("labrelstatuscls");
            // 生效记录中分类为102010的员工
            if (labRelStatusClsId == 102010){
                long employeeId = effectDy.getLong("employee");
                map.put(employeeId, true);
            }
        }
        return map;
    }

    // 返回退休返聘记录尚未生效的事件id
    public static long getRegularEvent(long employeeId){
        // 0 is returned when the two-row effective/pending pattern is not found.
        long ceId = 0;
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter effectStatusFilter = HRHistoryHelper.getEffectHisFilter();
        QFilter scheduleEffectStatusFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        scheduleEffectStatusFilter.or(effectStatusFilter);
        QFilter[] filters = new QFilter[] {employeeFilter, scheduleEffectStatusFilter };
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrelhis");
        DynamicObject[] dys = serviceHelper.query("ce,laborrelstatus.labrelstatuscls.id, datastatus", filters, "datastatus desc");
        // 记录只有两条，并且第一条是生效（1），第二条（0-已提交状态）
        if (dys != null && (dys.length == 2)
                && dys[0].getString("datastatus").equals("1")
                && dys[1].getString("datastatus").equals("0")){
            // 生效记录分类为102010且待生效记录分类为102020
            if (dys[0].getLong("laborrelstatus.labrelstatuscls.id") == 102010 && dys[1].getLong("laborrelstatus.labrelstatuscls.id") == 102020) {
                // After the descending sort the pending row is second, and its ce is the event
                // that will put the rehire into effect.
                ceId = dys[1].getLong("ce");
            }
        }
        return ceId;
    }

    // 判断员工是否存在尚未完成的调动
    public static boolean isTransferByEmployee(long employeeId){
        // 获取待生效的任职历史数据
        boolean isExists = false;
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        // Only pending assignment rows (datastatus "0") are read, and only their ce is needed.
        QFilter scheduleEffectStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter[] filters = new QFilter[] {employeeFilter, scheduleEffectStatusFilter };
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        DynamicObject[] hisDys = serviceHelper.queryOriginalArray("ce", filters);
        if (hisDys != null && hisDys.length != 0){
            // 获取待生效记录对应的事务id
            Set<Long> eventIds = new HashSet<>(hisDys.length);
            for (DynamicObject hisDy : hisDys) {
                eventIds.add(hisDy.getLong("ce"));
            }
            HRBaseServiceHelper chgHelper = new HRBaseServiceHelper("hers_filechgred");
            QFilter eventFilter = new QFilter("event", "in", eventIds);
            QFilter pageIntraFilter = new QFilter("pchgcls", "=", "pchgcls_transfer");
            QFilter pageCrossOutFilter = new QFilter("pchgcls", "=", "pchgcls_transferout");
            QFilter pageCrossInFilter = new QFilter("pchgcls", "=", "pchgcls_transferin");
            // pchgcls must be one of pchgcls_transfer, pchgcls_transferout or pchgcls_transferin.
            QFilter pageFilter = pageIntraFilter.or(pageCrossOutFilter).or(pageCrossInFilter);
            // True when at least one pending assignment's event is recorded in hers_filechgred
            // with a transfer class; with no pending rows the second query is skipped and false is
            // returned.
            isExists = chgHelper.isExists(eventFilter.and(pageFilter));
        }
        return isExists;
    }

    // 根据员工Id返回其当前尚在审核中的调动业务单据编号，如果不存在则返回空字符串
    public static String getDuringTransferBillNo(long employeeId){
        // Stays empty when there is no pending row or its event has no transfer change record.
        String billNo = "";
        // 获取待生效的任职历史数据
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter scheduleEffectStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter[] filters = new QFilter[] {employeeFilter, scheduleEffectStatusFilter };
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        // Only the row queryOne returns is examined, rather than every pending row as
        // isTransferByEmployee does.
        DynamicObject hisDy = serviceHelper.queryOne("ce", filters);
        if (hisDy != null ){
            // 获取待生效记录对应的事务id
            long eventId = hisDy.getLong("ce");
            HRBaseServiceHelper chgHelper = new HRBaseServiceHelper("hers_filechgred");
            QFilter eventFilter = new QFilter("event", "=", eventId);
            QFilter pageIntraFilter = new QFilter("pchgcls", "=", "pchgcls_transfer");
            QFilter pageCrossOutFilter = new QFilter("pchgcls", "=", "pchgcls_transferout");
            QFilter pageCrossInFilter = new QFilter("pchgcls", "=", "pchgcls_transferin");
            QFilter pageFilter = pageIntraFilter.or(pageCrossOutFilter).or(pageCrossInFilter);
            QFilter[] filterArray = new QFilter[]{eventFilter.and(pageFilter)};
            DynamicObject[] query = chgHelper.query("id,event,billnumber", filterArray);
            if (null != query && query.length > 0){
                DynamicObject dco  = query[0];
                // When several change records match, the billnumber of the first returned row is
                // used.
                billNo = dco.getString("billnumber");
            }
        }
        return billNo;
    }

    // 根据员工ID返回对于解除记录
    public static DynamicObject getQuit(long employeeId){
        // Only id, ce and bsed are loaded on the returned record.
        String selectors = "id,ce,bsed";
        QFilter[] filters = getQuitFilter(employeeId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        return serviceHelper.queryOne(selectors, filters);
    }

    /**
     * Shared by isQuit, getQuitEvent and getQuit; the status alternatives are merged into
     * dataStatusFilter so the array holds three AND conditions.
     */
    private static QFilter[] getQuitFilter(long employeeId) {
        QFilter preEmployeeFilter = new QFilter("preemployee", "=", employeeId);
        QFilter laborRelTypeFilter = new QFilter("laborreltype", "=", 101020L);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter effectStatusFilter = new QFilter("datastatus", "=", "1");
        dataStatusFilter.or(effectStatusFilter);
        QFilter[] filters = new QFilter[] {preEmployeeFilter, laborRelTypeFilter, dataStatusFilter};
        return filters;
    }

    // 根据员工ids返回多个解除记录
    public static Map<Long, DynamicObject> batchGetQuit(List<Long> empIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empnonentrelhis");
        // Same conditions as batchValidateEmpExistsQuit, without the laborreltype restriction of
        // getQuitFilter.
        QFilter employeeFilter = new QFilter("preemployee", "in", empIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter effectStatusFilter = new QFilter("datastatus", "=", "1");
        dataStatusFilter.or(effectStatusFilter);
        employeeFilter.and(dataStatusFilter);

        DynamicObject[] dys = serviceHelper.queryOriginalArray("preemployee.id,startdate,enddate,sysenddate", new QFilter[]{employeeFilter});
        // Employees without a record are absent from the map rather than mapped to a value.
        Map<Long, DynamicObject> map = new HashMap<>(dys.length * 2);
        for (DynamicObject dy : dys) {
            long employeeId = dy.getLong("preemployee.id");
            // A later row replaces an earlier one for the same employee, so with several records
            // the kept one depends on query order.
            map.put(employeeId, dy);
        }
        return map;
    }

    // 判断日期在当前人员下是否是在职状态
    public static Map<Long, Boolean> batchValidatePerInService(List<Long> personList, Date date){
        // Every requested person starts as false; only persons with a matching row are switched to
        // true.
        Map<Long, Boolean> map = new HashMap<>(personList.size() * 2);
        for (long personId : personList) {
            map.put(personId, false);
        }
        // Reads the current relation entity hers_empentrel, not a history entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter personFilter = new QFilter("person", "in", personList);
        // businessstatus =1 在职
        QFilter effectStatusFilter = new QFilter("businessstatus", "=", "1");
        QFilter startDateFilter = new QFilter("startdate", "<=", date);
        QFilter endDateFilter = new QFilter("enddate", ">", date);
        // Same half-open period as getQuitPersonFilter: startdate <= date < enddate.
        startDateFilter.and(endDateFilter);

        DynamicObject[] dys = serviceHelper.queryOriginalArray("person.id", new QFilter[]{personFilter, effectStatusFilter, startDateFilter});
        for (DynamicObject dy : dys) {
            long personId = dy.getLong("person.id");
            map.put(personId, true);
        }
        return map;
    }



    // 根据单据类型和单据Id和分录id返回对应事务id
    public static long getEventId(String eventEntity, long billId, long entryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);

        QFilter billFilter = new QFilter("sourcebill", "=", billId);
        // An entryId of 0 means the entry is ignored and any event of the bill matches; the
        // two-argument overload relies on this.
        if (entryId != 0){
            QFilter billEntryFilter = new QFilter("sourcebillentry", "=", entryId);
            billFilter.and(billEntryFilter);
        }
        QFilter statusFilter = new QFilter("status", "!=", "-1");
        QFilter ldStatusFilter = new QFilter("status", "!=", "-2");
        // Both conditions must hold, so events in status "-1" or "-2" are never returned.
        statusFilter.and(ldStatusFilter);

        // Returns 0 when no live event exists for the bill (and entry).
        DynamicObject eventDy = serviceHelper.queryOriginalOne("id",new QFilter[]{billFilter, statusFilter});
        if (null == eventDy) {
            return 0L;
        } else {
            return eventDy.getLong("id");
        }
    }

    // 根据单据类型和单据Id返回事务id
    public static long getEventId(String eventEntity, long billId) {
        // Delegates with entryId 0, so the match is by bill alone.
        return getEventId(eventEntity, billId, 0L);
    }

    // 根据单据类型、单据Id、分录Id返回对应的事务id
    public static Long[] getEventIds(String eventEntity, long billId, long[] entryIds){
        logger.error("PersonnelChangeServiceHelper getEventIds start ");
        logger.error("eventEntity:"+eventEntity + "billId:"+billId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);

        QFilter billFilter = new QFilter("sourcebill", "=", billId);
        QFilter billEntryFilter = new QFilter("sourcebillentry", "in", entryIds);
        billFilter.and(billEntryFilter);
        QFilter statusFilter = new QFilter("status", "!=", "-1");
        QFilter ldStatusFilter = new QFilter("status", "!=", "-2");
        statusFilter.and(ldStatusFilter);

        // Same status rule as getEventId, but every listed entry of the bill is matched in one
        // query.
        DynamicObject[] eventDys = serviceHelper.queryOriginalArray("id",new QFilter[]{billFilter, statusFilter});
        Long[] eventIds = new Long[eventDys.length];
        // 返回的数据等于分录数据，否则报错
        if ((null != eventDys) && eventDys.length == entryIds.length){
            int i = 0;
            for (DynamicObject eventDy : eventDys) {
                eventIds[i] = eventDy.getLong("id");
                i++;
            }
            return eventIds;
        }else{
            // The message is loaded through ResManager under key PersonnelChangeServiceHelper_0 of
            // hr-hers-business.
            throw new KDBizException(ResManager.loadKDString("获取事务失败！", "PersonnelChangeServiceHelper_0", "hr-hers-business", new Object[0]));
        }
    }

    // 根据单据类型和单据id返回多个事务id
    public static Long[] getRegEventIds(String eventEntity, Long[] billIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);

        // Matches events across several bills at once, without entry conditions.
        QFilter billFilter = new QFilter("sourcebill", "in", billIds);
        QFilter statusFilter = new QFilter("status", "!=", "-1");
        QFilter ldStatusFilter = new QFilter("status", "!=", "-2");
        statusFilter.and(ldStatusFilter);

        DynamicObject[] eventDys = serviceHelper.queryOriginalArray("id",new QFilter[]{billFilter, statusFilter});
        Long[] eventIds = new Long[eventDys.length];
        // 返回的数据等于单据数量，否则报错
        if ((null != eventDys) && eventDys.length == billIds.length){
            int i = 0;
            for (DynamicObject eventDy : eventDys) {
                eventIds[i] = eventDy.getLong("id");
                i++;
            }
            return eventIds;
        }else{
            throw new KDBizException(ResManager.loadKDString("获取事务失败！", "PersonnelChangeServiceHelper_0", "hr-hers-business", new Object[0]));
        }
    }

    // 根据单据类型、单据Id、分录Id返回对应的事务id
    public static Long[] getEventIds(String eventEntity, long billId, Long[] entryIds){
        // Unboxes the Long ids into a long array and delegates, so both overloads share the query
        // and the count check.
        long[] entryIdArray = new long[entryIds.length];
        int length = entryIds.length;
        for (int i = 0; i< length; i++){
            entryIdArray[i] = entryIds[i];
        }
        return getEventIds(eventEntity, billId, entryIdArray);
    }

    // 根据单据类型、单据Id、分录Id返回对应的事务id和分录id的映射map
    public static Map<Long, Long> getEntryEvent(String eventEntity, long billId, long[] entryIds){
        logger.error("PersonnelChangeServiceHelper getEntryEvent start ");
        logger.error("eventEntity:"+eventEntity + "billId:"+billId);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventEntity);

        QFilter billFilter = new QFilter("sourcebill", "=", billId);
        QFilter billEntryFilter = new QFilter("sourcebillentry", "in", entryIds);
        billFilter.and(billEntryFilter);
        QFilter statusFilter = new QFilter("status", "!=", "-1");
        QFilter ldStatusFilter = new QFilter("status", "!=", "-2");
        statusFilter.and(ldStatusFilter);

        // sourcebillentry is also selected so each event can be keyed by the entry it came from.
        DynamicObject[] eventDys = serviceHelper.queryOriginalArray("sourcebillentry,id",new QFilter[]{billFilter, statusFilter});
        Map<Long, Long> eventMap = new HashMap<>(eventDys.length * 2);

        // 返回的数据等于分录数据，否则报错
        if ((null != eventDys) && eventDys.length == entryIds.length){
            for (DynamicObject eventDy : eventDys) {
                long eventId = eventDy.getLong("id");
                long entryId = eventDy.getLong("sourcebillentry");
                // Keyed by entry id, so callers can pair events with entries regardless of row
                // order, unlike getEventIds.
                eventMap.put(entryId, eventId);
            }
            return eventMap;
        }else{
            throw new KDBizException(ResManager.loadKDString("获取事务失败！", "PersonnelChangeServiceHelper_0", "hr-hers-business", new Object[0]));
        }
    }

    // 根据单据类型、单据Id、分录Id返回对应的事务id和分录id的映射map
    public static Map<Long, Long> getEntryEvent(String eventEntity, long billId, Long[] entryIds){
        // Unboxes and delegates like the Long[] overload of getEventIds.
        long[] entryIdArray = new long[entryIds.length];
        int length = entryIds.length;
        for (int i = 0; i< length; i++){
            entryIdArray[i] = entryIds[i];
        }
        return getEntryEvent(eventEntity, billId, entryIdArray);
    }

    // 返回变动日期的前一天作为显示结束日期
    public static Date getDisplayEndDate(Date personnelChangeDate){
            // Example: a change dated on some day yields a display end date of the day before, so
            // the displayed period stops before the change date.
            return HRDateTimeUtils.addDay(personnelChangeDate, -1L);
    }



}
