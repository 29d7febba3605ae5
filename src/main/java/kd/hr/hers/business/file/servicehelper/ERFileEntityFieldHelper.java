/*
 * Builds the field-configuration rows for an HR file entity. Field metadata is loaded through
 * HREntityHelper, stripped of common audit and link keys plus a per-entity ignore list, and each
 * remaining field becomes a hers_filemobfieldbase object with show, remove, edit, input, check and
 * order flags. getFieldByEntityIdentity or getFieldByBaseInfo produce the maps that
 * getSortedFields consumes, together with the default-shown paths from getNotMoveFieldInfo and the
 * base-info order from getBaseInfoInitFieldOrder. getEntryEntityVs splits rows into the left and
 * right entry tables by show flag, using the column layout from initTableValue, while
 * getDiffFieldOrder and getAfterMoveEntryCnfOrder number rows after those already in the tables.
 */
package kd.hr.hers.business.file.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;

/**
 * Keeps no instance fields; every method works only from its arguments, the form model it is given
 * and the static JSON strings, which are parsed again on each call.
 */
public class ERFileEntityFieldHelper {
    /**
     * Ignore list: each entry pairs an entity identity with comma-separated bare field keys that
     * removePMField deletes from that entity's field map; the keys carry no entity prefix because
     * they are matched against the raw keys returned by HREntityHelper.getAllFields.
     */
    private static String IGNOREFIELDJSON = "{\"fieldinfo\":[\n" +
            "  {\"entityidentity\":\"hers_pernontsprop\",\"fieldkey\":\"deathdate,description\"},\n" +
            "  {\"entityidentity\":\"hers_pertsprop\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_person\",\"fieldkey\":\"description,headsculpture\"},\n" +
            "  {\"entityidentity\":\"hers_perregion\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_percontact\",\"fieldkey\":\"description,livecountryid,liveproviceid,livecityid\"},\n" +
            "  {\"entityidentity\":\"hers_empjobrel\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_empentrel\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_percre\",\"fieldkey\":\"description,isidentity\"},\n" +
            "  {\"entityidentity\":\"hers_pereduexp\",\"fieldkey\":\"description,schooltype\"},\n" +
            "  {\"entityidentity\":\"hers_perbankcard\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perworkexp\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_empproexp\",\"fieldkey\":\"businessstatus\"},\n" +
            "  {\"entityidentity\":\"hers_persocialrel\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_empcontract\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perprotitle\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perhobby\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perpractqual\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perocpqual\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perocpqual\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perimmcre\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_perextcer\",\"fieldkey\":\"description\"},\n" +
            "  {\"entityidentity\":\"hers_empappraise\",\"fieldkey\":\"description\"}\n" +
            "  {\"entityidentity\":\"hers_emporgrelall\",\"fieldkey\":\"adminorg,description\"}\n" +
            "]}";


