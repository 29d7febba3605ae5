/*
 * Records employee-file self-service edits as change bills (hers_empfilechangebill) and later maps
 * those bills back onto history entities. The ERFileMobCnfService configuration decides which
 * entities and fields are editable and checked. getBaseInfoMapByFieldCheck compares submitted
 * base-info values with the effective history rows and splits the differing ones into checked and
 * unchecked maps. The checked map is written as personbasicentry or headpicentry rows by
 * generateChangeBillByBaseInfo or addNewChangeBillByBaseInfo. Other entities add one prefixed
 * entry row each through generateChangeBillByEntity or addNewChangeBillByEntity, using the shared
 * entityEntryJson table. The bill's operateclassify JSON keeps counts under "0" (added rows), "1"
 * (modified rows) and "2" (base-info fields). getEntryAndHisRel, getHisCEId, saveHisByBillData,
 * transBasicInfoByBill and setFieldToHisDy then turn bill rows into pending history data.
 */
package kd.hr.hers.business.file.helper;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.dataservice.person.factory.HersDataFactory;
import kd.hr.hers.business.file.service.integrity.IntegrityWorkTableService;
import kd.hr.hers.business.file.service.person.ERFileMobCnfService;
import kd.hr.hers.business.personnelchange.service.attach.core.NonTimeSeqAttachService;

/**
 * 异动单辅助类
 */
public class ERFileChangeBillHelper {
    /**
     * Shared by every method that parses JSON; parse or serialise failures are only logged here,
     * and the caller carries on with its default values.
     */
    private static Log logger = LogFactory.getLog(ERFileChangeBillHelper.class);
    /**
     * 实体与异动单分录之间的对应关系
     * entityname: 实体名 非分录的实体名 。 entityentry: 异动单分录名。 entryflag: 异动单中分录实体对应的 字段标识符
     */
    private static final String entityEntryJson = "[\n" +
            "  {\"entityname\":\"hers_baseinfo\",\"entityentry\":\"personbasicentry\",\"entryflag\":\"\"},\n" +
            "  {\"entityname\":\"hers_percre\",\"entityentry\":\"percreentry\",\"entryflag\":\"pc\"},\n" +
            "  {\"entityname\":\"hers_perpractqual\",\"entityentry\":\"practqualentry\",\"entryflag\":\"pq\"},\n" +
            "  {\"entityname\":\"hers_empproexp\",\"entityentry\":\"projectexpentry\",\"entryflag\":\"pe\"},\n" +
            "  {\"entityname\":\"hers_perextcer\",\"entityentry\":\"extcertifyentry\",\"entryflag\":\"ec\"},\n" +
            "  {\"entityname\":\"hers_perprotitle\",\"entityentry\":\"protitleentry\",\"entryflag\":\"pt\"},\n" +
            "  {\"entityname\":\"\",\"entityentry\":\"lgabilityentry\",\"entryflag\":\"la\"},\n" +
            "  {\"entityname\":\"\",\"entityentry\":\"proskillevaentry\",\"entryflag\":\"ps\"},\n" +
            "  {\"entityname\":\"hers_perocpqual\",\"entityentry\":\"ocpqualentry\",\"entryflag\":\"oq\"},\n" +
            "  {\"entityname\":\"hers_persocialrel\",\"entityentry\":\"socialrelentry\",\"entryflag\":\"sr\"},\n" +
            "  {\"entityname\":\"hers_perworkexp\",\"entityentry\":\"workexpentry\",\"entryflag\":\"we\"},\n" +
            "  {\"entityname\":\"hers_pereduexp\",\"entityentry\":\"educationexpentry\",\"entryflag\":\"ee\"},\n" +
            "  {\"entityname\":\"hers_perbankcard\",\"entityentry\":\"bankcardentry\",\"entryflag\":\"bc\"},\n" +
            "  {\"entityname\":\"hers_perhobby\",\"entityentry\":\"hobbyentry\",\"entryflag\":\"ph\"},\n" +
            "  {\"entityname\":\"hers_perimmcre\",\"entityentry\":\"immcreentry\",\"entryflag\":\"ic\"},\n" +
            "  {\"entityname\":\"hers_empappraise\",\"entityentry\":\"appraiseentry\",\"entryflag\":\"ar\"}\n" +
            "]";

    /**
     * 按审核状态获取人员的异动单id
     *
     * @param personId
     * @param status
     * @return
     */
    public List<Long> getChangeBillId(long personId, String status) {
        // Returns the ids of every bill for the person with exactly the given auditstatus, in
        // query order.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter statusFilter = new QFilter("auditstatus", "=", status);
        DynamicObject[] billIdArray = helper.query("id", new QFilter[]{personFilter, statusFilter});
        List<Long> billIdList = new ArrayList<>(billIdArray.length);
        // When nothing matches, the empty list is returned, never null.
        if (billIdArray.length == 0) {
            return billIdList;
        }
        for (DynamicObject dy : billIdArray) {
            billIdList.add(dy.getLong("id"));
        }
        return billIdList;
    }

    /**
     * 判断当前实体是否需要比对
     *
     * @param personId       如果是个人信息则为personId， 如果不是则为bo
     * @param hisEntityName  实体名称
     * @return
     */
    public Boolean isEntityNeedCheck(long personId, String hisEntityName) {
        // Reads the mobile file configuration for the fixed configuration id and returns the
        // isentitycheck flag of the first entry that matches. It returns false when no entry
        // matches. A missing flag in a matching entry comes back as null rather than false.
        long erfileCnfId = 1010L;
        ERFileMobCnfService erFileMobCnfService = new ERFileMobCnfService();
        List<Map<String, Object>> fileMobCnf = erFileMobCnfService.getFileMobCnf(erfileCnfId);
        // Configuration entries are keyed by current entity names, so the history name passed in
        // is converted first.
        String nowEntityName = HRHistoryHelper.convertHisEntityToCurrent(hisEntityName);
        for (Map<String, Object> map : fileMobCnf) {
            if (nowEntityName.equals(map.get("entityidentity"))) {
                return (Boolean) map.get("isentitycheck");
            }
        }
        return false;
    }

    /**
     * 基本信息字段是否需要比对
     *
     * @param personId 当前用户id
     * @param fieldKey hers中字段名称
     * @return
     */
    public Boolean isFieldNeedCheck(long personId, String fieldKey) {
        // Only the hers_baseinfo configuration entry is consulted. fieldKey is compared verbatim
        // with the stored fieldkey, which the other readers treat as "entity.field", so the caller
        // must pass that dotted form.
        long erfileCnfId = 1010L;
        ERFileMobCnfService erFileMobCnfService = new ERFileMobCnfService();
        List<Map<String, Object>> fileMobCnf = erFileMobCnfService.getFileMobCnf(erfileCnfId);
        for (Map<String, Object> map : fileMobCnf) {
            String entityIdentity = (String) map.get("entityidentity");
            if ("hers_baseinfo".equals(entityIdentity)) {
                // When the whole base-info entity is switched off, every field reports false
                // without looking at the field list. A missing flag would throw on unboxing.
                boolean isEntityCheck = (boolean) map.get("isentitycheck");
                if (!isEntityCheck) {
                    return false;
                }
                List<Map<String, Object>> fieldInfoList = (List<Map<String, Object>>) map.get("fieldinfo");
                for (Map<String, Object> field : fieldInfoList) {
                    String fieldInfoKey = (String) field.get("fieldkey");
                    if (fieldKey.equals(fieldInfoKey)) {
                        return (Boolean) field.get("isfieldcheck");
                    }
                }
            }
        }
        return false;
    }


