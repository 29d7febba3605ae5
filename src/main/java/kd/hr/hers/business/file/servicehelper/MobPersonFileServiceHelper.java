/*
 * Reads an employee's personal-file data for a mobile view through HRBaseServiceHelper queries,
 * using static methods that share no mutable state. History entities are read by person, or by bo
 * for hers_personhis, and keep effective (datastatus 1) and scheduled (datastatus 0) records, with
 * scheduled ones winning where both exist. Several summary queries combine the newest history
 * record with new entries from the person's unsubmitted or returned change bill, found through
 * queryNotSubmitChangeBillId, and report the combined count as itemnum. Other methods read
 * change-bill ids, audit status and return opinions, the hobby catalogue, and field keys used for
 * display or completeness checks.
 */
package kd.hr.hers.business.file.servicehelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.employee.QueryCompleteFieldData;
import kd.hr.hers.business.file.dataservice.employee.QueryCompleteItemData;

/**
 * 人员信息移动端查询工具类
 */
public class MobPersonFileServiceHelper {

    /**
     * 由异动单编号，得到所有异动单子实体的ID
     *
     * @param billNO               异动单编号
     * @param changeEntryEntityName 异动单子实体编码
     * @return 异动单子实体的ID集合
     */
    public static List<Long> queryChangeEntityIds(long billNO, String changeEntryEntityName) {
        List<Long> resultList = new ArrayList<>();
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper(changeEntryEntityName);
        QFilter billIdFilter = new QFilter("billno", "=", billNO);
        // Collects every row of the given entry entity whose billno equals the argument; an absent
        // or empty result gives an empty, mutable list, never null.
        DynamicObject[] resultDy = entryHelper.query("id", new QFilter[]{billIdFilter});
        if (resultDy == null || resultDy.length == 0) {
            // 未查询到，返回空集合
            return resultList;
        } else {
            for (DynamicObject dy : resultDy) {
                long id =  dy.getLong("id");
                resultList.add(id);
            }
            return resultList;
        }
    }

    /**
     * 由人员ID，得到人员信息历史数据的最新记录（已升效状态与排期状态数据区别对待）
     *
     * @param personId 人员ID
     * @param hisEntityName 实体编码
     * @return 最新记录的id集合
     */
    public static List<Long> queryLatestEntityIds(long personId, String hisEntityName) {
        List<Long> resultList;
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
        QFilter personFilter =  new QFilter("person", "=", personId);
        // hers_personhis rows hold the person in bo rather than person, so only that entity is
        // filtered on bo and every other entity on its person field; the same switch recurs in the
        // other history queries of this class.
        if (HRStringUtils.equals(hisEntityName, "hers_personhis")) {
            personFilter = new QFilter("bo", "=", personId);
        }
        QFilter effectStatusFilter =  new QFilter("datastatus", "=", "1");
        QFilter scheduleStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter lastVersion = new QFilter("islastversion", "=", "1");
        // The filters are ANDed: the person, datastatus 1 or 0, and islastversion 1. Only the last
        // version of effective or scheduled rows comes back, each with its bo.
        DynamicObject[] resultDys = hisHelper.query("bo,datastatus,id", new QFilter[]{personFilter, effectStatusFilter.or(scheduleStatusFilter), lastVersion});
        // 按照事由ID分组并过滤出是否为已生效或排期单(排期单优先)
        Map<String, String> boToStatusMap = new HashMap<>();
        Map<String, Long> boToIdsMap = new HashMap<>();
        if (resultDys == null || resultDys.length == 0) {
            //已经升效的和排期的均未找到返回空值即可
            return new ArrayList<>();
        }
        for (DynamicObject dy : resultDys) {
            String dataStatus = dy.getString("datastatus");
            long id = dy.getLong("id");
            long bo = dy.getLong("bo");
            // 如果当前事由的记录存在一个排期状态的记录，替换之前的值和id
            String status = boToStatusMap.get(Long.toString(bo));
            // A bo's first row is stored whatever its status; a later row replaces it only when
            // that row is scheduled. Example: bo 7 with effective id 11 then scheduled id 12 keeps
            // 12, and scheduled 12 then effective 11 also keeps 12. If two scheduled rows share a
            // bo, the one met last wins.
            if (HRStringUtils.isEmpty(status) || HRStringUtils.equals(dataStatus, "0")) {
                boToStatusMap.put(Long.toString(bo), dataStatus);
                boToIdsMap.put(Long.toString(bo), id);
            }
        }
        // One id per distinct bo is returned, in HashMap iteration order, so callers must not rely
        // on the order of the list.
        Collection<Long> ids = boToIdsMap.values();
        resultList = new ArrayList<>(ids);
        return resultList;
    }

    /**
     * 由人员ID，得到人员信息历史数据的排期记录ID
     *
     * @param personId 人员ID
     * @param hisEntityName 人员历史数据实体编码
     * @return 排期记录ID集合
     */
    public static List<Long> queryScheduleEntityIds(long personId, String hisEntityName) {
        List<Long> resultList = new ArrayList<>();
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
        QFilter personFilter =  new QFilter("person", "=", personId);
        if (HRStringUtils.equals(hisEntityName, "hers_personhis")) {
            personFilter = new QFilter("bo", "=", personId);
        }
        QFilter scheduleStatusFilter = new QFilter("datastatus", "=", "0");
        // Unlike queryLatestEntityIds, no islastversion filter is applied here. Every scheduled
        // row for the person is returned, possibly several per bo.
        DynamicObject[] resultDys = hisHelper.query("bo,datastatus,id", new QFilter[]{personFilter, scheduleStatusFilter});
        if (resultDys == null || resultDys.length == 0) {
            return resultList;
        } else {
            for (DynamicObject dy : resultDys) {
                long id =  dy.getLong("id");
                resultList.add(id);
            }
            return resultList;
        }
    }