    /**
     * Default-shown fields: each entry maps an entity identity to comma-separated "entity.field"
     * paths, which getSortedFields compares with the prefixed path it builds for each field. The
     * hers_baseinfo entry mixes paths from several entities because base info is assembled from
     * six separate field maps.
     */
    private static String FIELDJSON = "{\"fieldinfo\":[\n" +
            "  {\"entityidentity\":\"hers_baseinfo\",\"fieldkey\":\"hers_pertsprop.marriagestatus,hers_pertsprop.procreatstatus," +
            "hers_perregion.nativeplace,hers_perregion.politicalstatus," +
            "hers_pernontsprop.beginservicedate,hers_percontact.phone,hers_percontact.busemail,hers_percontact.liveaddress," +
            "hers_percontact.e1name,hers_percontact.e1relation,hers_percontact.e1phone\"},\n" +
            "  {\"entityidentity\":\"hers_pereduexp\",\"fieldkey\":\"hers_pereduexp.graduateschool,hers_pereduexp.major," +
            "hers_pereduexp.admissiondate,hers_pereduexp.gradutiondate,hers_pereduexp.education,hers_pereduexp.edunature\"},\n" +
            "  {\"entityidentity\":\"hers_emporgrelall\",\"fieldkey\":\"hers_emporgrelall.startdate,hers_emporgrelall.enddate," +
            "hers_emporgrelall.servicelength,hers_emporgrelall.company,hers_emporgrelall.position,hers_emporgrelall.job," +
            "hers_emporgrelall.isprimary,hers_emporgrelall.postype,hers_emporgrelall.workplace,hers_emporgrelall.businessstatus," +
            "hers_emporgrelall.variationtype,hers_emporgrelall.endvariationtype,hers_emporgrelall.variationreason," +
            "hers_emporgrelall.endvariationreason,hers_emporgrelall.sysenddate\"},\n" +
            "  {\"entityidentity\":\"hers_empjobrel\",\"fieldkey\":\"hers_empjobrel.startdate,hers_empjobrel.sysenddate," +
            "hers_empjobrel.enddate,hers_empjobrel.job,hers_empjobrel.jobseq,hers_empjobrel.jobfamily,hers_empjobrel.jobclass," +
            "hers_empjobrel.joblevel,hers_empjobrel.jobgrade,hers_empjobrel.businessstatus,hers_empjobrel.variationtype," +
            "hers_empjobrel.endvariationtype,hers_empjobrel.variationtreason,hers_empjobrel.endvariationtreason," +
            "hers_empjobrel.company,hers_empjobrel.adminorg,hers_empjobrel.position\"},\n" +
            "  {\"entityidentity\":\"hers_empentrel\",\"fieldkey\":\"hers_empentrel.startdate,hers_empentrel.servicelength," +
            "hers_empentrel.probation,hers_empentrel.probationunit,hers_empentrel.regulardate\"},\n" +
            "  {\"entityidentity\":\"hers_percre\",\"fieldkey\":\"hers_percre.credentialstype,hers_percre.number,hers_percre.percardname," +
            "hers_percre.ismajor,hers_percre.issuedate,hers_percre.expirationdate\"},\n" +
            "  {\"entityidentity\":\"hers_perbankcard\",\"fieldkey\":\"hers_perbankcard.bankdeposit,hers_perbankcard.username," +
            "hers_perbankcard.bankcardnum\"},\n" +
            "  {\"entityidentity\":\"hers_perworkexp\",\"fieldkey\":\"hers_perworkexp.startdate,hers_perworkexp.enddate,hers_perworkexp.tenuretime," +
            "hers_perworkexp.unitname,hers_perworkexp.trade,hers_perworkexp.businesstypeid,hers_perworkexp.position," +
            "hers_perworkexp.department\"},\n" +
            "  {\"entityidentity\":\"hers_empproexp\",\"fieldkey\":\"hers_empproexp.startdate,hers_empproexp.enddate,hers_empproexp.name," +
            "hers_empproexp.role,hers_empproexp.duty,hers_empproexp.description\"},\n" +
            "  {\"entityidentity\":\"hers_persocialrel\",\"fieldkey\":\"hers_persocialrel.socialreltypeid,hers_persocialrel.name," +
            "hers_persocialrel.workunit,hers_persocialrel.duty,hers_persocialrel.phone\"},\n" +
            "  {\"entityidentity\":\"hers_empcontract\",\"fieldkey\":\"hers_empcontract.contractterm,hers_empcontract.month," +
            "hers_empcontract.startdate,hers_empcontract.enddate,hers_empcontract.partya\"},\n" +
            "  {\"entityidentity\":\"hers_empprotocol\",\"fieldkey\":\"hers_empprotocol.protocoltype,hers_empprotocol.iscompensation," +
            "hers_empprotocol.protocolid,hers_empprotocol.startdate,hers_empprotocol.enddate," +
            "hers_empprotocol.description,hers_empprotocol.name\"},\n" +
            "  {\"entityidentity\":\"hers_perprotitle\",\"fieldkey\":\"hers_perprotitle.professional,hers_perprotitle.certiicateid," +
            "hers_perprotitle.prolevel,hers_perprotitle.awardtime,hers_perprotitle.details\"},\n" +
            "  {\"entityidentity\":\"hers_perocpqual\",\"fieldkey\":\"hers_perocpqual.qualification,hers_perocpqual.qualevel,hers_perocpqual.gettime,hers_perocpqual.certiicateid\"},\n" +
            "  {\"entityidentity\":\"hers_perpractqual\",\"fieldkey\":\"hers_perpractqual.qualification,hers_perpractqual.qualevel,hers_perpractqual.gettime,hers_perpractqual.certiicateid\"},\n" +
            "  {\"entityidentity\":\"hers_perimmcre\",\"fieldkey\":\"hers_perimmcre.immigratetype,hers_perimmcre.imminumber,hers_perimmcre.signdate,hers_perimmcre.enddate\"},\n" +
            "  {\"entityidentity\":\"hers_perextcer\",\"fieldkey\":\"hers_perextcer.certifyprog,hers_perextcer.isintercertify,hers_perextcer.obtaincertify," +
            "hers_perextcer.certiicatenum,hers_perextcer.obtaintime,hers_perextcer.validitytime\"},\n" +
            "  {\"entityidentity\":\"hers_empappraise\",\"fieldkey\":\"hers_empappraise.pappraisetype,hers_empappraise.year,hers_empappraise.startdate," +
            "hers_empappraise.enddate,hers_empappraise.award,hers_empappraise.awardname,hers_empappraise.awardorg\"}\n" +
            "]}";
    /**
     * Base-info display order: the position of each path in this array, counted from 1, becomes
     * its fieldorder, so hers_pernontsprop.headsculpture gets 1 and hers_person.name gets 2.
     * Inserting or reordering here shifts every later number and also changes the size after which
     * unlisted fields are numbered.
     */
    private static String INITORDERFIELD = "{\"orderfield\":[\"hers_pernontsprop.headsculpture\",\"hers_person.name\",\"hers_person.number\",\"hers_pernontsprop.nameen\",\"hers_pernontsprop.enname\",\"hers_pernontsprop.formername\",\"hers_pernontsprop.nativename\",\n" +
            "\"hers_pernontsprop.title\",\"hers_pernontsprop.gender\",\"hers_pernontsprop.birthday\",\"hers_pernontsprop.age\",\"hers_pernontsprop.birthdaytype\",\"hers_pernontsprop.lunarcalendarbirthday\",\"hers_pernontsprop.julianbirthday\",\n" +
            "  \"hers_pernontsprop.beginservicedate\",\"hers_pernontsprop.nationality\",\"hers_pernontsprop.folk\",\"hers_pertsprop.marriagestatus\",\"hers_pertsprop.procreatstatus\",\"hers_pertsprop.healthstatus\",\"hers_pernontsprop.symbolicanimals\",\n" +
            "  \"hers_pernontsprop.constellation\",\"hers_pernontsprop.bloodtype\",\"hers_pernontsprop.height\",\"hers_pernontsprop.entservicelen\",\"hers_pernontsprop.servicelen\",\"hers_perregion.politicalstatus\",\"hers_perregion.party\",\n" +
            "  \"hers_perregion.joinpartydate\",\"hers_perregion.religion\",\"hers_perregion.nativeplace\",\"hers_perregion.regresidencenature\",\"hers_perregion.birthplace\",\"hers_perregion.regresidence\",\"hers_percontact.phone\",\n" +
            "  \"hers_percontact.peremail\",\"hers_percontact.live\",\"hers_percontact.liveaddress\",\"hers_percontact.homeaddress\",\"hers_percontact.home\",\"hers_percontact.commu\",\"hers_percontact.commuaddress\",\n" +
            "  \"hers_percontact.e1name\",\"hers_percontact.e1phone\",\"hers_percontact.e1relation\",\"hers_percontact.busemail\",\"hers_percontact.sysname\",\"hers_percontact.workphone\",\"hers_percontact.otherphone\",\n" +
            "  \"hers_percontact.telephone\",\"hers_percontact.postcode\",\"hers_percontact.livecityid\",\"hers_percontact.liveproviceid\",\"hers_percontact.livecountryid\",\"hers_percontact.e2name\",\"hers_percontact.e2phone\",\n" +
            "  \"hers_percontact.e2relation\",\"hers_percontact.yunzhijia\",\"hers_percontact.wechat\",\"hers_percontact.qq\",\"hers_percontact.blog\",\"hers_percontact.facebook\",\"hers_percontact.whatsapp\",\n" +
            "  \"hers_percontact.skype\",\"hers_percontact.linkin\",\"hers_percontact.twitter\",\"hers_percontact.google\",\"hers_percontact.fax\"]}";


