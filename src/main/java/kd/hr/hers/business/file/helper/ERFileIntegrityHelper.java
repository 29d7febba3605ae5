/*
 * Computes per-person archive completeness scores, stores them, and reads them back for display.
 * calculateComResult loads the item configuration for a model and scores each item for each person
 * into one shared map, keyed by person and then by entity identity. organizeComResult turns those
 * weights into per-item results on a 0–100 scale plus a weighted total, and setDataToComResult
 * replaces the stored rows. For base-info, the names of empty fields are also saved as JSON in
 * hers_comresultjson, which getEmptyFieldDisplayName and getIntegrityInfo later read. A timeFlag
 * of "now" selects current data; any other value selects future data.
 */
package kd.hr.hers.business.file.helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.file.service.integrity.IERFileIntegrity;
import kd.hr.hers.business.file.service.integrity.IntegrityWorkTableService;
import kd.hr.hers.business.file.service.person.ERFileIntegrityService;
import kd.hr.hers.common.file.constants.ERFileIntegrityConstants;

/**
 * Instances keep only a logger and the integrity service, so every call builds its own maps from
 * fresh queries and no state carries over between calls.
 */
public class ERFileIntegrityHelper {
    private Log logger = LogFactory.getLog(ERFileIntegrityHelper.class);
    /**
     * Only calculateComResult uses this service, to read the item configuration for a completeness
     * model.
     */
    private ERFileIntegrityService erFileIntegrityService =
            ERFileIntegrityFactory.getERFileIntegrityService();

    //获取所有部门在职员工
    private List<Long> getAllDepEmpPerson() {
        // Each row of hers_empposorgrel that matches all five filters adds its person id. A person
        // with several matching rows therefore appears several times.
        List<Long> resultList = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter inSystemFilter = new QFilter("isinsystem", "=", "1");
        QFilter adminOrgFilter = new QFilter("adminorg", "is not null", null);
        QFilter isprimaryFilter = new QFilter("isprimary", "=", "1");
        QFilter postypeFilter = new QFilter("postype", "=", "1010");
        DynamicObject[] dys = helper.queryOriginalArray("person,adminorg.id",
                new QFilter[]{statusFilter, inSystemFilter, isprimaryFilter,
                        adminOrgFilter, postypeFilter});
        for (DynamicObject dy : dys) {
            // A row whose adminorg id reads as 0 is also skipped, on top of the not-null filter.
            if (dy.getLong("adminorg.id") != 0) {
                resultList.add(dy.getLong("person"));
            }
        }
        return resultList;
    }