    /**
     * 由人员ID得到人员信息的多条修改记录
     *
     * @param personId   人员ID
     * @param hisEntityName     人员历史数据实体编码
     * @param changeBillEntityName 异动单子实体编码
     * @return 修改记录ID集合
     */
    public static List<Long> queryModifyEntityIds(long personId, String hisEntityName, String changeBillEntityName) {
        HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper(changeBillEntityName);
        // The pending bill comes from queryChangeBillNo, which yields the bill's id field; that
        // value is matched against the entry entity's billno column.
        Long billNo = queryChangeBillNo(personId);
        QFilter idFilter = new QFilter("billno", "=", billNo);
        DynamicObject[] billEntityDyObjs = billEntityHelper.query("bo,datastatus,id", new QFilter[]{idFilter});
        // 获取异动单中所有的事由id
        Set<Long> boIds = new HashSet<>(billEntityDyObjs.length, 1);
        for (DynamicObject dy : billEntityDyObjs) {
            long bo = dy.getLong("bo");
            boIds.add(bo);
        }
        // 根据事由id和人员id查询表单数据
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
        QFilter personFilter =  new QFilter("person", "=", personId);
        if (HRStringUtils.equals(hisEntityName, "hers_personhis")) {
            // For hers_personhis this matches bo against personId, as the other queries in this
            // class do.
            personFilter = new QFilter("bo", "=", personId);
        }
        QFilter boFilter =  new QFilter("bo", "in", boIds);
        // History rows are kept only when they belong to the person and their bo appears on the
        // pending bill, which gives the history records the bill touches. Rows of any data status
        // and version are included.
        DynamicObject[] hisDyObjs = hisHelper.query("bo,datastatus,id", new QFilter[]{personFilter, boFilter});
        List<Long> ids = new ArrayList<>(hisDyObjs.length);
        for (DynamicObject hisDyObj : hisDyObjs) {
            long id = hisDyObj.getLong("id");
            ids.add(id);
        }
        return ids;
    }

    /**
     * 由人员ID和异动单ID得到异动单分录数据的新增记录ID和修改记录ID
     *
     * @param billNo     异动单ID
     * @param personId   人员ID
     * @param hisEntityName     人员历史数据实体编码
     * @param changeBillEntityName 异动单子实体编码
     * @return key为new或者modify，value为异动记录ID集合的map
     */
    public static Map<String, Object> queryChangeBillDiffStatusIdMap(Long billNo, long personId, String hisEntityName,
                                                                           String changeBillEntityName) {
        // A null or zero bill number counts as absent and is replaced by the id of the person's
        // pending bill from queryChangeBillNo, which may itself be null.
        if (billNo == null || billNo == 0L) {
            billNo = queryChangeBillNo(personId);
        }
        HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper(changeBillEntityName);
        DynamicObject emptyDynamicObject = billEntityHelper.generateEmptyDynamicObject();
        // The entry entity's metadata is checked for a billno property before querying. Entities
        // without one yield an empty map with neither the new nor the modify key, so callers must
        // handle missing keys.
        boolean containsKey = emptyDynamicObject.getDataEntityType().getProperties().containsKey("billno");
        if (!containsKey) {
            return new HashMap<>();
        }
        QFilter idFilter = new QFilter("billno", "=", billNo);
        DynamicObject[] billEntityDyObjs = billEntityHelper.query("bo,datastatus,id,operateclassify", new QFilter[]{idFilter});
        List<String> modifyIds = new ArrayList<>(billEntityDyObjs.length);
        List<String> newIds = new ArrayList<>(billEntityDyObjs.length);
        for (DynamicObject dy : billEntityDyObjs) {
            long id = dy.getLong("id");
            String operateClassify = dy.getString("operateclassify");
            // operateclassify 0 marks an added entry, and any other value counts as a
            // modification. Example: entries 5 (0), 6 (1) and 8 (2) give new ["5"] and modify
            // ["6","8"]; ids are stored as strings.
            if (operateClassify.equals("0")) {
                // 新增记录ID
                newIds.add(String.valueOf(id));
            } else {
                // 修改记录ID
                modifyIds.add(String.valueOf(id));
            }
        }
        Map<String, Object> result = new HashMap<>(5);
        result.put("new", newIds);
        result.put("modify", modifyIds);
        return result;
    }

    /**
     * Looks up the person's change bill in audit status A, B or G through queryOne and returns its
     * id field, not its billno, or null when none matches. queryModifyEntityIds and
     * queryChangeBillDiffStatusIdMap compare this value with the billno column of entry entities.
     */
    public static Long queryChangeBillNo(Long personId) {
        HRBaseServiceHelper chgBillHelper =  new HRBaseServiceHelper("hers_empfilechangebill");
        QFilter personFilter = new QFilter("person", "=", personId);
        List<String> auditStatus = new ArrayList<>();
        // 未提交、审批中、已退回
        auditStatus.add("A");
        auditStatus.add("B");
        auditStatus.add("G");
        QFilter auditStatusFilter = new QFilter("auditstatus", "in", auditStatus);
        String select = "id,auditstatus,billno";
        QFilter[] filters = new QFilter[]{ personFilter, auditStatusFilter };
        DynamicObject chgDyObj = chgBillHelper.queryOne(select, filters);
        if (chgDyObj != null) {
            return chgDyObj.getLong("id");
        }
        return null;
    }

    /**
     * 查询未提交或已退回状态变更单
     *
     * <p>此方法与 queryChangeBillNo 方法功能相似，主要用于查询未提交或已退回状态的人员事项异动单。 </p>
     * @param personId 人员ID
     * @return {@link Long}
     */
    public static Long queryNotSubmitChangeBillId(Long personId) {
        HRBaseServiceHelper chgBillHelper = new HRBaseServiceHelper("hers_empfilechangebill");
        QFilter personFilter = new QFilter("person", "=", personId);
        List<String> auditStatus = new ArrayList<>();
        // 未提交、已退回
        auditStatus.add("A");
        auditStatus.add("G");
        // Status B is left out, so a bill under approval is not returned. The summary queries
        // below therefore count new entries only from bills in status A or G.
        QFilter auditStatusFilter = new QFilter("auditstatus", "in", auditStatus);
        String select = "id,auditstatus,billno";
        QFilter[] filters = new QFilter[]{ personFilter, auditStatusFilter };
        DynamicObject chgDyObj = chgBillHelper.queryOne(select, filters);
        if (chgDyObj != null) {
            return chgDyObj.getLong("id");
        }
        return null;
    }