    /**
     * Returns one field map per source entity: six maps in a fixed order for hers_baseinfo,
     * otherwise a single map for the given identity. Each map loses the common audit and link keys
     * and then that entity's ignore list before being added.
     */
    public List<Map<String, IDataEntityProperty>> getFieldByEntityIdentity(String entityIdentity) {
        List<Map<String, IDataEntityProperty>> allFields = new ArrayList<>();
        // 如果是基本信息需要查询所有信息子实体数据
        if ("hers_baseinfo".equals(entityIdentity)) {
            // Each base-info entity is loaded on its own and keyed by bare field key, so a key
            // such as description can appear in several maps without one overwriting another.
            Map<String, IDataEntityProperty> tspropFields = HREntityHelper.getAllFields("hers_pertsprop");
            // 基本信息
            Map<String, IDataEntityProperty> nontspropFields = HREntityHelper.getAllFields("hers_pernontsprop");
            // 人员扩展信息
            Map<String, IDataEntityProperty> perextFields = HREntityHelper.getAllFields("hers_perext");
            // 个人信息
            Map<String, IDataEntityProperty> personFields = HREntityHelper.getAllFields("hers_person");
            // 户籍地
            Map<String, IDataEntityProperty> perregionFields = HREntityHelper.getAllFields("hers_perregion");
            // 联系信息
            Map<String, IDataEntityProperty> percontactFields = HREntityHelper.getAllFields("hers_percontact");
            // 去除冗余字段
            removeRedundantField(tspropFields);
            removeRedundantField(nontspropFields);
            removeRedundantField(perextFields);
            removeRedundantField(personFields);
            removeRedundantField(perregionFields);
            removeRedundantField(percontactFields);
            // 去除PM字段
            removePMField(tspropFields, "hers_pertsprop");
            // Each call passes the identity whose ignore entry applies; an identity without an
            // entry in IGNOREFIELDJSON, such as hers_perext, loses no field-specific keys.
            removePMField(nontspropFields, "hers_pernontsprop");
            removePMField(perextFields, "hers_perext");
            removePMField(personFields, "hers_person");
            removePMField(perregionFields, "hers_perregion");
            removePMField(percontactFields, "hers_percontact");
            // The add order is the order in which getSortedFields walks the maps, which decides
            // the numbers given to fields missing from INITORDERFIELD.
            allFields.add(tspropFields);
            allFields.add(nontspropFields);
            allFields.add(perextFields);
            allFields.add(personFields);
            allFields.add(perregionFields);
            allFields.add(percontactFields);
        } else {
            // 获取除基本信息以外的字段信息
            Map<String, IDataEntityProperty> singleFields = HREntityHelper.getAllFields(entityIdentity);
            removeRedundantField(singleFields);
            removePMField(singleFields, entityIdentity);
            allFields.add(singleFields);
        }
        return allFields;
    }