    /**
     * 个人信息配置之后对形成对应的异动单
     * 只对经过配置过滤过后的数据进行比对形成异动单，传进来的数据为经过比对出来的所有需要形成异动的数据
     *
     * @param personId          登陆人id
     * @param fieldNeedCheckMap key为 实体名
     *                          value为所有字段map，并且Map中的key对应的字段对象名为hers中的
     */
    public void generateChangeBillByBaseInfo(long personId,
                                             Map<String, List<Map<String, Object>>> fieldNeedCheckMap) {
        // Creates a brand-new bill for the person from the checked base-info changes, fills its
        // organisation data, numbers it and saves it in one call.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        DynamicObject changeBillDy = helper.generateEmptyDynamicObject();
        HRBaseServiceHelper empposoHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter isprimaryFilter = new QFilter("isprimary", "=", true);
        QFilter businessFilter = new QFilter("businessstatus", "=", "1");
        // Looks up the person's primary employment relation with businessstatus "1". When there is
        // none, hrbu, company, job, adminorg and empnumber are left unset, but the bill is still
        // created.
        DynamicObject empposoDy = empposoHelper.queryOriginalOne("id", new QFilter[]{personFilter, isprimaryFilter, businessFilter});
        if (empposoDy != null) {
            long empposId = empposoDy.getLong("id");
            List<Long> empposoList = Collections.singletonList(empposId);
            Map<Long, Long> buMap = IntegrityWorkTableService.getBuByEmpposo(empposoList);
            changeBillDy.set("hrbu", buMap.get(personId));
            // 公司、岗位
            Map<String, Object> personInfo = HersDataFactory.getPersonDataInstance().queryPersonBasicInfo(empposId);
            changeBillDy.set("company", personInfo.get("COMPANYID"));
            changeBillDy.set("job", personInfo.get("JOBID"));
            HRBaseServiceHelper ermanFileHelper = new HRBaseServiceHelper("hers_ermanfile");
            QFilter empposFilter = new QFilter("empposrel", "in", empposId);
            // Only the first matching file record is used for the admin org. A record whose
            // affiliateadminorg is null would throw at getLong.
            DynamicObject[] ermanFileDyArr = ermanFileHelper.query("affiliateadminorg", new QFilter[]{empposFilter});
            if (ermanFileDyArr != null && ermanFileDyArr.length > 0) {
                long affiliateAdminOrgId = ermanFileDyArr[0].getDynamicObject("affiliateadminorg").getLong("id");
                changeBillDy.set("adminorg", affiliateAdminOrgId);
            }
            changeBillDy.set("empnumber", personInfo.get("PERSONNUM"));
        }
        // New bills always start with auditstatus "A".
        changeBillDy.set("auditstatus", "A");
        changeBillDy.set("person", personId);
        // 基本信息处理--异动项
        int changeFieldCount = insertBaseInfoToBill(fieldNeedCheckMap, changeBillDy, personId);
        // 创建人明细等基础信息附值
        setCreateField(changeBillDy);
        setModifyField(changeBillDy);
        // 主表信息处理
        changeBillDy.set("applyer", personId);
        // The bill number comes from the code rule for hers_empfilechangebill. The bill is passed
        // in already filled, so a rule that reads bill fields sees the final values.
        String number = CodeRuleServiceHelper.getNumber("hers_empfilechangebill", changeBillDy, null);
        changeBillDy.set("billno", number);
        changeBillDy.set("billbsed", new Date());
        // The bill-level counter stores only key "2", the base-info field count. For example, 3
        // changed fields give {"2":3}.
        Map<String, Object> operateClassifyMap = new HashMap<>();
        try {
            operateClassifyMap.put("2", changeFieldCount);
            changeBillDy.set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
        } catch (IOException e) {
            logger.error(e);
        }
        helper.saveOne(changeBillDy);
    }

    /**
     * @param personId   当前人员 id  注：如果是基本信息的比对则此处为人员id，
     *                   如果是其他实体则此处为bo
     * @param entityName 当前实体名称
     * @param model      当前实体model模型
     * @param differField        更新插入记录时修改的字段集合
     * @param opType     操作类型
     */
    public void generateChangeBillByEntity(long personId, String entityName, IDataModel model, Set<String> differField, String opType) {
        // 获取实体对应的分录名称，标识符
        Map<String, Object> billEntryInfo = getBillEntryInfo(entityName, personId);
        // The "fieldkey" value is the map built by getBillEntryInfo: entity name to the list of
        // configured field names.
        Map<String, List<String>> fieldKeyMap = (Map<String, List<String>>) billEntryInfo.get("fieldkey");
        // 分录对应的实体字段名
        List<String> fieldKeyList = fieldKeyMap.get(entityName);
        String entityEntryName = (String) billEntryInfo.get("entityname");
        String entryFlag = (String) billEntryInfo.get("entryflag");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        DynamicObject changeBillDy = helper.generateEmptyDynamicObject();
        HRBaseServiceHelper empposoHelper = new HRBaseServiceHelper("hers_empposorgrel");
        QFilter personFilter = new QFilter("person", "=", personId);
        QFilter isprimaryFilter = new QFilter("isprimary", "=", true);
        QFilter businessFilter = new QFilter("businessstatus", "=", "1");
        // Status and person are set before the relation lookup, so they are present even when no
        // employment relation is found.
        changeBillDy.set("auditstatus", "A");
        changeBillDy.set("person", personId);
        DynamicObject empposoDy = empposoHelper.queryOriginalOne("id", new QFilter[]{personFilter, isprimaryFilter, businessFilter});
        if (empposoDy != null) {
            long empposId = empposoDy.getLong("id");
            List<Long> empposoList = Collections.singletonList(empposId);
            Map<Long, Long> buMap = IntegrityWorkTableService.getBuByEmpposo(empposoList);
            changeBillDy.set("hrbu", buMap.get(personId));
            // 公司、岗位
            Map<String, Object> personInfo = HersDataFactory.getPersonDataInstance().queryPersonBasicInfo(empposId);
            changeBillDy.set("company", personInfo.get("COMPANYID"));
            changeBillDy.set("job", personInfo.get("JOBID"));
            HRBaseServiceHelper ermanFileHelper = new HRBaseServiceHelper("hers_ermanfile");
            QFilter empposFilter = new QFilter("empposrel", "in", empposId);
            // This variant loads whole file records, but like the base-info variant it takes only
            // the first one's affiliateadminorg.
            DynamicObject[] ermanFileDyArr = ermanFileHelper.loadDynamicObjectArray(new QFilter[]{empposFilter});
            if (ermanFileDyArr != null && ermanFileDyArr.length > 0) {
                long affiliateAdminOrgId = ermanFileDyArr[0].getDynamicObject("affiliateadminorg").getLong("id");
                changeBillDy.set("adminorg", affiliateAdminOrgId);
            }
            changeBillDy.set("empnumber", personInfo.get("PERSONNUM"));
        }
        // Builds one row of the entry type that entityEntryJson pairs with entityName.
        DynamicObject entryRow = helper.generateEmptyEntryDynamicObject(entityEntryName);
        for (String fieldKey : fieldKeyList) {
            // Each model field is stored under the entry flag followed by the field name. For flag
            // "pc" the business object id goes to "pcbo", and every other field follows the same
            // pattern.
            entryRow.set(entryFlag + fieldKey, model.getValue(fieldKey));
        }
        // The model's bo is cast to Long and unboxed in the comparison, so a null bo would throw.
        Long bo = (Long) model.getValue("bo");
        // 新增数据的分录，bo值由代码生成
        if (bo == 0L) {
            // A zero bo marks a record with no business object yet. A fresh id is generated for
            // entityName so later history writes have a bo to attach to.
            bo = ORM.create().genLongId(entityName);
        }
        entryRow.set(entryFlag + "bo", bo);
        // Row operateclassify "0" means add, and "1" means modify. Only a modify also records the
        // changed field names as a JSON array in changeidenti. Any other opType leaves both unset.
        if ("add".equals(opType)) {
            entryRow.set(entryFlag + "operateclassify", "0");
        } else if ("modify".equals(opType)) {
            entryRow.set(entryFlag + "operateclassify", "1");
            try {
                String changeIdentity = HRJSONUtils.toString(differField);
                entryRow.set(entryFlag + "changeidenti", changeIdentity);
            } catch (IOException e) {
                logger.error(e);
            }
        }
        changeBillDy.getDynamicObjectCollection(entityEntryName).add(entryRow);
        // A new bill holds exactly one row, so its counter is {"0":1} or {"1":1}. An unknown
        // opType serialises an empty map.
        Map<String, Object> operateClassifyMap = new HashMap<>();
        try {
            if ("add".equals(opType)) {
                operateClassifyMap.put("0", 1);
            } else if ("modify".equals(opType)) {
                operateClassifyMap.put("1", 1);
            }
            changeBillDy.set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
        } catch (IOException e) {
            logger.error(e);
        }
        // 创建人明细等基础信息附值
        setCreateField(changeBillDy);
        setModifyField(changeBillDy);
        // 主表信息处理
        changeBillDy.set("applyer", personId);
        // Numbering happens after the entry row and audit fields are set, so the code rule sees
        // the complete bill.
        String number = CodeRuleServiceHelper.getNumber("hers_empfilechangebill", changeBillDy, null);
        changeBillDy.set("billno", number);
        changeBillDy.set("billbsed", new Date());
        helper.saveOne(changeBillDy);
    }