    /**
     * Returns the auditstatus of the person's bill in status A, B or G, or an empty string when
     * there is none. An empty result means no such bill exists, not an unknown status.
     */
    public static String queryProcessChgBillAuditStatus(Long personId) {
        HRBaseServiceHelper chgBillHelper =  new HRBaseServiceHelper("hers_empfilechangebill");
        // 未提交、审批中、已退回
        QFilter personFilter = new QFilter("person", "=", personId);
        List<String> auditStatus = new ArrayList<>();
        auditStatus.add("A");
        auditStatus.add("B");
        auditStatus.add("G");
        QFilter auditStatusFilter = new QFilter("auditstatus", "in", auditStatus);
        String select = "id,auditstatus";
        QFilter[] filters = new QFilter[]{ personFilter, auditStatusFilter };
        DynamicObject chgDyObj = chgBillHelper.queryOne(select, filters);
        if (chgDyObj != null) {
            return (String)chgDyObj.get("auditstatus");
        }
        return "";
    }

    /**
     * Loads a bill directly by primary key, with no person or status filter, and returns its
     * auditstatus, or an empty string when the key matches nothing.
     */
    public static String queryChgBillAuditStatus(Object chgBillId) {
        HRBaseServiceHelper chgBillHelper = new HRBaseServiceHelper("hers_empfilechangebill");
        String select = "id,auditstatus";
        DynamicObject chgDyObj = chgBillHelper.queryOne(select, chgBillId);
        if (chgDyObj == null) {
            return "";
        } else {
            return (String)chgDyObj.get("auditstatus");
        }
    }

    /**
     * Returns the examination opinion of the person's bill in status G, resolved to the current
     * locale, or null when no such bill exists.
     */
    public static String queryChangeBillBackOpinion(Long personId) {
        HRBaseServiceHelper helper =  new HRBaseServiceHelper("hers_empfilechangebill");
        // 已退回
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter auditStatusFilter = new QFilter("auditstatus", "=", "G");
        String select = "id,auditstatus,examineopinion";
        QFilter[] filters = new QFilter[]{ personFilter, auditStatusFilter };
        DynamicObject chgDyObj = helper.queryOne(select, filters);
        if (chgDyObj != null) {
            return chgDyObj.getLocaleString("examineopinion").getLocaleValue();
        }
        return null;
    }

    /**
     * History entities read by getAllBaseInfoFeilds. Their order sets the order of the
     * schedulehisentity list, and each name becomes a key of the baseinfofields map.
     */
    private static final String[] entityName = {
        "hers_personhis",
        "hers_perexthis",
        "hers_pertsprophis",
        "hers_pernontsprophis",
        "hers_perregionhis",
        "hers_percontacthis"
    };