    /**
     * Always builds the six base-info maps and gives the same result as
     * getFieldByEntityIdentity("hers_baseinfo"); the two removal steps run in the other order
     * here, but both only delete keys, so the order does not change the outcome.
     */
    public List<Map<String, IDataEntityProperty>> getFieldByBaseInfo() {
        List<Map<String, IDataEntityProperty>> allFields = new ArrayList<>();
        // 查询所有基本信息字段
        Map<String, IDataEntityProperty> tspropFields = HREntityHelper.getAllFields("hers_pertsprop");
        Map<String, IDataEntityProperty> nontspropFields = HREntityHelper.getAllFields("hers_pernontsprop");
        Map<String, IDataEntityProperty> perextFields = HREntityHelper.getAllFields("hers_perext");
        Map<String, IDataEntityProperty> personFields = HREntityHelper.getAllFields("hers_person");
        Map<String, IDataEntityProperty> perregionFields = HREntityHelper.getAllFields("hers_perregion");
        Map<String, IDataEntityProperty> percontactFields = HREntityHelper.getAllFields("hers_percontact");
        // 去除PM字段
        removePMField(tspropFields, "hers_pertsprop");
        removePMField(nontspropFields, "hers_pernontsprop");
        removePMField(perextFields, "hers_perext");
        removePMField(personFields, "hers_person");
        removePMField(perregionFields, "hers_perregion");
        removePMField(percontactFields, "hers_percontact");
        // 去除冗余字段
        removeRedundantField(tspropFields);
        removeRedundantField(nontspropFields);
        removeRedundantField(perextFields);
        removeRedundantField(personFields);
        removeRedundantField(perregionFields);
        removeRedundantField(percontactFields);
        allFields.add(tspropFields);
        allFields.add(nontspropFields);
        allFields.add(perextFields);
        allFields.add(personFields);
        allFields.add(perregionFields);
        allFields.add(percontactFields);
        return allFields;
    }