    /**
     * 获取实体名称对应的分录名称，异动单中的分录标识符，用于将传参的真实实体对应成标识符当前字段的值
     *
     * @param entityName 数据库中实体名称
     * @param personId   当前人员id
     */
    public Map<String, Object> getBillEntryInfo(String entityName, long personId) {
        // Uses the first configuration entry whose entityidentity equals entityName. An entry with
        // a null entityidentity would throw at equals.
        long erfileCnfId = 1010L;
        ERFileMobCnfService erFileMobCnfService = new ERFileMobCnfService();
        List<Map<String, Object>> fileMobCnf = erFileMobCnfService.getFileMobCnf(erfileCnfId);
        // Starts as an empty list, so an unmatched entityName yields an empty field map rather
        // than failing.
        List<Map<String, Object>> fieldInfo = new ArrayList<>();
        Map<String, List<String>> fieldKeyMap = new HashMap<>();
        for (Map<String, Object> fieldCnf : fileMobCnf) {
            String entityIdentity = (String) fieldCnf.get("entityidentity");
            if (entityIdentity.equals(entityName)) {
                fieldInfo = (List<Map<String, Object>>) fieldCnf.get("fieldinfo");
                break;
            }
        }
        for (Map<String, Object> fieldMap : fieldInfo) {
            String field = (String) fieldMap.get("fieldkey");
            // fieldkey 格式为 实体名.字段名
            String trueEntityName = field.split("\\.")[0];
            String fieldKey = field.split("\\.")[1];
            // Fields sharing a prefix accumulate in configuration order in one list.
            if (fieldKeyMap.get(trueEntityName) != null) {
                List<String> fieldKeyList = fieldKeyMap.get(trueEntityName);
                fieldKeyList.add(fieldKey);
                fieldKeyMap.put(trueEntityName, fieldKeyList);
            } else {
                List<String> fieldKeyList = new ArrayList<>();
                fieldKeyList.add(fieldKey);
                fieldKeyMap.put(trueEntityName, fieldKeyList);
            }
        }
        List<Map<String, Object>> entityEntryInfo = new ArrayList<>();
        try {
            // The static table is parsed on every call. On failure the list stays empty, and the
            // entry name and flag keep their initial values.
            entityEntryInfo = HRJSONUtils.cast(entityEntryJson, List.class);
        } catch (IOException e) {
            logger.error(e);
        }
        String entityEntryName = "";
        String entryFlag = "";
        for (Map<String, Object> entryMap : entityEntryInfo) {
            String entityNameNow = (String) entryMap.get("entityname");
            // The first table row with an equal entityname wins. A row with a null entityname
            // would throw here.
            if (entityNameNow.equals(entityName)) {
                entityEntryName = (String) entryMap.get("entityentry");
                entryFlag = (String) entryMap.get("entryflag");
                break;
            }
        }
        // Despite the key name, "entityname" holds the bill entry name, such as "percreentry".
        // "entryflag" holds its field prefix, and "fieldkey" holds the grouped configured fields.
        Map<String, Object> billEntryMap = new HashMap<>();
        billEntryMap.put("entityname", entityEntryName);
        billEntryMap.put("entryflag", entryFlag);
        billEntryMap.put("fieldkey", fieldKeyMap);
        return billEntryMap;
    }

    /**
     * 通过异动单的entryName获取对应非分录的历史表名
     *
     * @param entryKey 异动单的entryName
     * @return 历史表名
     */
    public String getHisEntityNameByEntryKey(String entryKey) {
        // Finds the table row whose entityentry equals entryKey and returns the history name of
        // its entity. It returns null when none matches or the table fails to parse.
        List<Map<String, Object>> entityEntryInfo = new ArrayList<>();
        try {
            entityEntryInfo = HRJSONUtils.cast(entityEntryJson, List.class);
        } catch (IOException e) {
            logger.error(e);
        }
        for (Map<String, Object> entryMap : entityEntryInfo) {
            String entityEntryName = (String) entryMap.get("entityentry");
            if (entryKey.equals(entityEntryName)) {
                String entityNameNow = (String) entryMap.get("entityname");
                return HRHistoryHelper.convertCurrentEntityToHis(entityNameNow);
            }
        }
        return null;
    }

    /**
     * 通过实体名称获取异动单entryName
     * @param entityName 实体名称
     * @return entryName
     */
    public String getEntryKeyByEntityName(String entityName) {
        // Reverse lookup of the same table: entity name to bill entry name, null when absent. Rows
        // are checked in table order and the first match wins.
        List<Map<String, Object>> entityEntryInfo = new ArrayList<>();
        try {
            entityEntryInfo = HRJSONUtils.cast(entityEntryJson, List.class);
        } catch (IOException e) {
            logger.error(e);
        }
        for (Map<String, Object> entryMap : entityEntryInfo) {
            String entityNameNow = (String) entryMap.get("entityname");
            if (entityName.equals(entityNameNow)) {
                return (String) entryMap.get("entityentry");
            }
        }
        return null;
    }