    /**
     * 查询每条子项记录的值
     *
     * @param timeFlag     当前或者未来
     * @param personIdList 人员id列表
     * @return 每条子项记录的值
     */
    public Map<Long, Map<String, Object>> getDiffEntityComResult(String timeFlag, List<Long> personIdList) {
        String comResultEntity;
        // Any value other than "now", null included, selects the future result entity.
        if ("now".equals(timeFlag)) {
            comResultEntity = "hers_comresult";
        } else {
            comResultEntity = "hers_comresultfuture";
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(comResultEntity);
        QFilter personFilter = new QFilter("person", "in", personIdList);
        DynamicObject[] dys = helper.query("comresult,comitemresult," +
                "istotal,comitem,person", new QFilter[]{personFilter});
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();
        if (dys.length == 0) {
            return resultMap;
        }

        // Builds one map per person. The total row goes under the key "istotal" and each item row
        // goes under its item's name. Values are plain strings with trailing zeros removed, so
        // 80.000000 becomes "80". A later row with the same key overwrites an earlier one.
        for (DynamicObject dy : dys) {
            long personId = dy.getDynamicObject("person").getLong("id");
            Map<String, Object> map;
            if (resultMap.get(personId) != null) {
                map = resultMap.get(personId);
            } else {
                map = new HashMap<>();
            }
            BigDecimal comResult = dy.getBigDecimal("comresult");
            BigDecimal comItemResult = dy.getBigDecimal("comitemresult");
            boolean isTotal = dy.getBoolean("istotal");
            if (isTotal) {
                map.put("istotal", comResult.stripTrailingZeros().toPlainString());
            } else {
                // Rows are keyed here by the item's name, while setDataToComResult looks items up
                // by entity identity when it writes them.
                String entityName = dy.getDynamicObject("comitem").getString("name");
                map.put(entityName, comItemResult.stripTrailingZeros().toPlainString());
            }
            resultMap.put(personId, map);
        }
        return resultMap;
    }

    /**
     * 查询总分的值
     *
     * @param timeFlag     当前或者未来
     * @param personIdList 人员列表
     * @return 总分
     */
    public Map<Long, Object> getTotalComResult(String timeFlag, List<Long> personIdList) {
        String comResultEntity;
        if ("now".equals(timeFlag)) {
            comResultEntity = "hers_comresult";
        } else {
            comResultEntity = "hers_comresultfuture";
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(comResultEntity);
        QFilter personFilter = new QFilter("person", "in", personIdList);
        QFilter totalFilter = new QFilter("istotal", "=", "1");
        // Only rows flagged istotal are read. If a person has several total rows, the last one
        // read wins.
        DynamicObjectCollection dys = helper.queryOriginalCollection("comresult,person",
                new QFilter[]{personFilter, totalFilter});
        Map<Long, Object> resultMap = new HashMap<>();
        if (dys.size() == 0) {
            return resultMap;
        }

        for (DynamicObject dy : dys) {
            long personId = dy.getLong("person");
            BigDecimal comResult = dy.getBigDecimal("comresult");
            // Trailing zeros are removed before the value is turned into text, so 75.500 becomes
            // "75.5".
            resultMap.put(personId, comResult.stripTrailingZeros().toPlainString());
        }
        return resultMap;
    }

    /**
     * 计算所有子项的分分值，以及总完整度分数
     *
     * @param timeFlag     当前或者未来
     * @param personIdList 参与统计的员工列表
     * @param comId        完整度模型id，用于查询子项配置
     */
    public void calculateComResult(String timeFlag, List<Long> personIdList, Long comId) {
        // Each configuration map supplies entityidentity, entitydistribution, avgpercent or
        // custompercent, singlerow, entityid and, for base-info, fieldinfo.
        List<Map<String, Object>> integrityCnf = erFileIntegrityService.getIntegrityCnf(comId);
        Map<Long, Map<String, BigDecimal>> resultMap = new HashMap<>();
        Map<String, BigDecimal> entityCnfPercent = new HashMap<>(integrityCnf.size());
        for (Map<String, Object> entityMap : integrityCnf) {
            String entityIdentity = (String) entityMap.get("entityidentity");
            String entityDistribution = (String) entityMap.get("entitydistribution");
            BigDecimal entityPercent;
            // A distribution of "1" takes the average weight; any other value takes the custom
            // weight. The chosen weight is kept per identity so organizeComResult can scale
            // base-info back to 0–100.
            if ("1".equals(entityDistribution)) {
                entityPercent = (BigDecimal) entityMap.get("avgpercent");
            } else {
                entityPercent = (BigDecimal) entityMap.get("custompercent");
            }
            entityCnfPercent.put(entityIdentity, entityPercent);
            QFilter dataFilter;
            // For "now", rows with datastatus 1 are read. Otherwise, last-version rows with
            // datastatus 1 or 0 are read.
            if ("now".equals(timeFlag)) {
                dataFilter = new QFilter("datastatus", "=", "1");
            } else {
                QFilter lastFilter = new QFilter("islastversion", "=", "1");
                QFilter effectFilter = new QFilter("datastatus", "=", "1");
                QFilter schedulFilter = new QFilter("datastatus", "=", "0");
                QFilter datastatusFilter = effectFilter.or(schedulFilter);
                dataFilter = lastFilter.and(datastatusFilter);
            }

            // Unboxing throws if singlerow is missing. Only a single-row hers_baseinfo gets
            // field-level scoring. Every other entity is scored simply as present or absent.
            boolean isSingleEntity = (Boolean) entityMap.get("singlerow");
            if (isSingleEntity && "hers_baseinfo".equals(entityIdentity)) {
                Map<Long, Map<String, List<String>>> noDataFieldMap = calculateSingleEntityIntegrity(entityMap,
                        dataFilter, personIdList, resultMap, entityPercent);
                long entityId = HRJSONUtils.getLongValOfCustomParam(entityMap.get("entityid"));
                // Each person is given an entry, null when they have no empty fields, so that
                // generateFieldConfigJson deletes their old JSON row. Null entries are then
                // skipped when new rows are saved.
                for (Long personId : personIdList) {
                    noDataFieldMap.putIfAbsent(personId, null);
                }
                generateFieldConfigJson(noDataFieldMap, entityId, timeFlag);
            } else {
                calculateMultiEntityIntegrity(entityIdentity, personIdList, dataFilter, resultMap, entityPercent);
            }
        }
        // This must run after every configured entity has been scored, because it totals each
        // person's whole map.
        Map<Long, Map<String, BigDecimal>> truePercent = organizeComResult(resultMap, entityCnfPercent);
        setDataToComResult(timeFlag, personIdList, truePercent);
    }

    private void calculateMultiEntityIntegrity(String entityIdentity, List<Long> personIdList, QFilter dataFilter, Map<Long, Map<String, BigDecimal>> resultMap, BigDecimal entityPercent) {
        // Reads the history form of the entity, limited to the given persons and the now/future
        // data filter.
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(HRHistoryHelper.convertCurrentEntityToHis(entityIdentity));
        QFilter personFilter = new QFilter("person", "in", personIdList);
        DynamicObjectCollection entityCollection = hisHelper.queryOriginalCollection("person", new QFilter[]{personFilter, dataFilter});
        List<Long> queryPerson = new ArrayList<>();
        List<Long> allPerson = new ArrayList<>(personIdList);
        if (entityCollection.size() == 0) {
            setNoEntityMul(allPerson, entityIdentity, resultMap);
        }
        // A person with at least one row gets the entity's full weight. Extra rows for the same
        // person just store the same value again.
        for (DynamicObject dy : entityCollection) {
            long personId = dy.getLong("person");
            queryPerson.add(personId);
            Map<String, BigDecimal> entityPercentMap;
            if (resultMap.get(personId) == null) {
                entityPercentMap = new HashMap<>();
            } else {
                entityPercentMap = resultMap.get(personId);
            }
            entityPercentMap.put(entityIdentity, entityPercent);
            resultMap.put(personId, entityPercentMap);
        }
        // Persons without any row are given a weight of zero for this entity.
        allPerson.removeAll(queryPerson);
        if (allPerson.size() > 0) {
            setNoEntityMul(allPerson, entityIdentity, resultMap);
        }
    }

    private Map<Long, Map<String, List<String>>> calculateSingleEntityIntegrity(Map<String, Object> entityMap, QFilter dataFilter, List<Long> personIdList, Map<Long, Map<String, BigDecimal>> resultMap, BigDecimal entityPercent) {
        Map<Long, BigDecimal> personSinglePercent = new HashMap<>();
        // fieldinfo maps each current entity key to its fields and their weights. Each entity is
        // queried in turn. personSinglePercent adds up the weights of filled fields across all
        // these entities, and noDataFieldMap lists each person's empty fields per history entity.
        Map<String, Map<String, BigDecimal>> fieldMap = (Map<String, Map<String, BigDecimal>>) entityMap.get("fieldinfo");
        Map<Long, Map<String, List<String>>> noDataFieldMap = new HashMap<>();
        for (Map.Entry<String, Map<String, BigDecimal>> fieldPercentMap : fieldMap.entrySet()) {
            String hisEntityKey = HRHistoryHelper.convertCurrentEntityToHis(fieldPercentMap.getKey());
            Map<String, BigDecimal> percentMap = fieldPercentMap.getValue();
            QFilter personFilter = new QFilter("person", "in", personIdList);
            // Person history rows are versions of the person record itself, so they are matched by
            // their bo instead of by a person reference.
            if ("hers_personhis".equals(hisEntityKey)) {
                personFilter = new QFilter("bo", "in", personIdList);
            }
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityKey);
            DynamicObject[] entityData = hisHelper.loadDynamicObjectArray(new QFilter[]{dataFilter, personFilter});
            // If the entity has no rows at all, every person gets all of its fields listed as
            // empty and adds nothing to their sum.
            if (entityData.length == 0) {
                setNoEntityFieldInfo(percentMap, personIdList, noDataFieldMap, hisEntityKey, personSinglePercent);
                continue;
            }
            List<Long> queryPerson = new ArrayList<>(entityData.length);
            List<Long> allPerson = new ArrayList<>(personIdList);
            for (DynamicObject rowData : entityData) {
                long personId;
                if ("hers_personhis".equals(hisEntityKey)) {
                    personId = rowData.getLong("bo");
                } else {
                    personId = rowData.getDynamicObject("person").getLong("id");
                }
                queryPerson.add(personId);
                Map<String, List<String>> entityAndFieldMap;
                if (noDataFieldMap.get(personId) == null) {
                    entityAndFieldMap = new HashMap<>();
                } else {
                    entityAndFieldMap = noDataFieldMap.get(personId);
                }
                BigDecimal singleTotalPercent;
                if (personSinglePercent.get(personId) == null) {
                    singleTotalPercent = new BigDecimal("0");
                } else {
                    singleTotalPercent = personSinglePercent.get(personId);
                }
                List<String> fieldList = new ArrayList<>();
                // For example, with fields weighted 40, 30 and 30 and only the last one blank, 70
                // is added and that last field is listed. Each matching row adds its filled
                // weights again, so a person with two rows in one entity is counted twice.
                for (Map.Entry<String, BigDecimal> cnfFieldPercent : percentMap.entrySet()) {
                    String fieldKey = cnfFieldPercent.getKey();
                    BigDecimal fieldCnfPercent = cnfFieldPercent.getValue();
                    if (isFieldEmpty(rowData.get(fieldKey))) {
                        fieldList.add(fieldKey);
                    } else {
                        singleTotalPercent = singleTotalPercent.add(fieldCnfPercent);
                    }
                }
                // Only rows with at least one empty field record a list. A later row of the same
                // entity for the same person replaces the earlier list.
                if (fieldList.size() != 0) {
                    entityAndFieldMap.put(hisEntityKey, fieldList);
                    noDataFieldMap.put(personId, entityAndFieldMap);
                }
                personSinglePercent.put(personId, singleTotalPercent);
            }
            allPerson.removeAll(queryPerson);
            if (allPerson.size() == 0) {
                continue;
            }
            // Persons missing from this entity's rows get all of its fields listed, and their sum
            // is at least initialised to zero.
            setNoEntityFieldInfo(percentMap, allPerson, noDataFieldMap, hisEntityKey, personSinglePercent);
        }

        // Every person in personSinglePercent receives a weighted base-info value, including
        // persons with no base-info rows, whose value is zero.
        for (Map.Entry<Long, BigDecimal> singlePercentMap : personSinglePercent.entrySet()) {
            Long personId = singlePercentMap.getKey();
            BigDecimal singlePercent = singlePercentMap.getValue();
            Map<String, BigDecimal> entityPercentMap;
            if (resultMap.get(personId) == null) {
                entityPercentMap = new HashMap<>();
            } else {
                entityPercentMap = resultMap.get(personId);
            }
            // The quotient has scale 6 and is rounded half-even. The base-info weight is
            // entityPercent times the filled share.
            // For example, weight 30 with filled fields worth 80 gives 30 × 0.80 = 24.
            BigDecimal divideResult = singlePercent.divide(new BigDecimal("100"), 6, RoundingMode.HALF_EVEN);
            entityPercentMap.put("hers_baseinfo", entityPercent.multiply(divideResult));
            resultMap.put(personId, entityPercentMap);
        }
        return noDataFieldMap;
    }

    private Map<Long, Map<String, BigDecimal>> organizeComResult(Map<Long, Map<String, BigDecimal>> resultMap, Map<String, BigDecimal> entityCnfPercent) {
        Map<Long, Map<String, BigDecimal>> truePercent = new HashMap<>();
        for (Map.Entry<Long, Map<String, BigDecimal>> personData : resultMap.entrySet()) {
            Long personId = personData.getKey();
            // The total is the sum of each person's weighted values, so base-info 24 plus present
            // items weighted 20 and 10 plus one missing item gives 54.
            BigDecimal totalPercent = BigDecimal.ZERO;
            Map<String, BigDecimal> entityCnf = personData.getValue();
            for (Map.Entry<String, BigDecimal> percentMap : entityCnf.entrySet()) {
                String entityIdentity = percentMap.getKey();
                // The configured weight is used only in the base-info branch below.
                BigDecimal cnfPercent = entityCnfPercent.get(entityIdentity);
                BigDecimal percent = percentMap.getValue();
                totalPercent = totalPercent.add(percent);
                if ("hers_baseinfo".equals(entityIdentity)) {
                    // Undoes the weighting to give base-info completeness on a 0–100 scale, e.g.
                    // 24 / 30 × 100 = 80, at scale 6 rounded half-even. A zero or missing configured
                    // weight for hers_baseinfo makes this throw.
                    BigDecimal trueResult = percent.divide(cnfPercent, 6, RoundingMode.HALF_EVEN).multiply(new BigDecimal("100"));
                    Map<String, BigDecimal> personBasePercent;
                    if (truePercent.get(personId) == null) {
                        personBasePercent = new HashMap<>();
                    } else {
                        personBasePercent = truePercent.get(personId);
                    }
                    personBasePercent.put(entityIdentity, trueResult);
                    truePercent.put(personId, personBasePercent);
                } else {
                    Map<String, BigDecimal> mulEntityPercent;
                    if (truePercent.get(personId) == null) {
                        mulEntityPercent = new HashMap<>();
                    } else {
                        mulEntityPercent = truePercent.get(personId);
                    }
                    // Non-base items are all-or-nothing: any positive weight becomes 100 and zero
                    // stays 0.
                    if (percent.compareTo(BigDecimal.ZERO) > 0) {
                        mulEntityPercent.put(entityIdentity, new BigDecimal("100"));
                    } else {
                        mulEntityPercent.put(entityIdentity, BigDecimal.ZERO);
                    }
                    truePercent.put(personId, mulEntityPercent);
                }
            }
            // Every person map in resultMap holds at least one entry, so truePercent already has
            // this person when the total is added.
            Map<String, BigDecimal> truePercentMap = truePercent.get(personId);
            truePercentMap.put("istotal", totalPercent);
            truePercent.put(personId, truePercentMap);
        }
        return truePercent;
    }

    private void setDataToComResult(String timeFlag, List<Long> personIdList, Map<Long, Map<String, BigDecimal>> truePercent) {
        HRBaseServiceHelper comResultHelper;
        if ("now".equals(timeFlag)) {
            comResultHelper = new HRBaseServiceHelper("hers_comresult");
        } else {
            comResultHelper = new HRBaseServiceHelper("hers_comresultfuture");
        }
        DynamicObjectCollection dataCollection = new DynamicObjectCollection();
        // This person's existing rows are deleted before rebuilding, so a rerun replaces their
        // rows instead of adding to them.
        comResultHelper.deleteByFilter(new QFilter[]{new QFilter("person", "in", personIdList)});
        HRBaseServiceHelper hais_empposorg = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter personFilter = new QFilter("person", "in", personIdList);
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        QFilter systemFilter = new QFilter("isinsystem", "=", "1");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        // Unlike getAllDepEmpPerson, there is no postype filter here, and these rows serve only to
        // reach the person's archive files.
        DynamicObject[] empPosoArr = hais_empposorg.query("adminorg,person", new QFilter[]{personFilter, primaryFilter, systemFilter, statusFilter});
        Map<String, Long> completeItemMap = getCompleteItem();
        // endtime is local midnight of today in the JVM's default time zone. calyear and calmonth
        // come from the same date.
        LocalDate now = LocalDate.now();
        ZoneId zone = java.time.ZoneId.systemDefault();
        Instant instant = now.atStartOfDay().atZone(zone).toInstant();

        List<Long> empPosoIds = new ArrayList<>(empPosoArr.length);
        for (DynamicObject dy : empPosoArr) {
            empPosoIds.add(dy.getLong("id"));
        }
        HRBaseServiceHelper ermanFileHelper = new HRBaseServiceHelper("hers_ermanfile");
        QFilter empposFilter = new QFilter("empposrel", "in", empPosoIds);
        // Archive files are found through the ids of the employment-relation rows loaded above.
        DynamicObject[] ermanFileDyArr = ermanFileHelper.loadDynamicObjectArray(new QFilter[]{empposFilter});
        Map<Long, Long> perErmanRel = new HashMap<>(ermanFileDyArr.length);
        Map<Long, Long> affiliateAdminMap = new HashMap<>(ermanFileDyArr.length);
        Map<Long, Long> affiliateAdminParMap = new HashMap<>(ermanFileDyArr.length);
        // Files without a person or an affiliate admin org are dropped. Their persons get null
        // adminorg, parentorg and ermanfile on every row.
        List<DynamicObject> ermanArr = Arrays.stream(ermanFileDyArr).filter(dy -> dy.getDynamicObject("person") != null && dy.getDynamicObject("affiliateadminorg") != null).collect(Collectors.toList());
        for (DynamicObject ermanFileDy : ermanArr) {
            long personId = ermanFileDy.getDynamicObject("person").getLong("id");
            long ermanId = ermanFileDy.getLong("id");
            // If several files belong to one person, the last one loaded wins.
            perErmanRel.put(personId, ermanId);
            DynamicObject affiliateAdminDy = ermanFileDy.getDynamicObject("affiliateadminorg");
            affiliateAdminMap.put(personId, affiliateAdminDy.getLong("id"));
            affiliateAdminParMap.put(personId, affiliateAdminDy.getLong("parent.id"));
        }
        Map<Long, Long> buMap = IntegrityWorkTableService.getBuByEmpposo(empPosoIds);
        for (Map.Entry<Long, Map<String, BigDecimal>> entityEntry : truePercent.entrySet()) {
            Long personId = entityEntry.getKey();
            for (Map.Entry<String, BigDecimal> rowEntry : entityEntry.getValue().entrySet()) {
                // Each person gets one row per map entry: one total row and one row per item.
                DynamicObject dy = comResultHelper.generateEmptyDynamicObject();
                dy.set("person", personId);
                dy.set("adminorg", affiliateAdminMap.get(personId));
                dy.set("parentorg", affiliateAdminParMap.get(personId));
                // The lookup here uses the person id. When it finds nothing, the fixed HRBUID
                // constant is stored.
                dy.set("hrbu", buMap.get(personId) != null ? buMap.get(personId) : ERFileIntegrityConstants.HRBUID);
                dy.set("endtime", Date.from(instant));
                dy.set("calyear", now.getYear());
                dy.set("calmonth", now.getMonthValue());
                if ("istotal".equals(rowEntry.getKey())) {
                    dy.set("istotal", "1");
                    dy.set("comresult", rowEntry.getValue());
                } else {
                    // The item id is found by entity identity among all hers_completeitem rows. An
                    // identity with no match stores null.
                    dy.set("comitem", completeItemMap.get(rowEntry.getKey()));
                    dy.set("comitemresult", rowEntry.getValue());
                }
                dy.set("ermanfile", perErmanRel.get(personId));
                dataCollection.add(dy);
            }
        }
        // All rows built for this call are saved in one batch.
        comResultHelper.save(dataCollection);
    }

    private static Map<String, Long> getCompleteItem() {
        HRBaseServiceHelper completeItemHelper = new HRBaseServiceHelper("hers_completeitem");
        // Reads every completion item with no filter. If an identity appears twice, the id read
        // last wins.
        DynamicObjectCollection collection = completeItemHelper.queryOriginalCollection("entityidentity,id", new QFilter[]{});
        Map<String, Long> resultMap = new HashMap<>();
        for (DynamicObject dy : collection) {
            String entityIdentity = dy.getString("entityidentity");
            long entityId = dy.getLong("id");
            resultMap.put(entityIdentity, entityId);
        }
        return resultMap;
    }

    public void caculateAllDepempPersonIntegrity() {
        HRBaseServiceHelper nowHelper = new HRBaseServiceHelper("hers_comresult");
        // The always-true filter clears every current and future result row, not only those of the
        // persons recomputed below.
        nowHelper.deleteByFilter(new QFilter[]{new QFilter("1", "=", "1")});
        HRBaseServiceHelper futureHelper = new HRBaseServiceHelper("hers_comresultfuture");
        futureHelper.deleteByFilter(new QFilter[]{new QFilter("1", "=", "1")});
        List<Long> allDepEmpPerson = getAllDepEmpPerson();
        // The "now" pass runs before the future pass, and both use the same person list and the
        // fixed model id.
        calculateComResult("now", allDepEmpPerson, ERFileIntegrityConstants.COMPLANID);
        calculateComResult("future", allDepEmpPerson, ERFileIntegrityConstants.COMPLANID);
    }

    private void generateFieldConfigJson(Map<Long, Map<String, List<String>>> comResultCnf, long entityId, String timeFlag) {
        if (comResultCnf.size() == 0) {
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_comresultjson");
        String timeStamp;
        if ("now".equals(timeFlag)) {
            // "0" marks current results and "1" marks future ones. getEmptyFieldDisplayName reads
            // the same codes.
            timeStamp = "0";
        } else {
            timeStamp = "1";
        }
        List<Long> personIdList = new ArrayList<>(comResultCnf.size());
        for (Map.Entry<Long, Map<String, List<String>>> personEntry : comResultCnf.entrySet()) {
            personIdList.add(personEntry.getKey());
        }
        if (personIdList.size() != 0) {
            QFilter personFilter = new QFilter("person", "in", personIdList);
            QFilter timeFilter = new QFilter("timeflag", "=", timeStamp);
            // Old JSON rows for these persons and this time flag are removed first, including
            // those of persons whose value below is null.
            helper.deleteByFilter(new QFilter[]{personFilter, timeFilter});
        }

        DynamicObjectCollection entityCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, Map<String, List<String>>> personCnfEntry : comResultCnf.entrySet()) {
            DynamicObject dy = helper.generateEmptyDynamicObject();
            Long personId = personCnfEntry.getKey();
            Map<String, List<String>> fieldCnf = personCnfEntry.getValue();
            String entityFieldJson = "";
            try {
                // A null value means the person had no empty fields, so no new row is written for
                // them.
                if (fieldCnf != null) {
                    entityFieldJson = HRJSONUtils.toString(fieldCnf);
                    dy.set("value", entityFieldJson);
                    dy.set("person", personId);
                    dy.set("timeflag", timeStamp);
                    dy.set("comitem", entityId);
                    entityCollection.add(dy);
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        helper.save(entityCollection);
    }

    public String getEmptyFieldDisplayName(long personId, String timeFlag) {
        HRBaseServiceHelper fieldJsonHelper = new HRBaseServiceHelper("hers_comresultjson");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter timeFilter;
        if ("now".equals(timeFlag)) {
            timeFilter = new QFilter("timeflag", "=", "0");
        } else {
            timeFilter = new QFilter("timeflag", "=", "1");
        }
        // At most one row is read for the person and flag. With no row, the method returns an
        // empty string.
        DynamicObject personFieldDy = fieldJsonHelper.queryOriginalOne("value",new QFilter[]{personFilter, timeFilter});
        if (personFieldDy != null) {
            StringBuilder sb = new StringBuilder();
            String fieldJson = personFieldDy.getString("value");
            Map<String, List<String>> fieldMap = new HashMap<>();
            try {
                // If parsing fails, the map stays empty and the result is an empty string.
                fieldMap = HRJSONUtils.cast(fieldJson, Map.class);
            } catch (IOException e) {
                logger.error(e);
            }
            for (Map.Entry<String, List<String>> fieldEntry : fieldMap.entrySet()) {
                String hisEntity = fieldEntry.getKey();
                List<String> fieldList = fieldEntry.getValue();
                // The keys are history entity names. Fields not found in that entity's metadata
                // are skipped.
                Map<String, IDataEntityProperty> allFields = HREntityHelper.getAllFields(hisEntity);
                for (String field : fieldList) {
                    if (allFields.containsKey(field)) {
                        IDataEntityProperty fieldProperty = allFields.get(field);
                        sb.append(fieldProperty.getDisplayName().getLocaleValue());
                        sb.append(",");
                    }
                }
            }
            // Removes the trailing comma, so "Name,Gender," becomes "Name,Gender".
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Only null, blank or whitespace-only strings, and empty locale values count as empty.
     * Anything else, such as numeric zero, false or a referenced object, counts as filled.
     */
    private boolean isFieldEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return "".equals(((String) o).trim());
        }
        if (o instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) o).isEmpty();
        }
        return false;
    }

    public Map<String, Object> getIntegrityInfo(Long personId, String timeFlag) {
        IERFileIntegrity erFileIntegrity = ERFileIntegrityFactory.getERFileIntegrity();
        Map<String, Object> resultMap;
        if ("now".equals(timeFlag)) {
            resultMap = erFileIntegrity.getDiffEntityComResultByCurrent(personId);
        } else {
            resultMap = erFileIntegrity.getDiffEntityComResultByFuture(personId);
        }
        // A null from the integrity service is passed straight back, without looking up empty
        // fields.
        if (resultMap == null) {
            return null;
        }
        String emptyFieldInfo = getEmptyFieldDisplayName(personId, timeFlag);
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("emptyfieldinfo", emptyFieldInfo);
        // The count comes from splitting on commas, so a display name that itself contains a comma
        // is counted as more than one field.
        if ("".equals(emptyFieldInfo)) {
            cacheMap.put("emptyfieldcount", 0);
        } else {
            cacheMap.put("emptyfieldcount", emptyFieldInfo.split(",").length);
        }

        int emptyItemCount = 0;
        // Items whose result text is exactly "0" count as empty, and the total entry is excluded.
        // The cast expects every value to be a String.
        for (Map.Entry<String, Object> item : resultMap.entrySet()) {
            String key = item.getKey();
            String comResult = (String) item.getValue();
            if ("0".equals(comResult) && !"istotal".equals(key)) {
                emptyItemCount += 1;
            }
        }
        cacheMap.put("emptyitemcount", emptyItemCount);
        cacheMap.put("integritydetail", resultMap);
        return cacheMap;
    }

    private void setNoEntityFieldInfo(Map<String, BigDecimal> percentMap, List<Long> personList, Map<Long, Map<String, List<String>>> noDataFieldMap, String hisEntityKey, Map<Long, BigDecimal> personSinglePercent) {
        // One list holding all of the entity's field keys is shared by every person in personList.
        List<String> fieldList = new ArrayList<>(percentMap.size());
        for (Map.Entry<String, BigDecimal> cnfFieldPercent : percentMap.entrySet()) {
            String fieldKey = cnfFieldPercent.getKey();
            fieldList.add(fieldKey);
        }
        for (Long personId : personList) {
            Map<String, List<String>> entityAndFieldMap;
            if (noDataFieldMap.get(personId) == null) {
                entityAndFieldMap = new HashMap<>();
            } else {
                entityAndFieldMap = noDataFieldMap.get(personId);
            }
            entityAndFieldMap.put(hisEntityKey, fieldList);
            noDataFieldMap.put(personId, entityAndFieldMap);

            // An existing sum is kept; otherwise zero is stored. This makes sure the person
            // appears in personSinglePercent and later receives a base-info value.
            BigDecimal singleTotalPercent;
            if (personSinglePercent.get(personId) == null) {
                singleTotalPercent = new BigDecimal("0");
            } else {
                singleTotalPercent = personSinglePercent.get(personId);
            }
            personSinglePercent.put(personId, singleTotalPercent);
        }
    }

    private void setNoEntityMul(List<Long> personList, String entityIdentity, Map<Long, Map<String, BigDecimal>> resultMap) {
        // A zero weight marks the item as missing, and organizeComResult turns it into a result of
        // 0.
        for (Long personId : personList) {
            Map<String, BigDecimal> entityPercentMap;
            if (resultMap.get(personId) == null) {
                entityPercentMap = new HashMap<>();
            } else {
                entityPercentMap = resultMap.get(personId);
            }
            entityPercentMap.put(entityIdentity, BigDecimal.ZERO);
            resultMap.put(personId, entityPercentMap);
        }
    }
}