    /**
     * 移除无意义字段
     */
    private static void removeRedundantField(Map<String, IDataEntityProperty> fieldMap) {
        // A null map is left alone; removing a key that a map does not contain leaves it
        // unchanged, so one list serves every entity.
        if (fieldMap != null) {
            fieldMap.remove("creator");
            fieldMap.remove("createtime");
            fieldMap.remove("modifier");
            fieldMap.remove("modifytime");
            fieldMap.remove("vid");
            fieldMap.remove("person");
            fieldMap.remove("employee");
            fieldMap.remove("cmpemp");
            fieldMap.remove("depemp");
            fieldMap.remove("issingle");
            fieldMap.remove("index");
            fieldMap.remove("ishrcreate");
        }
    }

    /**
     * 去除实体配置的忽略字段
     */
    private void removePMField(Map<String, IDataEntityProperty> allFieldMap, String entityIdentity) {
        // Parses IGNOREFIELDJSON on every call and stops at the first entry whose identity
        // matches, so a repeated identity later in the list is never read.
        JSONObject jsonObject = (JSONObject) JSON.parse(IGNOREFIELDJSON);
        JSONArray fieldArray = (JSONArray) jsonObject.get("fieldinfo");
        // Stays empty when no entry matches, so none of the listed fields are removed for that
        // entity.
        String ignoreFieldKey = "";
        for (Object field : fieldArray) {
            JSONObject fieldDetail = (JSONObject) field;
            String identity = (String) fieldDetail.get("entityidentity");
            if (identity.equals(entityIdentity)) {
                ignoreFieldKey = (String) fieldDetail.get("fieldkey");
                break;
            }
        }
        // Splits the matched keys, e.g. "description,isidentity" for hers_percre gives two keys to
        // remove.
        String[] fieldArr = ignoreFieldKey.split(",");
        if (fieldArr.length == 0) {
            return;
        }
        // 遍历移除忽略字段
        for (String ignoreField : fieldArr) {
            // Keys listed for an entity but absent from its map leave the map unchanged.
            allFieldMap.remove(ignoreField);
        }

    }

    /**
     * 获取基本信息初始化排序
     */
    public Map<String, Integer> getBaseInfoInitFieldOrder() {
        // Maps each path to its 1-based position; the map's size, 68 for the current list, is
        // later treated as the last configured order number.
        JSONObject jsonObject = (JSONObject) JSON.parse(INITORDERFIELD);
        JSONArray fieldArray = (JSONArray) jsonObject.get("orderfield");
        Map<String, Integer> resultMap = new HashMap<>(16);
        for (int i = 0; i < fieldArray.size(); i++) {
            // Elements come back as Object, hence toString; index i is stored as i + 1 so that
            // order 0 is never used by a configured field.
            resultMap.put(fieldArray.get(i).toString(), i + 1);
        }
        return resultMap;
    }

    /**
     * 基本信息字段进行排序操作
     *
     * @param collection 排序数据源
     */
    public void sortBaseInfoField(DynamicObjectCollection collection,String entryFlag) {
        // Picks the order column: null selects the plain fieldorder of rows built by
        // getSortedFields, while a suffix such as "_left" selects fieldorder_left on entry-table
        // rows.
        String orderField;
        if (entryFlag == null){
            orderField = "fieldorder";
        }else {
            orderField = "fieldorder"+entryFlag;
        }
        // Sorts the collection in place, ascending by the chosen column; rows with equal order
        // compare as 0.
        collection.sort((o1, o2) -> {
            // Only the sign of the difference is used, e.g. orders 3 and 7 give -4, so the row
            // with 3 comes first.
            int diff = o1.getInt(orderField) - o2.getInt(orderField);
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });
    }