    /**
     * 新增数据到异动单
     *
     * @param hasBillDy          已经存在的异动单
     * @param fieldNeedCheckMap  基本信息需要处理的信息
     * @param personId           人员id
     */
    public void addNewChangeBillByBaseInfo(DynamicObject hasBillDy,
                                           Map<String, List<Map<String, Object>>> fieldNeedCheckMap, long personId) {
        // Appends the new base-info rows to an existing bill, then refreshes the modifier,
        // billbsed and the "2" counter before updating it.
        int changeFieldCount = insertBaseInfoToBill(fieldNeedCheckMap, hasBillDy, personId);
        setModifyField(hasBillDy);
        hasBillDy.set("billbsed", new Date());
        String operateClassifyJson = hasBillDy.getString("operateclassify");
        // 包含异动字段数量统计
        Map<String, Object> operateClassifyMap = new HashMap<>();
        try {
            // Existing counters are kept, and "2" is replaced by this call's count, not added to
            // it. For example, {"0":1,"2":4} with a new count of 2 becomes {"0":1,"2":2}, and with
            // a count of 0 becomes {"0":1}.
            if (!HRStringUtils.isEmpty(operateClassifyJson)) {
                operateClassifyMap = HRJSONUtils.cast(operateClassifyJson, Map.class);
            }
            if (changeFieldCount != 0) {
                operateClassifyMap.put("2", changeFieldCount);
            } else {
                operateClassifyMap.remove("2");
            }
            hasBillDy.set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
        } catch (IOException e) {
            logger.error(e);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // The bill already exists, so updateOne is used instead of saveOne.
        helper.updateOne(hasBillDy);
    }

    /**
     * @param sourceBillId 本次同步操作已经生成的变更单
     * @param entityName   本次同步的实体名称
     * @param model        同步时的model
     * @param differField  修改记录时 修改的字段集合
     * @param opType       操作类型
     */
    public void addNewChangeBillByEntity(long sourceBillId, String entityName, IDataModel model, Set<String> differField, String opType) {
        // The person is read from the model's person reference, so a model without one throws
        // here.
        long personId = ((DynamicObject) model.getValue("person")).getLong("id");
        Map<String, Object> billEntryInfo = this.getBillEntryInfo(entityName, personId);
        Map<String, List<String>> fieldKeyMap = (Map<String, List<String>>) billEntryInfo.get("fieldkey");
        List<String> fieldKeyList = fieldKeyMap.get(entityName);
        String entityEntryName = (String) billEntryInfo.get("entityname");
        String entryFlag = (String) billEntryInfo.get("entryflag");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // The bill is expected to exist. An id that loads nothing would fail at index 0 below.
        DynamicObject[] billEntryDy = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", sourceBillId)});
        DynamicObjectCollection entryCollection = billEntryDy[0].getDynamicObjectCollection(entityEntryName);
        // Cast straight to primitive long. As with the new-bill path, 0 triggers generation of a
        // fresh bo.
        long bo = (long) model.getValue("bo");
        if (bo == 0) {
            bo = ORM.create().genLongId(entityName);
        }
        DynamicObject entryRow = helper.generateEmptyEntryDynamicObject(entityEntryName);
        for (String fieldKey : fieldKeyList) {
            entryRow.set(entryFlag + fieldKey, model.getValue(fieldKey));
        }
        entryRow.set(entryFlag + "bo", bo);
        // Row classification matches generateChangeBillByEntity: "1" with changeidenti for modify,
        // "0" for add.
        if ("modify".equals(opType)) {
            entryRow.set(entryFlag + "operateclassify", "1");
            try {
                String changeIdentity = HRJSONUtils.toString(differField);
                entryRow.set(entryFlag + "changeidenti", changeIdentity);
            } catch (IOException e) {
                logger.error(e);
            }
        } else if ("add".equals(opType)) {
            entryRow.set(entryFlag + "operateclassify", "0");
        }

        entryCollection.add(entryRow);
        // The existing counter JSON is merged so that earlier add, modify and base-info counts
        // survive this append.
        String operateClassifyJson = billEntryDy[0].getString("operateclassify");
        // 修改异动单总异动数量
        Map<String, Object> operateClassifyMap = new HashMap<>();
        try {
            if (!HRStringUtils.isEmpty(operateClassifyJson)) {
                operateClassifyMap = HRJSONUtils.cast(operateClassifyJson, Map.class);
                // The counter for this opType is incremented. For example, {"0":2} becomes {"0":3}
                // after an add, or {"0":2,"1":1} after a modify. The stored value is cast to int,
                // which needs the parsed JSON number to be an Integer.
                if ("add".equals(opType)) {
                    if (operateClassifyMap.get("0") == null) {
                        operateClassifyMap.put("0", 1);
                    } else {
                        int newCount = (int) operateClassifyMap.get("0");
                        operateClassifyMap.put("0", newCount + 1);
                    }
                    billEntryDy[0].set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
                } else if ("modify".equals(opType)) {
                    if (operateClassifyMap.get("1") == null) {
                        operateClassifyMap.put("1", 1);
                    } else {
                        int newCount = (int) operateClassifyMap.get("1");
                        operateClassifyMap.put("1", newCount + 1);
                    }
                    billEntryDy[0].set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
                }
            } else {
                if ("add".equals(opType)) {
                    operateClassifyMap.put("0", 1);
                } else if ("modify".equals(opType)) {
                    operateClassifyMap.put("1", 1);
                }
                billEntryDy[0].set("operateclassify", HRJSONUtils.toString(operateClassifyMap));
            }
        } catch (IOException e) {
            logger.error(e);
        }
        setModifyField(billEntryDy[0]);
        billEntryDy[0].set("billbsed", new Date());
        // Saves the loaded bill together with its enlarged entry collection.
        helper.saveOne(billEntryDy[0]);
    }

    /**
     * @param dataMap
     * @param personId
     * @return 返回长度为2的List
     * List第一个值：需要比较且不相等的异动项封装成Map<entityKey,key为字段名，value为字段值>
     * List第二个值：不需要比较但不相等的异动项封装成的Map<entityKey,key为字段名，value为字段值>
     */
    public List<Map<String, List<Map<String, Object>>>> getBaseInfoMapByFieldCheck(Map<String, Object> dataMap,
                                                                                   long personId) {
        // Returns exactly two maps, at index 0 the checked changes and at index 1 the unchecked
        // ones. Both are keyed by entity name, and each value is a list of single-field maps.
        // dataMap keys must be in "entity_field" form to match the configuration and database
        // keys.
        List<Map<String, List<Map<String, Object>>>> resultList = new ArrayList<>();
        // key为实体名，value为字段集合
        Map<String, List<Map<String, Object>>> fieldNeedCheckMap = new HashMap<>();
        // 不需要比较但有变化的数据
        Map<String, List<Map<String, Object>>> fieldNoNeedCheckMap = new HashMap<>();
        // 获取档案配置中基本信息中所有字段的是否需要比较的Map
        Map<String, Boolean> baseInfoAllFieldByFileCNF = getBaseInfoAllFieldByFileCNF(personId);
        // 数据库中的数据 key为实体名_字段名，value为字段值
        Map<String, Object> baseInfoAllFieldByDB = getBaseInfoAllFieldByDB(personId);
        // 对基本信息的字段逐个判断
        for (Map.Entry<String, Object> fieldData : dataMap.entrySet()) {
            // Editable keys come from the configuration with dots turned into underscores, such as
            // "hers_person_xyz".
            Set<String> editFieldSet = getEditFieldByFileCNF(personId);
            String fieldKey = fieldData.getKey();
            // 只对配置项中可进行更改的数据进行处理
            if (!editFieldSet.contains(fieldKey)) {
                continue;
            }
            // A key with no database value compares against null, and the local equals treats null
            // and "" as equal.
            Object field = baseInfoAllFieldByDB.get(fieldKey);
            boolean isEqual = equals(field, dataMap.get(fieldKey));
            // 若不相等，则判断是否需要比较 如果需要比较则计入异动项
            if (!isEqual) {
                // A differing field with no check flag goes into neither map. When base-info
                // checking is off the flag map is empty, so every difference is dropped.
                Boolean fieldValue = baseInfoAllFieldByFileCNF.get(fieldKey);
                if (fieldValue != null && fieldValue) {
                    // 计入异动项,拼接成异动项字段集合
                    setFieldBelongMap(fieldNeedCheckMap, fieldKey, dataMap);
                } else if (fieldValue != null && !fieldValue) {
                    setFieldBelongMap(fieldNoNeedCheckMap, fieldKey, dataMap);
                }
            }
        }
        resultList.add(fieldNeedCheckMap);
        resultList.add(fieldNoNeedCheckMap);
        return resultList;
    }

    /**
     * 拼接基本信息对应的字段集合
     */
    private void setFieldBelongMap(Map<String, List<Map<String, Object>>> fieldBelongMap,
                                   String fieldKey, Map<String, Object> dataMap) {
        // hers中字段名称 headsculpture
        String trueFieldKey = fieldKey.substring(fieldKey.lastIndexOf('_') + 1);
        // hers实体名称
        String entityName = fieldKey.substring(0, fieldKey.lastIndexOf('_'));
        // hers字段值
        Object fieldValue = dataMap.get(fieldKey);
        // Each field becomes its own one-entry map appended to its entity's list, and these lists
        // are what insertBaseInfoToBill iterates and counts.
        if (fieldBelongMap.get(entityName) == null) {
            List<Map<String, Object>> fieldList = new ArrayList<>();
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put(trueFieldKey, fieldValue);
            fieldList.add(fieldMap);
            fieldBelongMap.put(entityName, fieldList);
        } else {
            List<Map<String, Object>> fieldList = fieldBelongMap.get(entityName);
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put(trueFieldKey, fieldValue);
            fieldList.add(fieldMap);
            fieldBelongMap.put(entityName, fieldList);
        }
        // A head-picture change is also filed under hers_person, so the same value appears under
        // two entities. insertBaseInfoToBill writes only the hers_pernontsprop copy as a bill row.
        if ("hers_pernontsprop_headsculpture".equals(fieldKey)) {
            if (fieldBelongMap.get("hers_person") == null) {
                List<Map<String, Object>> fieldList = new ArrayList<>();
                Map<String, Object> fieldMap = new HashMap<>();
                fieldMap.put("headsculpture", fieldValue);
                fieldList.add(fieldMap);
                fieldBelongMap.put("hers_person", fieldList);
            } else {
                List<Map<String, Object>> fieldList = fieldBelongMap.get("hers_person");
                Map<String, Object> fieldMap = new HashMap<>();
                fieldMap.put("headsculpture", fieldValue);
                fieldList.add(fieldMap);
                fieldBelongMap.put("hers_person", fieldList);
            }
        }
    }

    /**
     * 比较当前实体改动前后所有字段是否相等
     *
     * @param dy1 当前实体的修改后数据
     * @param dy2 当前实体的修改前数据
     * @return 不相等的字段集合
     */
    public Set<String> compareEntity(DynamicObject dy1, DynamicObject dy2) {
        // Candidate fields are dy2's properties minus the ignore set. Only dy1 properties present
        // among them are compared, and dy1-only properties are never reported.
        DataEntityPropertyCollection dbCollection = dy2.getDataEntityType().getProperties();
        // 有变更的数据字段集合
        Set<String> hasChangeField = new LinkedHashSet<>();
        Map<String, Object> dbPropertyMap = new HashMap<>();
        for (IDataEntityProperty property : dbCollection) {
            String fieldKey = property.getName();
            Set<String> entityIgnoreSet = entityIgnoreField();
            // 忽略本次不做比对的字段
            if (entityIgnoreSet.contains(fieldKey)) {
                continue;
            }
            // Only the key set of this map is used later; the values are read again from dy2
            // during the comparison.
            dbPropertyMap.put(fieldKey, dy2.get(fieldKey));
        }
        DataEntityPropertyCollection modelCollection = dy1.getDataEntityType().getProperties();
        for (IDataEntityProperty modelProperty : modelCollection) {
            String modelFieldKey = modelProperty.getName();
            if (dbPropertyMap.containsKey(modelFieldKey)) {
                // Uses the local equals, so Date and Timestamp values with the same millisecond
                // count match, and null matches "".
                Boolean isFieldEqual = equals(dy1.get(modelFieldKey), dy2.get(modelFieldKey));
                if (!isFieldEqual) {
                    // A LinkedHashSet keeps the changed names in dy1's property order, and that
                    // order is what gets serialised into changeidenti.
                    hasChangeField.add(modelFieldKey);
                }
            }
        }
        return hasChangeField;
    }

    /**
     * 获取基本信息所有可被异动且本次需要比较的字段名
     *
     * @return key 为字段名，value为true和false，true代表本次需要比较，false代表本次不需要
     */
    public Map<String, Boolean> getBaseInfoAllFieldByFileCNF(long personId) {
        // 结果Map的key为字段key，value为本次是否需要比较的boolean值
        Map<String, Boolean> resultMap = new HashMap<>();
        // The map is keyed by "entity_field", with the configured dot replaced, so it lines up
        // with the getBaseInfoAllFieldByDB keys. For example, "hers_person.xyz" becomes
        // "hers_person_xyz".
        long erfileCnfId = 1010L;
        ERFileMobCnfService erFileMobCnfService = new ERFileMobCnfService();
        List<Map<String, Object>> fileMobCnf = erFileMobCnfService.getFileMobCnf(erfileCnfId);
        for (Map<String, Object> map : fileMobCnf) {
            String entityIdentity = (String) map.get("entityidentity");
            if ("hers_baseinfo".equals(entityIdentity)) {
                boolean isEntityCheck = (boolean) map.get("isentitycheck");
                if (!isEntityCheck) {
                    // 基本信息不比较的情况下不用继续处理
                    return resultMap;
                }
                List<Map<String, Object>> fieldInfoList = (List<Map<String, Object>>) map.get("fieldinfo");
                for (Map<String, Object> field : fieldInfoList) {
                    String fieldInfoKey = (String) field.get("fieldkey");
                    boolean isFieldCheck = (boolean) field.get("isfieldcheck");
                    resultMap.put(fieldInfoKey.replace('.', '_'), isFieldCheck);
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取档案配置中 配置过哪些字段可以编辑 即是否编辑为true
     *
     * @param personId 当前人员id
     * @return 编辑为true的集合
     */
    public Set<String> getEditFieldByFileCNF(long personId) {
        // Unlike the check map, this ignores isentitycheck and keeps only fields whose isfieldedit
        // is true, in configuration order. A missing isfieldedit would throw on unboxing.
        Set<String> resultSet = new LinkedHashSet<>();
        long erfileCnfId = 1010L;
        ERFileMobCnfService erFileMobCnfService = new ERFileMobCnfService();
        List<Map<String, Object>> fileMobCnf = erFileMobCnfService.getFileMobCnf(erfileCnfId);
        for (Map<String, Object> map : fileMobCnf) {
            String entityIdentity = (String) map.get("entityidentity");
            if ("hers_baseinfo".equals(entityIdentity)) {
                List<Map<String, Object>> fieldInfoList = (List<Map<String, Object>>) map.get("fieldinfo");
                for (Map<String, Object> field : fieldInfoList) {
                    String fieldInfoKey = (String) field.get("fieldkey");
                    boolean isFieldEdit = (boolean) field.get("isfieldedit");
                    if (isFieldEdit) {
                        resultSet.add(fieldInfoKey.replace('.', '_'));
                    }
                }
            }
        }
        return resultSet;
    }

    /**
     * 将基本信息中需要比较的异动项添加到异动单
     *
     * @param fieldNeedCheckMap 需要比较的异动项
     * @param changeBillDy      当前异动单
     * @param personId          当前用户id
     * @return 此次更改的个数
     */
    private int insertBaseInfoToBill(Map<String, List<Map<String, Object>>> fieldNeedCheckMap,
                                     DynamicObject changeBillDy, long personId) {
        // Adds one row per changed field to the given bill's personbasicentry or headpicentry and
        // returns the number of field maps processed. Neither bill is saved here.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // 人员id和bo
        QFilter personFilter;
        int changeFieldCount = 0;
        for (Map.Entry<String, List<Map<String, Object>>> entityEntry : fieldNeedCheckMap.entrySet()) {
            String entityName = entityEntry.getKey();
            // The person entity's history is matched on its bo, the person id itself, rather than
            // on a person field.
            if ("hers_person".equals(entityName)) {
                personFilter = new QFilter("bo", "=", personId);
            } else {
                personFilter = new QFilter("person", "=", personId);
            }
            // 获取当前生效的历史数据
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(HRHistoryHelper.convertCurrentEntityToHis(entityName));
            QFilter effectStatusFilter = new QFilter("datastatus", "=", "1");
            // The first effective history row (datastatus "1") supplies the "before" value. With
            // none, "before" is written as an empty string.
            DynamicObject[] effectHisDy = hisHelper.loadDynamicObjectArray(new QFilter[]{personFilter, effectStatusFilter});
            List<Map<String, Object>> fieldList = entityEntry.getValue();
            // The count is the list size, taken before any field is skipped. A head-picture change
            // therefore adds 1 for hers_pernontsprop and 1 for its hers_person copy.
            changeFieldCount += fieldList.size();
            for (Map<String, Object> fieldMap : fieldList) {
                for (Map.Entry<String, Object> fieldEntry : fieldMap.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    // 人员头像单独处理
                    DynamicObjectCollection headPicCollection = changeBillDy.getDynamicObjectCollection("headpicentry");
                    DynamicObjectCollection baseInfoCollection = changeBillDy.getDynamicObjectCollection("personbasicentry");
                    // The hers_person copy of the head picture is skipped because the
                    // hers_pernontsprop copy already produces the picture row.
                    if ("hers_person".equals(entityName) && "headsculpture".equals(fieldKey)) {
                        continue;
                    }
                    // The head picture goes to its own entry with before and after values instead
                    // of a personbasicentry row.
                    if ("hers_pernontsprop".equals(entityName) && "headsculpture".equals(fieldKey)) {
                        DynamicObject headPicEntry = helper.generateEmptyEntryDynamicObject("headpicentry");
                        if (effectHisDy.length == 0) {
                            headPicEntry.set("beforeheadpic", "");
                        } else {
                            headPicEntry.set("beforeheadpic", effectHisDy[0].getString(fieldKey));
                        }
                        headPicEntry.set("afterheadpic", fieldEntry.getValue());
                        headPicCollection.add(headPicEntry);
                        continue;
                    }
                    DynamicObject baseInfoEntry = helper.generateEmptyEntryDynamicObject("personbasicentry");
                    // The label comes from the field's metadata display name, so the field must
                    // exist on the current entity.
                    baseInfoEntry.set("alterfield", getFieldDisplayName(entityName, fieldKey));
                    if (effectHisDy.length == 0) {
                        baseInfoEntry.set("beforealter", "");
                    } else {
                        baseInfoEntry.set("beforealter", getStringFormater(effectHisDy[0].get(fieldKey)));
                    }
                    // Any field key containing "regresidence", "home" or "live" treats the new
                    // value as an administrative-division id and stores that division's localised
                    // name. If no division is found, queryOne returns null and the next line
                    // throws.
                    if (fieldKey.contains("regresidence") || fieldKey.contains("home") || fieldKey.contains("live")) {
                        DynamicObject regresidence = new HRBaseServiceHelper("bd_admindivision").queryOne(fieldEntry.getValue());
                        String regResidenceName = regresidence.getLocaleString("name").getLocaleValue();
                        baseInfoEntry.set("afteralter", regResidenceName);
                    } else {
                        baseInfoEntry.set("afteralter", getStringFormater(fieldEntry.getValue()));
                    }
                    // entrynumber keeps the current entity name, and getEntryAndHisRel and
                    // transBasicInfoByBill later read it to find the history entity.
                    baseInfoEntry.set("entrynumber", entityName);
                    // bichangeidenti encodes the field for the write-back. A reference becomes
                    // "field,id", such as "xyz,123". A division field becomes "field,value", and a
                    // plain field is just the field name. setFieldToHisDy splits this on the
                    // comma.
                    if (fieldEntry.getValue() instanceof DynamicObject) {
                        long id = ((DynamicObject) fieldEntry.getValue()).getLong("id");
                        baseInfoEntry.set("bichangeidenti", fieldKey + "," + id);
                    } else {
                        if (fieldKey.contains("regresidence") || fieldKey.contains("home") || fieldKey.contains("live")) {
                            baseInfoEntry.set("bichangeidenti", fieldKey + "," + fieldEntry.getValue());
                        } else {
                            baseInfoEntry.set("bichangeidenti", fieldKey);
                        }

                    }
                    baseInfoCollection.add(baseInfoEntry);
                }
            }
        }
        return changeFieldCount;
    }

    /**
     * 获取人员所有基本信息对应的当前生效数据
     *
     * @param personId 人员id
     * @return key为实体名 + "_" + 字段key
     */
    public Map<String, Object> getBaseInfoAllFieldByDB(long personId) {
        // Collects the effective values of the person and its five related history entities into
        // one flat map keyed "entity_field".
        HRBaseServiceHelper personHisHelper = new HRBaseServiceHelper("hers_personhis");
        HRBaseServiceHelper nontsPropHisHelper = new HRBaseServiceHelper("hers_pernontsprophis");
        HRBaseServiceHelper tsPropHisHelper = new HRBaseServiceHelper("hers_pertsprophis");
        HRBaseServiceHelper extHisHelper = new HRBaseServiceHelper("hers_perexthis");
        HRBaseServiceHelper regionHisHelper = new HRBaseServiceHelper("hers_perregionhis");
        HRBaseServiceHelper contactHisHelper = new HRBaseServiceHelper("hers_percontacthis");
        QFilter personFilter1 = new QFilter("person", "=", personId);
        QFilter personFilter2 = new QFilter("bo", "=", personId);
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Person history is matched on bo, which is the person id itself, while the other five
        // entities are matched on their person field.
        DynamicObject[] personHisArray = personHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter2, statusFilter});
        DynamicObject[] nontsPropHisArray = nontsPropHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter1, statusFilter});
        DynamicObject[] tsPropHisArray = tsPropHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter1, statusFilter});
        DynamicObject[] extHisArray = extHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter1, statusFilter});
        DynamicObject[] regionHisArray = regionHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter1, statusFilter});
        DynamicObject[] contactHisArray = contactHisHelper.loadDynamicObjectArray(new QFilter[]{personFilter1, statusFilter});
        // 返回结果集
        Map<String, Object> resultMap = new HashMap<>();
        List<DynamicObject> baseInfoList = new ArrayList<>();
        // 人员基本信息
        if (personHisArray.length != 0) {
            // Only the first effective row is used. When there is none, an empty object stands in
            // so that the entity's keys still exist and compare as their default values.
            baseInfoList.add(personHisArray[0]);
        } else {
            baseInfoList.add(personHisHelper.generateEmptyDynamicObject());
        }
        if (nontsPropHisArray.length != 0) {
            baseInfoList.add(nontsPropHisArray[0]);
        } else {
            baseInfoList.add(nontsPropHisHelper.generateEmptyDynamicObject());
        }
        if (tsPropHisArray.length != 0) {
            baseInfoList.add(tsPropHisArray[0]);
        } else {
            baseInfoList.add(tsPropHisHelper.generateEmptyDynamicObject());
        }
        if (extHisArray.length != 0) {
            baseInfoList.add(extHisArray[0]);
        } else {
            baseInfoList.add(extHisHelper.generateEmptyDynamicObject());
        }
        if (regionHisArray.length != 0) {
            baseInfoList.add(regionHisArray[0]);
        } else {
            baseInfoList.add(regionHisHelper.generateEmptyDynamicObject());
        }
        if (contactHisArray.length != 0) {
            baseInfoList.add(contactHisArray[0]);
        } else {
            baseInfoList.add(contactHisHelper.generateEmptyDynamicObject());
        }

        // 对基本信息中所有实体处理
        if (baseInfoList.size() != 0) {
            for (DynamicObject dy : baseInfoList) {
                // Each row is converted with genCurrentDynamicObject before flattening, so the key
                // prefix is the type name of the converted object.
                Map<String, Object> fieldEntityMap = getFieldEntityMap(HRHistoryHelper.genCurrentDynamicObject(dy));
                if (fieldEntityMap != null) {
                    resultMap.putAll(fieldEntityMap);
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取该实体的对应所有字段集合
     *
     * @param dy 当前实体
     * @return key为entityName + "_" +字段key, value为字段值
     */
    public Map<String, Object> getFieldEntityMap(DynamicObject dy) {
        // Flattens every property into "entityName_field" keys. For example, a field xyz on
        // hers_person becomes "hers_person_xyz".
        Map<String, Object> resultMap = new HashMap<>();
        String entityName = dy.getDataEntityType().getName();
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldKey = property.getName();
            resultMap.put(entityName + "_" + fieldKey, dy.get(fieldKey));
        }
        return resultMap;
    }

    /**
     * 获取需要的字段的显示名
     *
     * @param entityName 当前实体
     * @param fieldKey   字段key
     * @return 显示名
     */
    public String getFieldDisplayName(String entityName, String fieldKey) {
        // Throws if the field is not found on the entity, because the returned property is used
        // without a null check.
        DynamicProperty fieldProperty = HREntityHelper.getFieldProperty(entityName, fieldKey);
        return fieldProperty.getDisplayName().getLocaleValue();
    }


    /**
     * 设置创建人和创建时间
     */
    public void setCreateField(DynamicObject dy) {
        // The current user id comes from the request context as a string and is parsed to Long.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("creator", userId);
        dy.set("createtime", sysCurrentTime);
    }

    /**
     * 设置修改人和修改时间
     */
    public void setModifyField(DynamicObject dy) {
        // Called on every create and append path, so each save stamps the current user and time as
        // modifier.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        dy.set("modifier", userId);
        dy.set("modifytime", sysCurrentTime);
    }

    /**
     * 统一将对象转为字符串
     *
     * @param o 被转对象
     * @return 字符串
     */
    private String getStringFormater(Object o) {
        // Reference values render as their "name" property, and both date types render as
        // yyyy-MM-dd in the default time zone. Localised values render in the current locale, and
        // null becomes "". The date form matches what setFieldToHisDy parses back.
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getString("name");
        } else if (o instanceof Timestamp || o instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd");
            return format.format(o);
        } else if (o instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) o).getLocaleValue();
        } else if (o == null) {
            return "";
        } else {
            return String.valueOf(o);
        }
    }

    /**
     * 获取主表中所有分录名称和真实实体名称的对应关系
     *
     * @param billDy 单据
     * @return 返回对应关系,key的集合为有值的分录名。
     * 基本信息的key为字段集合的key
     */
    public Map<String, Set<String>> getEntryAndHisRel(DynamicObject billDy) {
        // Maps each non-empty bill entry to the history entities it touches. Base-info rows
        // contribute the history name of each row's entrynumber, and every other entry contributes
        // the single history entity of its table row.
        List<Map<String, Object>> entityEntryInfo = new ArrayList<>();
        try {
            entityEntryInfo = HRJSONUtils.cast(entityEntryJson, List.class);
        } catch (IOException e) {
            logger.error(e);
        }
        Map<String, Set<String>> entryMap = new HashMap<>();
        for (Map<String, Object> entityMap : entityEntryInfo) {
            String entityEntry = (String) entityMap.get("entityentry");
            String entityName = (String) entityMap.get("entityname");
            DynamicObjectCollection entryCollection = billDy.getDynamicObjectCollection(entityEntry);
            if (entryCollection.size() != 0) {
                if ("hers_baseinfo".equals(entityName)) {
                    Set<String> trueEntitySet = new LinkedHashSet<>();
                    // For example, rows with entrynumber hers_person and hers_pertsprop give
                    // personbasicentry both converted history names. Duplicates collapse in the
                    // set.
                    for (DynamicObject rowData : entryCollection) {
                        String entryNumber = rowData.getString("entrynumber");
                        String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(entryNumber);
                        trueEntitySet.add(hisEntityName);
                    }
                    entryMap.put(entityEntry, trueEntitySet);
                } else {
                    String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(entityName);
                    Set<String> trueEntitySet = new LinkedHashSet<>();
                    trueEntitySet.add(hisEntityName);
                    entryMap.put(entityEntry, trueEntitySet);
                }
            }
        }
        // 对人员照片特殊处理
        DynamicObjectCollection headPicEntry = billDy.getDynamicObjectCollection("headpicentry");
        if (headPicEntry.size() != 0) {
            Set<String> trueEntitySet = new LinkedHashSet<>();
            trueEntitySet.add(HRHistoryHelper.convertCurrentEntityToHis("hers_pernontsprop"));
            trueEntitySet.add(HRHistoryHelper.convertCurrentEntityToHis("hers_person"));
            entryMap.put("headpicentry", trueEntitySet);
        }
        return entryMap;
    }


    /**
     * 获取真实实体名与事件id（调度数据）的对应关系
     *
     * @param billId       当前单据id
     * @param hisEntityMap 分录对真实实体名称的对应关系
     * @return key为真实实体名称，value为事件id
     */
    public Map<String, Long> getHisCEId(long billId, Map<String, Set<String>> hisEntityMap) {
        // Only events with status "0" for this bill are read. The result maps each history entity
        // name to the event id that should carry its data.
        Map<String, Long> resultMap = new HashMap<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_erfilebillevent");
        QFilter scheduleEffectStatus = new QFilter("status", "=", "0");
        QFilter sourceBillFilter = new QFilter("sourcebill", "=", billId);
        // 获取异动单下所有待调度数据
        DynamicObject[] allBillEventDy = helper.loadDynamicObjectArray(new QFilter[]{scheduleEffectStatus, sourceBillFilter});
        if (allBillEventDy.length == 0) {
            return resultMap;
        }
        for (DynamicObject billEventDy : allBillEventDy) {
            String sourceEntity = billEventDy.getString("sourceentity");
            // A base-info event claims every history entity listed for headpicentry and
            // personbasicentry. If several events claim the same entity, the later one in load
            // order overwrites the earlier.
            if ("hers_baseinfo".equals(sourceEntity)) {
                Set<String> trueEntitySet = new LinkedHashSet<>(hisEntityMap.size());
                if (hisEntityMap.get("headpicentry") != null) {
                    trueEntitySet.addAll(hisEntityMap.get("headpicentry"));
                }
                if (hisEntityMap.get("personbasicentry") != null) {
                    trueEntitySet.addAll(hisEntityMap.get("personbasicentry"));
                }
                long ce = billEventDy.getLong("id");
                for (String trueEntity : trueEntitySet) {
                    resultMap.put(trueEntity, ce);
                }
            } else {
                long ce = billEventDy.getLong("id");
                // sourceentity is a history name. It is converted to the current name to find its
                // bill entry, and is mapped only when the bill actually has rows in that entry.
                String entityKey = getEntryKeyByEntityName(HRHistoryHelper.convertHisEntityToCurrent(sourceEntity));
                if (hisEntityMap.containsKey(entityKey)) {
                    resultMap.put(sourceEntity, ce);
                }
            }
        }
        return resultMap;
    }

    /**
     * Returns the field prefix of a bill entry from the static table, or null when the entry is
     * not listed or the table fails to parse.
     */
    public String getEntryFlagByEntryName(String entryName) {
        List<Map<String, Object>> entityEntryInfo = new ArrayList<>();
        try {
            entityEntryInfo = HRJSONUtils.cast(entityEntryJson, List.class);
        } catch (IOException e) {
            logger.error(e);
        }
        for (Map<String, Object> entityMap : entityEntryInfo) {
            String entityEntry = (String) entityMap.get("entityentry");
            if (entityEntry.equals(entryName)) {
                return (String) entityMap.get("entryflag");
            }
        }
        return null;
    }

    /**
     * 弹出异动打回原因，且传递参数
     *
     * @param iFormPlugin  调用表单
     * @param repulseList  打回单据Ids
     */
    public void showRepulsePage(IFormPlugin iFormPlugin, List<Long> repulseList) {
        // Opens the hers_filechangerepulse form modally and passes the selected bill ids as custom
        // parameter "selectcount". The close callback uses the form id as its action id so the
        // caller can recognise the return. iFormPlugin must be an AbstractFormPlugin, or the cast
        // throws.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hers_filechangerepulse");
        formShowParameter.setCustomParam("selectcount", repulseList);
        formShowParameter.setCloseCallBack(new CloseCallBack(iFormPlugin, "hers_filechangerepulse"));
        ((AbstractFormPlugin) iFormPlugin).getView().showForm(formShowParameter);
    }

    /**
     * Dates are compared by getTime, so a Timestamp and a Date with the same milliseconds are
     * equal. A null on one side equals only an empty string on the other. Everything else goes to
     * HRObjectUtils.equals.
     */
    private boolean equals(Object obj1, Object obj2) {
        if ((obj1 instanceof Timestamp || obj1 instanceof Date) && (obj2 instanceof Timestamp || obj2 instanceof Date)) {
            return ((Date) obj1).getTime() == ((Date) obj2).getTime();
        } else if (obj1 == null && obj2 instanceof String) {
            return "".equals(obj2);
        } else if (obj2 == null && obj1 instanceof String) {
            return "".equals(obj1);
        }
        return HRObjectUtils.equals(obj1, obj2);
    }

    /**
     * A null bill counts as empty. Otherwise it is empty only when every listed entry,
     * headpicentry included, has no rows.
     */
    public boolean isChangeBillEmpty(DynamicObject billDy) {
        String selectFields = "personbasicentry,headpicentry,percreentry,practqualentry,projectexpentry," +
                "extcertifyentry,protitleentry,lgabilityentry,proskillevaentry,ocpqualentry,socialrelentry," +
                "workexpentry,educationexpentry,bankcardentry,hobbyentry,immcreentry,appraiseentry";
        if (billDy == null) {
            return true;
        }
        String[] entryArr = selectFields.split(",");
        for (String entryName : entryArr) {
            DynamicObjectCollection entryCollection = billDy.getDynamicObjectCollection(entryName);
            if (entryCollection.size() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 在过滤比对字段时需要排除的字段key
     *
     * @return
     */
    public Set<String> entityIgnoreField() {
        // Audit fields and the history helper's own bookkeeping keys are never treated as changes
        // by compareEntity.
        Set<String> resultSet = new LinkedHashSet<>();
        resultSet.add("id");
        resultSet.add("createtime");
        resultSet.add("creator");
        resultSet.add("modifytime");
        resultSet.add("modifier");
        resultSet.add("multilanguagetext");
        resultSet.addAll(HRHistoryHelper.getIgnoreKeysSet());
        return resultSet;
    }

    /**
     * 判断当前真实实体下是否存在生效状态和待生效状态的数据
     *
     * @param hisEntityName 真实实体名称
     * @param bo            人员/bo
     * @return true 说明存在生效数据且没有待生效数据
     */
    public boolean isEffectEntity(String hisEntityName, long bo) {
        // Returns true only when the bo has at least one row with datastatus "1" and none with
        // "0". No rows at all, or any pending row, gives false.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(hisEntityName);
        QFilter effectFilter = new QFilter("datastatus", "=", "1");
        QFilter scheFilter = new QFilter("datastatus", "=", "0");
        QFilter boFilter = new QFilter("bo", "=", bo);
        QFilter statusFilter = effectFilter.or(scheFilter);
        DynamicObjectCollection entityCollection = helper.queryOriginalCollection("datastatus", new QFilter[]{boFilter, statusFilter});
        if (entityCollection.size() != 0) {
            for (DynamicObject dy : entityCollection) {
                String dataStatus = dy.getString("datastatus");
                if ("0".equals(dataStatus)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 直接将异动单中的数据作为待生效数据同步到历史库中
     *
     * @param hisEntityName 当前真实实体名称
     * @param entryCollecion 当前分录数据
     * @param personId  人员id
     * @param eventId  事件id
     */
    public void saveHisByBillData(String hisEntityName, DynamicObjectCollection entryCollecion, Long personId, Long eventId) {
        // 没有数据不处理
        if (entryCollecion == null) {
            // A null collection writes nothing. An empty one simply produces no rows.
            return;
        }
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
        // The prefix is looked up from the entry type's name, so the collection must be one of the
        // bill entries listed in the static table.
        String entryFlag = this.getEntryFlagByEntryName(entryCollecion.getDynamicObjectType().getName());
        // The flag is used as a regex, and replaceFirst removes its first occurrence anywhere in
        // the name. For example, "pcbo" becomes "bo". The flags are plain letters, so no regex
        // escaping is needed.
        Pattern pattern = Pattern.compile(entryFlag);
        Set<String> differFieldSet = getHisAndBillDiffField();
        DataEntityPropertyCollection properties = entryCollecion.getDynamicObjectType().getProperties();
        Map<String, String> fieldMap = new HashMap<>();
        for (IDataEntityProperty property : properties) {
            String entryKeyName = property.getName();
            String fieldName = pattern.matcher(entryKeyName).replaceFirst("");
            // Bill-only fields such as the change markers, seq and id are not copied, which leaves
            // the history object's own id untouched.
            if (differFieldSet.contains(fieldName)) {
                continue;
            }
            fieldMap.put(entryKeyName, fieldName);
        }
        for (DynamicObject entryRow : entryCollecion) {
            DynamicObject hisNewDy = hisHelper.generateEmptyDynamicObject();
            // Every other entry field is copied to the history field of the unprefixed name, so
            // the entry and history entities must share those names.
            for (Map.Entry<String, String> fieldEntry : fieldMap.entrySet()) {
                hisNewDy.set(fieldEntry.getValue(), entryRow.get(fieldEntry.getKey()));
            }
            String operate = entryRow.getString(entryFlag + "operateclassify");
            hisNewDy.set("person", personId);
            hisNewDy.set("ce", eventId);
            // The new history row is pending (datastatus "0") and tied to the person and to the
            // event from getHisCEId.
            hisNewDy.set("datastatus", "0");
            DynamicObjectCollection newBoDyList = new DynamicObjectCollection();
            DynamicObjectCollection modifyBoDyList = new DynamicObjectCollection();
            // Rows marked "0" go through batchAddNewBoDataHis and rows marked "1" through
            // batchAddNewDataHis. Rows with any other mark are built but never written.
            if ("0".equals(operate)) {
                newBoDyList.add(hisNewDy);
            } else if ("1".equals(operate)) {
                modifyBoDyList.add(hisNewDy);
            }
            NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, HRHistoryHelper.convertHisEntityToCurrent(hisEntityName));
            if (newBoDyList.size() != 0) {
                nonTimeService.batchAddNewBoDataHis(newBoDyList);
            }
            if (modifyBoDyList.size() != 0) {
                nonTimeService.batchAddNewDataHis(modifyBoDyList);
            }
        }
    }

    /**
     * 获取异动单分录和历史表中字段对不上的字段
     *
     * @return 字段名
     */
    private Set<String> getHisAndBillDiffField() {
        // These entry fields have no history counterpart and are skipped by saveHisByBillData.
        Set<String> resultSet = new LinkedHashSet<>();
        resultSet.add("changeidenti");
        resultSet.add("operateclassify");
        resultSet.add("eventeffectdate");
        resultSet.add("multilanguagetext");
        resultSet.add("id");
        resultSet.add("seq");
        return resultSet;
    }

    /**
     * 将单据中的基本信息转换  以待后期处理
     * @param basicCollection 当前单据中的【基本信息】分录数据
     * @return 转化后的当前单据中基本信息的Map。
     * 外层map:key 历史实体名称 value: 映射后的Map
     * 内层Map: key 异动标识(字段key) value 变更后的值
     */
    public Map<String, Map<String, String>> transBasicInfoByBill(DynamicObjectCollection basicCollection) {
        // Groups personbasicentry rows by history entity, mapping each bichangeidenti to its
        // afteralter text. For a reference field the text is the display name, while the id
        // survives in the key. A repeated key within one entity keeps the last row's value.
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        for (DynamicObject dy : basicCollection) {
            String nowEntityName = dy.getString("entrynumber");
            String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(nowEntityName);
            String fieldKey = dy.getString("bichangeidenti");
            String fieldValue = dy.getString("afteralter");
            Map<String, String> fieldMap = new HashMap<>();
            if (resultMap.get(hisEntityName) != null) {
                fieldMap = resultMap.get(hisEntityName);
            }
            fieldMap.put(fieldKey, fieldValue);
            resultMap.put(hisEntityName, fieldMap);
        }
        return resultMap;
    }

    /**
     *  给历史数据对应的字段赋值
     * @param property 当前历史字段
     * @param hisDy 历史字段所在的实体
     * @param fieldKey 字段key，引用类型为 字段名,id
     * @param fieldValue 字段值
     */
    public void setFieldToHisDy(IDataEntityProperty property, DynamicObject hisDy, String fieldKey, String fieldValue) {
        // Converts the stored text back by the simple class name of the property type,
        // lower-cased. Number and date parsing throws on text that does not fit the type.
        String propertyType = property.getPropertyType().getSimpleName();
        // For reference fields the key is "field,id"; other keys have no comma and give a
        // one-element array.
        String[] fieldKeyArr = fieldKey.split(",");
        String trueFieldKey = fieldKeyArr[0];
        switch (propertyType.toLowerCase()) {
            case "ilocalestring":
                LocaleString localeString = new LocaleString(fieldValue);
                hisDy.set(trueFieldKey, localeString);
                break;
            case "date":
                // The text must be ISO yyyy-MM-dd, the form getStringFormater writes. It becomes
                // midnight in the system time zone.
                LocalDate localDate = LocalDate.parse(fieldValue);
                ZoneId zone = ZoneId.systemDefault();
                Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
                hisDy.set(trueFieldKey, Date.from(instant));
                break;
            case "boolean":
                hisDy.set(trueFieldKey, Boolean.valueOf(fieldValue));
                break;
            case "integer":
            case "int":
                hisDy.set(trueFieldKey, Integer.valueOf(fieldValue));
                break;
            case "long":
                hisDy.set(trueFieldKey, Long.valueOf(fieldValue));
                break;
            case "bigdecimal":
                hisDy.set(trueFieldKey, new BigDecimal(fieldValue));
                break;
            // The reference id comes from the key, not from fieldValue. For example, "xyz,123"
            // sets both xyz and xyz_id to 123L. A key without an id would throw here.
            case "dynamicobject":
                hisDy.set(trueFieldKey, Long.valueOf(fieldKeyArr[1]));
                hisDy.set(trueFieldKey + "_id", Long.valueOf(fieldKeyArr[1]));
                break;
            default:
                // Unlisted types, text types included, receive the raw string.
                hisDy.set(trueFieldKey, fieldValue);
                break;
        }
    }

}