    /**
     * Builds a map from entity name to record for the entities listed in entityName, in two passes
     * over the same list. Each record loaded from either pass goes through
     * HRHistoryHelper.genCurrentDynamicObject before it is stored.
     */
    public static Map<String, Object> getAllBaseInfoFeilds(Long personId) {
        Map<String, Object> dyObjMap = new HashMap<>(entityName.length, 1);
        List<String> scheduleHisEntityNames = new ArrayList<>(entityName.length);
        for (int i = 0; i < entityName.length; i++) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName[i]);
            QFilter personFilter = new QFilter("person", "=", personId);
            if (HRStringUtils.equals(entityName[i], "hers_personhis")) {
                personFilter = new QFilter("bo", "=", personId);
            }
            QFilter effectStatusFilter =  new QFilter("datastatus", "=", "1");
            QFilter lastVersion = new QFilter("islastversion", "=", "1");
            QFilter[] filters = new QFilter[]{personFilter, effectStatusFilter, lastVersion};
            // The first pass loads the effective latest-version record and stores an empty object
            // when none exists, so every entity name is always present as a key.
            DynamicObject dynamicObject = serviceHelper.loadDynamicObject(filters);
            if (dynamicObject != null) {
                DynamicObject currentDynamicObject = HRHistoryHelper.genCurrentDynamicObject(dynamicObject);
                dyObjMap.put(entityName[i], currentDynamicObject);
            } else {
                dyObjMap.put(entityName[i], serviceHelper.generateEmptyDynamicObject());
            }
        }
        for (int i = 0; i < entityName.length; i++) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName[i]);
            QFilter personFilter = new QFilter("person", "=", personId);
            if (HRStringUtils.equals(entityName[i], "hers_personhis")) {
                personFilter = new QFilter("bo", "=", personId);
            }
            QFilter scheduleStatusFilter = new QFilter("datastatus", "=", "0");
            QFilter lastVersion = new QFilter("islastversion", "=", "1");
            QFilter[] filters = new QFilter[]{personFilter, scheduleStatusFilter, lastVersion};
            DynamicObject dynamicObject = serviceHelper.loadDynamicObject(filters);
            if (dynamicObject != null) {
                DynamicObject currentDynamicObject = HRHistoryHelper.genCurrentDynamicObject(dynamicObject);
                // The second pass overwrites a key with the scheduled latest-version record where
                // one exists, so scheduled data wins as it does in queryLatestEntityIds. Adding
                // the name to the list lets callers tell which entries came from a schedule.
                dyObjMap.put(entityName[i], currentDynamicObject);
                scheduleHisEntityNames.add(entityName[i]);
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("schedulehisentity", scheduleHisEntityNames);
        resultMap.put("baseinfofields", dyObjMap);
        return resultMap;
    }

    /**
     * Collects the segment after the first dot of each fieldkey in mobCnfMap's fieldinfo list
     * whose classify flag is true; for example, entity.field yields field. Each entry must hold a
     * Boolean under classify and a fieldkey containing a dot, or the unboxing or the index access
     * throws.
     */
    public static List<String> getClassifyFieldKey(Map<String, Object> mobCnfMap, String classify) {
        List<String> fieldKeyList = new ArrayList<>();
        List<Map<String,Object>> fieldsInfoList = (List<Map<String,Object>>)mobCnfMap.get("fieldinfo");
        for (Map<String, Object> fieldInfoMap : fieldsInfoList) {
            boolean isTrue = (Boolean) fieldInfoMap.get(classify);
            if (isTrue) {
                String fieldKey = (String)fieldInfoMap.get("fieldkey");
                String[] keys =  fieldKey.split("\\.");
                fieldKeyList.add(keys[1]);
            }
        }
        return fieldKeyList;
    }

    public static Map<String, Object> queryEmpEntrelInfo(Long personId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter qFilter = new QFilter("person", "=", personId);
        QFilter[] filters = new QFilter[]{qFilter};
        String select = "id,servicelength,startdate,regulardate";
        DynamicObject empEntrelObj = serviceHelper.queryOne(select, filters);
        // Defaults apply when the person has no employment relation row: zero service length and
        // null dates.
        BigDecimal serviceLen = BigDecimal.ZERO;
        Date startDate = null;
        Date regularDate = null;
        if (empEntrelObj != null) {
            serviceLen = (BigDecimal) empEntrelObj.get("servicelength");
            startDate = (Date) empEntrelObj.get("startdate");
            regularDate = (Date) empEntrelObj.get("regulardate");
        }

        serviceHelper = new HRBaseServiceHelper("hers_perserlen");
        qFilter = new QFilter("person", "=", personId);
        filters = new QFilter[]{qFilter};
        select = "id,workyear";
        DynamicObject perSerLenObj = serviceHelper.queryOne(select, filters);
        // Work years come from a separate entity and default to zero when it has no row for the
        // person.
        BigDecimal workYear = BigDecimal.ZERO;
        if (perSerLenObj != null) {
            workYear = (BigDecimal)perSerLenObj.get("workyear");
        }

        Map<String, Object> InfoMap = new HashMap<>();
        // Both decimals are rounded to one place, half up, so 3.45 becomes 3.5, 2.04 becomes 2.0,
        // and the zero default becomes 0.0.
        InfoMap.put("servicelength", serviceLen.setScale(1,  BigDecimal.ROUND_HALF_UP));
        InfoMap.put("startdate", startDate);
        InfoMap.put("regulardate", regularDate);
        InfoMap.put("workyear", workYear.setScale(1,  BigDecimal.ROUND_HALF_UP));
        return InfoMap;
    }

    /**
     * Reference fields of the position and organization relation record.
     * queryLatestEmpPosOrgRelInfo copies each one's locale value into its result, or an empty
     * string when the value is absent.
     */
    private static final String [] dyFields = {"company", "adminorg", "position", "job", "postype"};

    public static Map<String, Object> queryLatestEmpPosOrgRelInfo(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_emporgrelallhis");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter isPrimaryFilter = new QFilter("isprimary", "=", "1");
        QFilter effectFilter = new QFilter("datastatus", "=", "1");
        QFilter[] qFilters = new QFilter[]{personFilter, isPrimaryFilter, effectFilter};
        String selectField =  "id,company,adminorg,position,job,postype,startdate,enddate";
        // 开始时间降序排列，结束时间降序排列
        DynamicObject empPosOrgRelInfo = serviceHelper.queryOne(selectField, qFilters,  "startdate desc,enddate desc");
        if (empPosOrgRelInfo == null) {
            return result;
        }
        // 查询条数
        int allNum = serviceHelper.count(serviceHelper.getEntityName(), new QFilter[]{personFilter, effectFilter});
        for (String dyField : dyFields) {
            // Each field is read as an OrmLocaleValue, and its value for the current locale is
            // stored under the same key.
            OrmLocaleValue dynamicObject = (OrmLocaleValue) empPosOrgRelInfo.get(dyField);
            if (dynamicObject != null) {
                String companyName = dynamicObject.getLocaleValue();
                result.put(dyField, companyName);
            } else {
                result.put(dyField, "");
            }
        }
        Date startDate = (Date) empPosOrgRelInfo.get("startdate");
        Date endDate = (Date) empPosOrgRelInfo.get("enddate");
        int startDateYear = HRDateTimeUtils.getYear(startDate);
        int endDateYear = HRDateTimeUtils.getYear(endDate);
        // 截止日期为2199-12-31时按当前年份计算
        LocalDate endLocalDate = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String endDateString = endLocalDate.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd" ) );
        if ("2199-12-31".equals(endDateString)) {
            endDateYear = HRDateTimeUtils.getYear(new Date());
        }

        // Service years are the difference of calendar years only, ignoring months. A start late
        // in one year and an end early in the next still count as 1, and an open-ended assignment
        // counts up to the current year.
        Integer serviceYear = endDateYear - startDateYear;
        result.put("serviceyeaelength", serviceYear);
        result.put("startdate", startDate);
        result.put("enddate", endDate);
        result.put("itemnum", allNum);
        return result;
    }


    public static Map<String, Object> queryEduInfo(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_pereduexphis");
        // Only the newest effective or scheduled id per bo is read, via queryLatestEntityIds. The
        // highest-degree flag sorts first, then the later admission and graduation dates.
        List<Long> idList = queryLatestEntityIds(personId, "hers_pereduexphis");
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0").or(new QFilter("datastatus", "=", "1"));
        QFilter[] filters = new QFilter[]{idFilter, dataStatusFilter};
        String selectFields = "id,graduateschool,schoolrecord,ishighestdegree,major,education,admissiondate,gradutiondate";
        String order = "ishighestdegree desc,admissiondate desc,gradutiondate desc";
        DynamicObject[] eduObjs = serviceHelper.query(selectFields, filters, order);
        DynamicObject eduObj = null;
        int sizeHis = 0;
        if (eduObjs.length != 0) {
            sizeHis = eduObjs.length;
            eduObj = eduObjs[0];
        }
        // New entries on the person's unsubmitted or returned bill are counted, but the first of
        // them is shown only when there is no history record. Example: two history rows and one
        // new entry give itemnum 3 with the top history row shown; no history and two new entries
        // give itemnum 2 showing the first entry.
        Long billNo = queryNotSubmitChangeBillId(personId);
        int sizeChg = 0;
        if (billNo != null) {
            HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper("hers_educationexpentry");
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            QFilter dataFilter = new QFilter("operateclassify", "=", "0");
            filters = new QFilter[]{billNoFilter, dataFilter};
            DynamicObject[] eduChgObjs = billEntityHelper.query(selectFields, filters, order);
            sizeChg = eduChgObjs.length;
            if (sizeHis == 0 && sizeChg != 0) {
                eduObj = eduChgObjs[0];
            }
        }
        // With no record from either source, the empty map is returned, so itemnum is absent
        // rather than 0.
        if (eduObj == null) {
            return result;
        }
        result = packEduData(eduObj);
        int allNumber = sizeHis + sizeChg;
        result.put("itemnum", allNumber);
        return result;
    }

    /**
     * Flattens one education row into display values. schoolrecord and major are stored as locale
     * strings, graduateschool and education as the name of their referenced object, and the two
     * dates unchanged. A null reference leaves its key out, while a null schoolrecord stores null.
     */
    private static Map<String, Object> packEduData(DynamicObject eduObj) {
        Map<String, Object> result = new HashMap<>();
        ILocaleString schoolrecord = eduObj.getLocaleString("schoolrecord");
        String graduateSchool = schoolrecord != null ? schoolrecord.getLocaleValue() : null ;
        result.put("schoolrecord", graduateSchool);
        Boolean isHighestDegree = (Boolean) eduObj.get("ishighestdegree");
        result.put("ishighestdegree", isHighestDegree);
        String major = eduObj.getLocaleString("major").getLocaleValue();
        result.put("major", major);
        String[] fields = {"graduateschool", "education"};
        for (String field : fields) {
            DynamicObject dyObj = (DynamicObject)eduObj.get(field);
            if (dyObj != null) {
                result.put(field, dyObj.getLocaleString("name").getLocaleValue());
            }
        }
        Date admissionDate = (Date) eduObj.get("admissiondate");
        Date gradutionDate = (Date) eduObj.get("gradutiondate");
        result.put("admissiondate", admissionDate);
        result.put("gradutiondate", gradutionDate);
        return result;

    }


    public static Map<String, Object> queryEmpContractInfo(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empcontracthis");
        // The person is matched with an in filter holding a single id, which selects the same rows
        // as an equality filter.
        QFilter idFilter = new QFilter("person", "in",  personId);
        QFilter effectStatusFilter =  new QFilter("datastatus", "=", "1");
        QFilter lastVersion = new QFilter("islastversion", "=", "1");
        QFilter[] filters = new QFilter[]{idFilter, effectStatusFilter, lastVersion};
        String selectFields = "id,partya,status,contractterm,year,month,startdate,enddate";
        // The effective latest-version contract is preferred. When none exists, any contract
        // record of the person is used instead, taking the one with the latest end date.
        DynamicObject empContractObj = serviceHelper.queryOne(selectFields, filters);
        if (empContractObj == null) {
            DynamicObject[] contractObjs = serviceHelper.query(selectFields, new QFilter[]{idFilter}, "enddate desc");
            if(contractObjs == null || contractObjs.length == 0 ){
                // A person with no contract record at all gets an empty map.
                return result;
            }
            empContractObj = contractObjs[0];
        }

        result.put("id", empContractObj.get("id"));
        // Party A and contract term are references whose name is copied; a null reference leaves
        // its key out of the map.
        DynamicObject partya = (DynamicObject)empContractObj.get("partya");
        if (partya != null) {
            String partyaName = partya.getLocaleString("name").getLocaleValue();
            result.put("partya", partyaName);
        }
        String status = (String)empContractObj.get("status");
        result.put("status", status);
        DynamicObject contractTerm = (DynamicObject)empContractObj.get("contractterm");
        if (contractTerm != null) {
            String contractTermName = contractTerm.getLocaleString("name").getLocaleValue();
            result.put("contractterm", contractTermName);
        }
        Integer year = empContractObj.getInt("year");
        Integer month = empContractObj.getInt("month");
        result.put("year", year);
        result.put("month", month);
        Date startDate = (Date) empContractObj.get("startdate");
        Date endDate = (Date) empContractObj.get("enddate");
        result.put("startdate", startDate);
        result.put("enddate", endDate);
        return result;
    }

    public static Map<String, Object>  queryPerOcpQualInfo(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_perocpqualhis");
        // Same pattern as queryEduInfo: the newest history rows sorted by acquisition date, then
        // end date, plus new hers_ocpqualentry rows of the pending unsubmitted or returned bill.
        // The bill entry is shown only when there is no history.
        List<Long> idList = queryLatestEntityIds(personId, "hers_perocpqualhis");
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter[] filters = new QFilter[]{idFilter};
        String selectFields = "id,qualification,qualevel,certiicateid,grantunit,gettime,enddate";
        DynamicObject[] preOcpQualObjArray = serviceHelper.query(selectFields, filters, "gettime desc,enddate desc");
        DynamicObject preOcpQualObj = null;
        int sizeHis = 0;
        if (preOcpQualObjArray.length != 0) {
            sizeHis = preOcpQualObjArray.length;
            preOcpQualObj = preOcpQualObjArray[0];
        }
        Long billNo = queryNotSubmitChangeBillId(personId);
        int sizeChg = 0;
        if (billNo != null) {
            HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper("hers_ocpqualentry");
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            QFilter dataFilter = new QFilter("operateclassify", "=", "0");
            filters = new QFilter[]{billNoFilter, dataFilter};
            DynamicObject[] perOcpQualChgObjs = billEntityHelper.query(selectFields, filters, "gettime desc,enddate desc");
            sizeChg = perOcpQualChgObjs.length;
            if (sizeHis == 0 && sizeChg != 0) {
                preOcpQualObj = perOcpQualChgObjs[0];
            }
        }

        if (preOcpQualObj == null) {
            return result;
        }
        // Qualification and level are references whose name is copied; a null reference leaves its
        // key out.
        DynamicObject qualification = (DynamicObject)preOcpQualObj.get("qualification");
        if (qualification != null) {
            String qualificationName = qualification.getLocaleString("name").getLocaleValue();
            result.put("qualification", qualificationName);
        }
        DynamicObject quaLevel = (DynamicObject)preOcpQualObj.get("qualevel");
        if (quaLevel != null) {
            String quaLevelName = quaLevel.getLocaleString("name").getLocaleValue();
            result.put("qualevel", quaLevelName);
        }
        String certiicateId = preOcpQualObj.getLocaleString("certiicateid").getLocaleValue();
        result.put("certiicateid", certiicateId);
        String grantUnit = preOcpQualObj.getLocaleString("grantunit").getLocaleValue();
        result.put("grantunit", grantUnit);
        Date getTime = (Date) preOcpQualObj.get("gettime");
        Date endDate = (Date) preOcpQualObj.get("enddate");
        result.put("gettime", getTime);
        result.put("enddate", endDate);
        // itemnum adds history rows and new bill entries, for example 1 history row and 2 new
        // entries give 3.
        int allNumber = sizeHis + sizeChg;
        result.put("itemnum", allNumber);
        return result;
    }

    public static Map<String, Object> queryPerExtCerInfo(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_perextcerhis");
        // Same pattern for external certificates: the newest history rows, ordered by obtain time
        // and then validity, plus new hers_extcertifyentry rows from the pending unsubmitted or
        // returned bill.
        List<Long> idList = queryLatestEntityIds(personId, "hers_perextcerhis");
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter[] filters = new QFilter[]{idFilter};
        // 获得证书日期降序，有效期降序
        String selectFields = "id,certifyprog,isintercertify,certiicatenum,issueauth,obtaintime,validitytime";
        DynamicObject[] perExtCerObjArray = serviceHelper.query(selectFields, filters, "obtaintime desc,validitytime desc");
        DynamicObject perExtCerObj = null;
        int sizeHis = 0;
        if (perExtCerObjArray.length != 0) {
            sizeHis = perExtCerObjArray.length;
            perExtCerObj = perExtCerObjArray[0];
        }
        Long billNo = queryNotSubmitChangeBillId(personId);
        int sizeChg = 0;
        if (billNo != null) {
            HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper("hers_extcertifyentry");
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            QFilter dataFilter = new QFilter("operateclassify", "=", "0");
            filters = new QFilter[]{billNoFilter, dataFilter};
            DynamicObject[] perExtCerChgObjs = billEntityHelper.query(selectFields, filters, "obtaintime desc,validitytime desc");
            sizeChg = perExtCerChgObjs.length;
            if (sizeHis == 0 && sizeChg != 0) {
                perExtCerObj = perExtCerChgObjs[0];
            }
        }

        if (perExtCerObj == null) {
            return result;
        }
        // Program, number and issuing authority are locale strings read directly from the row; the
        // international-certificate flag is copied as a Boolean.
        String certifyProg = perExtCerObj.getLocaleString("certifyprog").getLocaleValue();
        result.put("certifyprog", certifyProg);
        Boolean isInterCertify = (Boolean) perExtCerObj.get("isintercertify");
        result.put("isintercertify", isInterCertify);
        String certiicateNum = perExtCerObj.getLocaleString("certiicatenum").getLocaleValue();
        result.put("certiicatenum", certiicateNum);
        String issueAuth = perExtCerObj.getLocaleString("issueauth").getLocaleValue();
        result.put("issueauth", issueAuth);
        Date obtainTime = (Date) perExtCerObj.get("obtaintime");
        Date validityTime = (Date) perExtCerObj.get("validitytime");
        result.put("obtaintime", obtainTime);
        result.put("validitytime", validityTime);
        int allNumber = sizeHis + sizeChg;
        result.put("itemnum", allNumber);
        return result;
    }

    /**
     * Locale-string fields of a work experience record, each copied under its own name into the
     * result of queryPerWorkExpInfo.
     */
    private static final String [] strfields = {"unitname", "department", "position"};

    public static Map<String, Object> queryPerWorkExpInfo(Long personId) {
        Map<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_perworkexphis");
        // Same pattern for work experience: the newest history rows by start date, then end date,
        // with new hers_workexpentry rows counted, and the first one shown only when there is no
        // history.
        List<Long> idList = queryLatestEntityIds(personId, "hers_perworkexphis");
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter[] filters = new QFilter[]{idFilter};
        // 按照开始时间降序，结束时间降序
        String selectFields = "id,unitname,department,position,startdate,enddate,tenuretime";
        DynamicObject[] perWorkExpObjArr = serviceHelper.query(
                selectFields,
                filters,
                "startdate desc,enddate desc"
        );
        DynamicObject perWorkExpObj = null;
        int sizeHis = 0;
        if (perWorkExpObjArr.length != 0) {
            perWorkExpObj = perWorkExpObjArr[0];
            sizeHis = perWorkExpObjArr.length;
        }
        Long billNo = queryNotSubmitChangeBillId(personId);
        int sizeChg = 0;
        if (billNo != null) {
            HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper("hers_workexpentry");
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            QFilter dataFilter = new QFilter("operateclassify", "=", "0");
            filters = new QFilter[]{billNoFilter, dataFilter};
            DynamicObject[] perWorkExpChgObjs = billEntityHelper.query(selectFields, filters, "startdate desc,enddate desc");
            sizeChg = perWorkExpChgObjs.length;
            if (sizeHis == 0 && sizeChg != 0) {
                perWorkExpObj = perWorkExpChgObjs[0];
            }
        }

        if (perWorkExpObj == null) {
            return result;
        }
        for (String strfield : strfields) {
            String name = perWorkExpObj.getLocaleString(strfield).getLocaleValue();
            result.put(strfield, name);
        }
        String[] dateFields = {"startdate", "enddate"};
        for (String dateField : dateFields) {
            Date time = (Date)perWorkExpObj.get(dateField);
            result.put(dateField, time);
        }
        // Tenure time is copied as stored, without the one-place rounding used in
        // queryEmpEntrelInfo.
        BigDecimal tenureTime = (BigDecimal) perWorkExpObj.get("tenuretime");
        result.put("tenuretime", tenureTime);
        int allNumber = sizeHis + sizeChg;
        result.put("itemnum", allNumber);
        return result;
    }


    public static Map<String, Object> queryEmpProExpInfo(Long personId) {
        Map<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empproexphis");
        // Same pattern for project experience, with new entries from hers_projectexpentry on the
        // pending unsubmitted or returned bill.
        List<Long> idList = queryLatestEntityIds(personId, "hers_empproexphis");
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter[] filters = new QFilter[]{idFilter};
        // 按照开始时间降序，结束时间降序
        String selectFields = "id,name,projecttype,startdate,enddate,role";
        DynamicObject[] empProExpObjArr = serviceHelper.query(
                selectFields,
                filters,
                "startdate desc,enddate desc"
        );
        DynamicObject empProExpObj = null;
        // The count is taken before the emptiness check and is 0 for an empty array, as in the
        // other summary methods.
        int sizeHis = empProExpObjArr.length;
        if (sizeHis != 0) {
            empProExpObj = empProExpObjArr[0];
        }
        Long billNo = queryNotSubmitChangeBillId(personId);
        int sizeChg = 0;
        if (billNo != null) {
            HRBaseServiceHelper billEntityHelper = new HRBaseServiceHelper("hers_projectexpentry");
            QFilter billNoFilter = new QFilter("billno", "=", billNo);
            QFilter dataFilter = new QFilter("operateclassify", "=", "0");
            filters = new QFilter[]{billNoFilter, dataFilter};
            DynamicObject[] empProExpChgObjs = billEntityHelper.query(selectFields, filters, "startdate desc,enddate desc");
            sizeChg = empProExpChgObjs.length;
            if (sizeHis == 0 && sizeChg != 0) {
                empProExpObj = empProExpChgObjs[0];
            }
        }

        if (empProExpObj == null) {
            return result;
        }
        String name = empProExpObj.getLocaleString("name").getLocaleValue();
        result.put("name", name);
        String role = empProExpObj.getLocaleString("role").getLocaleValue();
        result.put("role", role);
        // Project type is a reference whose name is copied; name and role are locale strings read
        // directly.
        DynamicObject projectType = (DynamicObject)empProExpObj.get("projecttype");
        if (projectType != null) {
            String projectTypeName = projectType.getLocaleString("name").getLocaleValue();
            result.put("projecttype", projectTypeName);
        }
        String[] dateFields = {"startdate", "enddate"};
        for (String dateField : dateFields) {
            Date time = (Date) empProExpObj.get(dateField);
            result.put(dateField, time);
        }

        int allNumber = sizeHis + sizeChg;
        result.put("itemnum", allNumber);
        return result;
    }

    public static Map<String, Object> queryBaseHobbyInfo() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hobby");
        String select = "id,name,hobbytype.name,hobbytype.id";
        // A null filter array reads every hobby row, together with its type's name and id through
        // the hobbytype reference.
        DynamicObject[] hobbyObjs = serviceHelper.query(select, null);
        // 兴趣爱好名称map
        Map<String, Object> hobbyNamesMap = new HashMap<>();
        // 兴趣爱好类别信息
        Map<String, Object> hobbyData = new HashMap<>();
        for (DynamicObject hobbyObj : hobbyObjs) {
            Long hobbyId = hobbyObj.getLong("id");
            String hobbyName = hobbyObj.getLocaleString("name").getLocaleValue();
            // Hobbies with an empty name or no type name are skipped and appear in neither output
            // map.
            if (HRStringUtils.isEmpty(hobbyName)) {
                continue;
            }
            Long hobbyTypeId = hobbyObj.getLong("hobbytype.id");
            ILocaleString localeHobbyType = hobbyObj.getLocaleString("hobbytype.name");
            if (localeHobbyType == null) {
                continue;
            }
            String hobbyTypeName = localeHobbyType.getLocaleValue();
            Map<String, Object> hobbyMap = new HashMap<>();
            hobbyMap.put("hobbyid", hobbyId.toString());
            hobbyMap.put("hobbyname", hobbyName);
            hobbyNamesMap.put(hobbyId.toString(), hobbyName);
            // Hobbies are grouped by type id. The first hobby of a type creates the group with
            // that type's id and name, and later hobbies of the same type append to its hobbies
            // list. Example: hobbies 1 and 2 of type 9 give hobbydata {"9": {typeid "9", typename,
            // hobbies [1, 2]}}.
            Map<String, Object> hobbyTypeMap = (Map<String, Object>) hobbyData.get(hobbyTypeId.toString());
            if (hobbyTypeMap == null) {
                hobbyTypeMap = new HashMap<>();
                hobbyTypeMap.put("typeid", hobbyTypeId.toString());
                hobbyTypeMap.put("typename", hobbyTypeName);
            }
            List<Map<String, Object>> hobbyInfoList = (List<Map<String, Object>>) hobbyTypeMap.get("hobbies");
            if (hobbyInfoList == null) {
                hobbyInfoList = new ArrayList<>();
            }
            hobbyInfoList.add(hobbyMap);
            hobbyTypeMap.put("hobbies", hobbyInfoList);
            hobbyData.put(hobbyTypeId.toString(), hobbyTypeMap);
        }
        // hobbydata holds the grouped catalogue, and hobbynames maps each kept hobby id, as a
        // string, to its name.
        Map<String, Object> hobbyInfo = new HashMap<>();
        hobbyInfo.put("hobbydata", hobbyData);
        hobbyInfo.put("hobbynames", hobbyNamesMap);
        return hobbyInfo;
    }

    public static Map<String, Object> getPerHobbyIds(Long personId) {
        Map<String, Object> result = new HashMap<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_perhobbyhis");
        // hobbyname holds hobby ids as one comma-separated string, which is split into the
        // returned hobbyids list.
        List<Long> idList = queryLatestEntityIds(personId, "hers_perhobbyhis");
        QFilter idFilter = new QFilter("id", "in", idList);
        String select  = "id,datastatus,hobbyname";
        DynamicObject[] hobbyObjs = serviceHelper.query(select,  new QFilter[]{idFilter});
        String hobby = "";
        Long pkId = null;
        // With exactly one latest row, that row is used whatever its status. Otherwise the first
        // scheduled row is taken, and if there is none, hobby stays empty and pkId null. Example:
        // an effective row "3,5" and a scheduled row "3,7" return ["3","7"] and the scheduled
        // row's id.
        if (hobbyObjs.length != 1) {
            for (DynamicObject hobbyObj : hobbyObjs) {
                String dataStatus = (String)hobbyObj.get("datastatus");
                if (HRStringUtils.equals(dataStatus, "0")) {
                    hobby = (String)hobbyObj.get("hobbyname");
                    pkId = (Long) hobbyObj.get("id");
                    break;
                }
            }
        } else {
            hobby = (String)hobbyObjs[0].get("hobbyname");
            pkId = (Long) hobbyObjs[0].get("id");
        }
        List<String> hobbies = new ArrayList<>();
        // An empty string gives an empty list rather than a list with one empty element.
        if (!HRStringUtils.isEmpty(hobby)) {
            hobbies = new ArrayList<>(Arrays.asList(hobby.split(",")));
        }
        result.put("hobbyids", hobbies);
        result.put("hobbypkid", pkId);
        return result;
    }

    /**
     * Builds field descriptors for what the change bill alters: one per basic-info entry, plus one
     * for the head picture when the bill has any head picture entries. The edit and input flags
     * are always false.
     */
    public static List<Map<String, Object>> getPersonInfoChangeField(Long billNo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empfilechangebill");
        QFilter idFilter = new QFilter("id", "=", billNo);
        QFilter [] filters = new QFilter[]{idFilter};
        String select = "id,headpicentry.afterheadpic,personbasicentry.bichangeidenti,personbasicentry.entrynumber";
        // The bill is read by its primary key, together with its two entry collections, in one
        // query.
        DynamicObject chgBillDyObject = serviceHelper.queryOne(select, filters);
        DynamicObjectCollection personBasicEntry = chgBillDyObject.getDynamicObjectCollection("personbasicentry");
        DynamicObjectCollection headPicEntry = chgBillDyObject.getDynamicObjectCollection("headpicentry");

        List<Map<String, Object>> showFieldList = new ArrayList<>();
        for (DynamicObject perBasicObj : personBasicEntry) {
            // A reference field is kept as "field,id"; the key takes only the field.
            String fieldName = ((String) perBasicObj.get("bichangeidenti")).split(",")[0];
            String entityName = (String) perBasicObj.get("entrynumber");
            Map<String, Object> fieldInfoMap = new HashMap<>();
            // Keys take the form entrynumber.field, the same shape that
            // getClassifyFieldKey splits on the dot.
            fieldInfoMap.put("fieldkey", entityName + "." + fieldName);
            fieldInfoMap.put("isfieldedit", Boolean.FALSE);
            fieldInfoMap.put("isfieldinput", Boolean.FALSE);
            showFieldList.add(fieldInfoMap);
        }
        if (headPicEntry.size() != 0) {
            Map<String, Object> fieldInfoMap = new HashMap<>();
            fieldInfoMap.put("fieldkey", "hers_pernontsprop.headsculpture");
            fieldInfoMap.put("isfieldedit", Boolean.FALSE);
            fieldInfoMap.put("isfieldinput", Boolean.FALSE);
            showFieldList.add(fieldInfoMap);
        }
        return showFieldList;
    }

    /**
     * Returns table_field keys for the completeness plan's item whose completeitem is 1010, using
     * the entryid of the first matching item.
     */
    public static List<String> getPerInfoCompleteFields(Long complanId) {
        List<String> completeFields = new ArrayList<>();
        List<Map<String, Object>> list = QueryCompleteItemData.queryCompleteItem(complanId);
        Long entryId = 0L;
        for (Map<String, Object> comItemDataMap : list) {
            Long completeItemId = (Long) comItemDataMap.get("completeitem");
            if (completeItemId.longValue() == 1010L) {
                entryId = (Long) comItemDataMap.get("entryid");
                break;
            }
        }
        // entryId stays 0 when no item matches, and the result is then an empty list. Each key
        // joins tablename and completeitemkey with an underscore, so t and k give t_k.
        if (entryId.longValue() != 0L) {
            DynamicObject[] completeItems = QueryCompleteFieldData.queryCompleteItems(entryId);
            for (DynamicObject completeItem : completeItems) {
                String tableName = completeItem.getString("tablename");
                String completeItemKey = completeItem.getString("completeitemkey");
                completeFields.add(tableName + "_" + completeItemKey);
            }
        }
        return completeFields;
    }
}