    /**
     * 返回排序后的字段集合
     */
    public DynamicObjectCollection getSortedFields(List<Map<String, IDataEntityProperty>> allFields, String entityIdentity, AbstractFormDataModel model, Map<String, String> fieldMap, Long entityId, Long entityCnfId) {
        // Computed once before the loop: -1 when both entry tables are empty, otherwise the next
        // free number after their last rows; it numbers base-info fields absent from
        // INITORDERFIELD.
        int diffFieldOrder = getDiffFieldOrder(model);
        DynamicObjectCollection fieldCollection = new DynamicObjectCollection();
        // Used only to create empty hers_filemobfieldbase objects; nothing is saved here.
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hers_filemobfieldbase");
        // 从fieldMap中获取初始默认已勾选字段
        Set<String> fieldSet = new HashSet<>();
        // An identity without a default-shown entry leaves fieldSet empty, so every field starts
        // hidden and removable.
        if (fieldMap.get(entityIdentity) != null) {
            String notMoveField = fieldMap.get(entityIdentity);
            fieldSet = new HashSet<>(Arrays.asList(notMoveField.split(",")));
        }
        // 获取基本信息字段初始化排序
        Map<String, Integer> initFieldOrder = getBaseInfoInitFieldOrder();
        // 初始化非默认字段序号
        int initFieldSize = initFieldOrder.size();
        for (Map<String, IDataEntityProperty> allField : allFields) {
            for (Map.Entry<String, IDataEntityProperty> field : allField.entrySet()) {
                String fieldKey = field.getKey();
                IDataEntityProperty fieldValue = field.getValue();
                // The prefix comes from the extend name of the property's parent, not from
                // entityIdentity, so each path names its owning entity and must match the prefixed
                // form used in FIELDJSON and INITORDERFIELD for the show and order lookups to hit.
                String trueEntityName = allField.get(fieldKey).getParent().getExtendName();
                String absoluteField = trueEntityName + "." + fieldKey;
                String fieldName = fieldValue.getDisplayName().getLocaleValue();
                DynamicObject dy = fieldHelper.generateEmptyDynamicObject();
                // 默认字段名称
                dy.set("fieldname", fieldName);
                //默认字段的绝对路径
                dy.set("fieldkey", absoluteField);
                // entitykey and entitycnfid are copied unchanged to every row, tying all generated
                // fields to the same entity and configuration ids.
                dy.set("entitykey", entityId);
                dy.set("entitycnfid", entityCnfId);
                // 默认不可编辑
                dy.set("isfieldedit", false);
                // 默认是否显示
                if (fieldSet.contains(absoluteField)) {
                    // 在预设中则将默认展示字段设置为true并以右侧的顺序
                    dy.set("isfieldshow", true);
                    dy.set("isfieldremove", false);
                } else {
                    dy.set("isfieldshow", false);
                    dy.set("isfieldremove", true);
                }
                // 默认是否输入
                dy.set("isfieldinput", false);
                // 默认是否校验
                dy.set("isfieldcheck", false);
                // 默认序号排序
                if("hers_baseinfo".equals(entityIdentity)) {
                    // 如果存在于预设中，根据预设内的顺序进行排序
                    if (initFieldOrder.containsKey(absoluteField)) {
                        dy.set("fieldorder", initFieldOrder.get(absoluteField));
                    } else {
                        // 如果有增量数据，则从最后一位顺位排下去
                        if (diffFieldOrder == -1) {
                            dy.set("fieldorder", initFieldSize + 1);
                            initFieldSize += 1;
                        } else {
                            dy.set("fieldorder", diffFieldOrder);
                            diffFieldOrder += 1;
                        }
                    }
                } else  {
                    dy.set("fieldorder",0);
                }

                fieldCollection.add(dy);
            }
        }
        // Sorting by the plain fieldorder column puts configured fields in INITORDERFIELD order,
        // followed by the unlisted ones in the order they were numbered.
        if ("hers_baseinfo".equals(entityIdentity)){
            // 进行排序
            sortBaseInfoField(fieldCollection,null);
        }
        return fieldCollection;
    }

    /**
     * 获取diff数据待排序数值
     *
     * @return -1|待排序数值
     */
    private int getDiffFieldOrder(AbstractFormDataModel model) {
        // Reads the rows currently in the form's two entry tables; each table's last row is taken
        // as its highest order, so both tables are expected to be kept in ascending order.
        DynamicObjectCollection entryLeft = model.getEntryEntity("entryentity_left");
        DynamicObjectCollection entryRight = model.getEntryEntity("entryentity_right");
        int leftSize = entryLeft.size();
        int rightSize = entryRight.size();
        // -1 tells getSortedFields to number unlisted fields from INITORDERFIELD's size instead.
        if (leftSize == 0 && rightSize == 0) {
            return -1;
        }
        // 如果左右侧都有数据，根据左右最大值取较大值抬头，再+1
        if (leftSize != 0 && rightSize != 0) {
            DynamicObject leftDy = entryLeft.get(leftSize - 1);
            DynamicObject rightDy = entryRight.get(rightSize - 1);
            int rightMaxOrder = rightDy.getInt("fieldorder_right");
            int leftMaxOrder = leftDy.getInt("fieldorder_left");
            // Example: left ends at 12 and right at 30, so 31 is returned; when both end at the
            // same value that value plus 1 is returned.
            return leftMaxOrder > rightMaxOrder ? (leftMaxOrder + 1) : (rightMaxOrder + 1);
        } else {
            // 如果左侧无数据并且右侧有数据，取右侧数据最大值+1
            if (leftSize == 0) {
                DynamicObject rightDy = entryRight.get(rightSize - 1);
                return rightDy.getInt("fieldorder_right") + 1;
            } else {
                // 如果右侧无数据并且左侧有数据，取左侧数值最大值+1
                DynamicObject leftDy = entryLeft.get(leftSize - 1);
                return leftDy.getInt("fieldorder_left") + 1;
            }
        }
    }

    /**
     * 根据联查结果构建tableValueSetter，用于多实体填值
     *
     * @param collection 数据集合
     * @return Map<String, TableValueSetter>
     */
    public Map<String, TableValueSetter> getEntryEntityVs(DynamicObjectCollection collection, String entryFlag) {
        // Returns up to two setters keyed by entry-table name; a side with no rows gets no key, so
        // callers must handle its absence.
        Map<String, TableValueSetter> resultMap = new HashMap<>();
        TableValueSetter leftVs = new TableValueSetter();
        TableValueSetter rightVs = new TableValueSetter();
        initTableValue(leftVs, "_left");
        initTableValue(rightVs, "_right");
        // Reassigned for every row before use, so no value carries over from a previous row.
        Long entityKey = 0L;
        for (DynamicObject dy : collection) {
            // entryFlag is appended to every column name and must match the collection's own
            // columns, e.g. "_right" to read rows of entryentity_right, or an empty string for
            // rows from getSortedFields.
            String fieldName = dy.getString("fieldname" + entryFlag);
            String fieldKey = dy.getString("fieldkey" + entryFlag);
            // entitykey may hold a loaded base-data object or a raw id; both are reduced to a Long
            // id before the row is copied.
            if (dy.get("entitykey" + entryFlag) instanceof DynamicObject) {
                entityKey = dy.getDynamicObject("entitykey" + entryFlag).getLong("id");
            } else {
                entityKey = dy.getLong("entitykey" + entryFlag);
            }
            Long entityCnfId = dy.getLong("entitycnfid" + entryFlag);
            boolean isFieldEdit = dy.getBoolean("isfieldedit" + entryFlag);
            boolean isFieldShow = dy.getBoolean("isfieldshow" + entryFlag);
            boolean isFieldInput = dy.getBoolean("isfieldinput" + entryFlag);
            boolean isFieldCheck = dy.getBoolean("isfieldcheck" + entryFlag);
            boolean isFieldRemove = dy.getBoolean("isfieldremove" + entryFlag);
            int fieldOrder = dy.getInt("fieldorder" + entryFlag);
            // Visible fields go to the right table and hidden ones to the left, and the show value
            // is written as a literal equal to isFieldShow. The array follows the column order
            // registered by initTableValue, so both must change together.
            if (isFieldShow) {
                rightVs.addRow(new Object[]{fieldName, fieldKey, entityKey, entityCnfId, isFieldEdit, true, isFieldInput, isFieldCheck, isFieldRemove, fieldOrder});
            } else {
                leftVs.addRow(new Object[]{fieldName, fieldKey, entityKey, entityCnfId, isFieldEdit, false, isFieldInput, isFieldCheck, isFieldRemove, fieldOrder});
            }
        }
        // 当数值不为空，再向map中塞入数据(防止空条目出现)
        if (leftVs.getCount() > 0) {
            resultMap.put("entryentity_left", leftVs);
        }
        if (rightVs.getCount() > 0) {
            resultMap.put("entryentity_right", rightVs);
        }
        return resultMap;
    }

    /**
     * tableValueSetter 赋值
     *
     * @param entryFlag 分录标识
     */
    public void initTableValue(TableValueSetter vs, String entryFlag) {
        // Registers ten columns in a fixed order that getEntryEntityVs relies on when adding row
        // arrays; the suffix, "_left" or "_right", picks which entry table's fields are addressed.
        vs.addField("fieldname" + entryFlag);
        vs.addField("fieldkey" + entryFlag);
        vs.addField("entitykey" + entryFlag);
        vs.addField("entitycnfid" + entryFlag);
        vs.addField("isfieldedit" + entryFlag);
        vs.addField("isfieldshow" + entryFlag);
        vs.addField("isfieldinput" + entryFlag);
        vs.addField("isfieldcheck" + entryFlag);
        vs.addField("isfieldremove" + entryFlag);
        vs.addField("fieldorder" + entryFlag);
    }

    /**
     * 移动字段后获取配置好的排序序号
     *
     * @param moveCollection 移动数据源
     * @param leftCollection 左侧数据源
     */
    public List<Integer> getAfterMoveEntryCnfOrder(DynamicObjectCollection moveCollection, DynamicObjectCollection leftCollection) {
        // Returns one order number per row of moveCollection, in the same sequence, so the caller
        // can pair numbers and rows by index.
        List<Integer> resultList = new ArrayList<>();
        // 获取基本信息初始化顺位
        Map<String, Integer> cnfFieldOrder = getBaseInfoInitFieldOrder();
        int leftCollSize = leftCollection.size();
        // 返回序号用的值
        int lastRowOrder = 0;
        // 如果左侧有数值
        if (leftCollSize != 0) {
            // The left table's last row is taken as its highest order, which assumes that table is
            // sorted.
            DynamicObject lastLeftDy = leftCollection.get(leftCollSize - 1);
            lastRowOrder = lastLeftDy.getInt("fieldorder_left");
        }
        // 如果有无配置字段，从配置字段末尾顺位重新开始排(如果配置字段数量大于左侧最大排序数字，从配置字段长度+1开始重新排序)
        int cnfFieldOrderSize = cnfFieldOrder.size();
        int noCnfFieldOrder = 0;
        // Unconfigured fields must not collide with configured positions, so numbering starts
        // after the larger of the configured list size and the left table's last order. Example:
        // last order 10 with 68 configured paths gives 69, 70; a last order of 80 gives 81, 82.
        if (lastRowOrder < cnfFieldOrderSize) {
            noCnfFieldOrder = cnfFieldOrderSize + 1;
        } else {
            // 如果上一行顺位大于最大顺位取上一行顺位+1排序
            noCnfFieldOrder = lastRowOrder + 1;
        }
        // 遍历欲移动数据行
        for (DynamicObject dy : moveCollection) {
            // Reads the right-table key column, so moveCollection is expected to hold
            // entryentity_right rows; a configured field always receives its fixed INITORDERFIELD
            // position.
            String fieldKey = dy.getString("fieldkey_right");
            // 如果配置字段中存在该字段
            if (cnfFieldOrder.containsKey(fieldKey)) {
                resultList.add(cnfFieldOrder.get(fieldKey));
            } else {
                resultList.add(noCnfFieldOrder);
                noCnfFieldOrder+=1;
            }
        }
        return resultList;
    }


    /**
     * 获取默认展示(无需移动)的字段
     */
    public Map<String, String> getNotMoveFieldInfo() {
        // Maps each entity identity to its comma-separated path string, which getSortedFields
        // splits into a set; if an identity were repeated, put would keep only the last entry's
        // paths.
        JSONObject jsonObject = (JSONObject) JSON.parse(FIELDJSON);
        JSONArray fieldArray = (JSONArray) jsonObject.get("fieldinfo");
        Map<String, String> fieldMap = new HashMap<>();
        for (Object field : fieldArray) {
            JSONObject fieldDetail = (JSONObject) field;
            String entityIdentity = (String) fieldDetail.get("entityidentity");
            String fieldKey = (String) fieldDetail.get("fieldkey");
            fieldMap.put(entityIdentity, fieldKey);
        }
        return fieldMap;
    }

}
