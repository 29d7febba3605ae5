/*
 * Helpers for employee-file records held as DynamicObject rows. They copy field values between
 * entities of different types, load the stored row for a change event and refresh it from an older
 * row, build the field lists and filters used to query history rows, and build unsaved
 * hers_ermanfilehis rows after quit or transfer business. copyEntityValue is the core copier.
 * loadObjectToUpdate and copyERFileValue call it with excludePro and then fill person, employee
 * and depemp from the target's own _id fields, because the copier skips those fields. getSynchInfo
 * gathers one person's history rows for an event into a nested list of maps.
 */
package kd.hr.hers.business.file.helper;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;

public class ERFileHelper {

    private static Log logger = LogFactory.getLog(ERFileHelper.class);

    /**
     * Fields that loadObjectToUpdate and copyERFileValue never copy: id, bo, the person, employee
     * and depemp links, creator and modifier, and the ce, cedt, lme, lmedt, bsed and status
     * fields. The target row therefore keeps its own keys and bookkeeping values.
     */
    private static final List<String> excludePro = new ArrayList<String>(Arrays.asList("id", "bo", "person",
            "person_id", "employee", "employee_id", "depemp", "depemp_id", "businessstatus", "ce", "ce_id", "bsed",
            "datastatus", "cedt", "lme", "lme_id", "lmedt", "creator", "creator_id", "modifier", "modifier_id"));

    /**
     * Suffix of raw reference-id fields; copyEntityValue skips them and copies the reference field
     * itself instead.
     */
    private static final String F7_SYMBOL = "_id";

    /**
     * <h1>复制实体属性</h1>
     * <p>1、过滤掉属性名为multilanguagetext、以_id结尾的属性；（F7类型的属性要单独进行处理）。<p>
     * <p>2、过滤掉excludePro指定的属性；</p>
     * <p>3、处理objToNamePro指定的属性：取objToNamePro属性的名称属性值；</p>
     * <p>4、不拷贝value为空的多语文本框属性。</p>
     * 
     * @param fromEntity
     * @param toEntity
     * @param excludePro
     * @param objToNamePro
     */
    public static void copyEntityValue(DynamicObject fromEntity, DynamicObject toEntity, List<String> excludePro,
            List<String> objToNamePro) {
        // Silently does nothing when either entity is null, or when either property list is
        // missing or empty.
        if (fromEntity == null || toEntity == null)
            return;

        DataEntityPropertyCollection fromPros = fromEntity.getDataEntityType().getProperties();
        DataEntityPropertyCollection toPros = toEntity.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.size() < 1 || toPros == null || toPros.size() < 1)
            return;

        boolean excludeFlag = false;
        boolean objToNameProFlag = false;

        if (excludePro != null && excludePro.size() > 0)
            excludeFlag = true;
        if (objToNamePro != null && objToNamePro.size() > 0)
            objToNameProFlag = true;

        for (IDataEntityProperty pro : fromPros) {
            String proName = pro.getName();
            if ("multilanguagetext".equals(proName))
                continue;

            if (excludeFlag && excludePro.contains(proName))
                continue;

            // An x_id field is skipped because its reference field x goes through the
            // DynamicObject branch below, which sets that reference's primary key on the target.
            if (proName.endsWith(F7_SYMBOL))
                continue;

            Object value = fromEntity.get(proName);
            // toEntity存在同样字段再复制
            boolean toEntityExistPro = existProperty(toEntity, proName);
            // Both checks read the same target property collection, so the only requirement is
            // that the name exists on the target. Fields that exist only on the target stay
            // untouched.
            if (toEntityExistPro && toPros.containsKey(proName)) {
                // toEntity的属性proName值设置为fromEntity中proName属性的名称值
                if (objToNameProFlag && objToNamePro.contains(proName)) {
                    // For listed fields the target gets the name text of the referenced object,
                    // set through the property's setValue, instead of a key.
                    Object objValue = getObjectToName(fromEntity, proName);
                    IDataEntityProperty prop = (IDataEntityProperty) toEntity.getDataEntityType().getProperties()
                            .get(proName);
                    prop.setValue(toEntity, objValue);
                } else {
                    if (value instanceof DynamicObject) {
                        // A reference is copied as its primary key, so the target resolves the
                        // object through its own property type.
                        toEntity.set(proName, ((DynamicObject) value).getPkValue());
                    } else if (value instanceof OrmLocaleValue) {
                        String valueStr = ((OrmLocaleValue) value).getLocaleValue();
                        // A multilingual value with empty text in the current locale is not
                        // copied, and the target keeps its existing value. Continue skips only
                        // this field, and the loop goes on with the rest.
                        if (HRStringUtils.isEmpty(valueStr)) {
                            continue;
                        } else {
                            toEntity.set(proName, value);
                        }
                    } else {
                        toEntity.set(proName, value);
                    }
                }
            }
        }

    }

    /**
     * <h1>动态实体是否存在某属性</h1>
     * 
     * @param obj
     * @param key
     * @return
     */
    public static boolean existProperty(DynamicObject obj, String key) {
        boolean existProperty = false;
        // Gives false instead of failing when the object, its type or its property list is null.
        if (obj != null && obj.getDataEntityType() != null && obj.getDataEntityType().getProperties() != null) {
            existProperty = obj.getDataEntityType().getProperties().containsKey(key);
        }

        return existProperty;
    }

    /**
     * <h1>获取实体属性的名称值</h1>
     * <p>默认为多语文本字段：name</p>
     * 
     * @param obj
     * @param key
     * @return
     */
    public static Object getObjectToName(DynamicObject obj, String key) {
        Object name = null;
        Object objValue = obj.get(key);
        // Only a referenced object that has a name property yields its name string. Null, a plain
        // value, or an object without name is returned as it is.
        if (objValue instanceof DynamicObject && existProperty((DynamicObject) objValue, "name")) {
            name = ((DynamicObject) objValue).getString("name");
        } else {
            name = objValue;
        }
        return name;
    }


    /**
     * 加载需要更新的实体
     *
     * @param entityName
     * @param dys
     * @return
     */
    public static DynamicObject[] loadObjectToUpdate(String entityName, DynamicObject[] dys) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        // hers_personhis;hers_employeehis;hers_cmpemphis;hers_depemphis
        if ("hers_personhis".equals(entityName)
                || "hers_employeehis".equals(entityName)
                || "hers_cmpemphis".equals(entityName)
                || "hers_depemphis".equals(entityName)) {
            return dys;
        }

        // dys must hold at least one row. Only the first input row is used: its ce value selects
        // the stored rows, and its values are copied onto the first of them. Any further loaded
        // rows are returned unmodified.
        DynamicObject oldDys = dys[0];
        long eventId = oldDys.getLong("ce");
        QFilter filter = new QFilter("ce", "=", eventId);
        DynamicObject[] newDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName, new QFilter[] {filter});
        // Returns null, not an empty array, when no stored row has this ce value.
        if (newDys == null || newDys.length < 1) {
            return null;
        }

        copyEntityValue(oldDys, newDys[0], excludePro, null);
        // The copier skipped person_id, and excludePro skipped person, so person is set from the
        // target's own person_id. Employee and depemp are handled the same way, so each link keeps
        // the target's value, not the source's.
        if (existProperty(newDys[0], "person_id"))
            newDys[0].set("person", newDys[0].get("person_id"));
        if (existProperty(newDys[0], "employee_id"))
            newDys[0].set("employee", newDys[0].get("employee_id"));
        if (existProperty(newDys[0], "depemp_id"))
            newDys[0].set("depemp", newDys[0].get("depemp_id"));

        return newDys;
    }

    /**
     * 复制人员业务属性值
     *
     * @param oldDy 源实体
     * @param newDy 新实体
     */
    public static void copyERFileValue(DynamicObject oldDy, DynamicObject newDy) {
        // Same copy and link refresh as loadObjectToUpdate, applied to a target the caller
        // supplies instead of one loaded by ce.
        copyEntityValue(oldDy, newDy, excludePro, null);
        if (existProperty(newDy, "person_id"))
            newDy.set("person", newDy.get("person_id"));
        if (existProperty(newDy, "employee_id"))
            newDy.set("employee", newDy.get("employee_id"));
        if (existProperty(newDy, "depemp_id"))
            newDy.set("depemp", newDy.get("depemp_id"));
    }

    /**
     * Returns a list with one map holding personInfo and depInfo, or an empty list when no
     * hers_personhis row has this ce value.
     */
    public static List<Map<String, Object>> getSynchInfo(long eventId) {
        Log log = LogFactory.getLog(ERFileHelper.class);
        log.info("getSynchInfo-->eventId:" + eventId);
        List<Map<String, Object>> param = new ArrayList<>();

        Map<String, Object> personInfoMap = new HashMap<>();
        List<Map<String, Object>> depList = new ArrayList<>();
        Map<String, String> dpt;

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_personhis");
        // Every history query below uses this same ce filter. Four entities are read with
        // queryOne, and position relations are read with query, which can give several rows.
        QFilter idFilter = new QFilter("ce", "=", eventId);
        QFilter[] idFilters = {idFilter};
        String selectPro = "bo,name,number";
        DynamicObject perDys = hrBaseServiceHelper.queryOne(selectPro, idFilters);
        if (perDys == null) {
            return param;
        }

        HRBaseServiceHelper nontspropHisHelper = new HRBaseServiceHelper("hers_pernontsprophis");
        selectPro = "birthday,gender,headsculpture";
        DynamicObject perNonDys = nontspropHisHelper.queryOne(selectPro, idFilters);
        HRBaseServiceHelper contactHisHelper = new HRBaseServiceHelper("hers_percontacthis");
        selectPro = "phone,peremail";
        DynamicObject contactDy = contactHisHelper.queryOne(selectPro, idFilters);
        HRBaseServiceHelper percreHisHelper = new HRBaseServiceHelper("hers_percrehis");
        selectPro = "credentialstype.id,number";
        DynamicObject percreDys = percreHisHelper.queryOne(selectPro, idFilters);
        HRBaseServiceHelper empPosOrgRelHisHelper = new HRBaseServiceHelper("hers_empposorgrelhis");
        selectPro = "isprimary,adminorg.number,position.name,job.name";
        DynamicObject[] emprelDys = empPosOrgRelHisHelper.query(selectPro, idFilters);

        String birthday = "";
        String gender = "";
        String photo = "";
        // When an optional history row is missing, its fields are sent as empty strings.
        if (perNonDys != null) {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            Date birDate = perNonDys.getDate("birthday");
            // Birthday is formatted as yyyy-MM-dd, for example 1990-05-03, or left empty when no
            // date is stored.
            birthday = birDate == null ? "" : sd.format(birDate);
            gender = perNonDys.getString("gender");
            photo = perNonDys.getString("headsculpture");
        }
        String phone = "";
        String email = "";
        if (contactDy != null) {
            phone = contactDy.getString("phone");
            email = contactDy.getString("peremail");
        }
        String idCard = "";
        if (percreDys != null) {
            long credentialstypeId = percreDys.getLong("credentialstype.id");
            // The credential number is sent as idcard only when the credential type id is 1010;
            // any other type leaves idcard empty.
            if (credentialstypeId == 1010)
                idCard = percreDys.getString("number");
        }

        log.info("同步工号:" + perDys.getString("number"));

        // id carries the bo value of the history row, not the row's own id.
        personInfoMap.put("id", perDys.getLong("bo"));
        personInfoMap.put("number", perDys.getString("number"));
        personInfoMap.put("name", perDys.getString("name"));
        personInfoMap.put("gender", gender);
        personInfoMap.put("picturefield", photo);
        personInfoMap.put("birthday", birthday);
        personInfoMap.put("phone", phone);
        personInfoMap.put("email", email);
        personInfoMap.put("idcard", idCard);

        if (emprelDys != null && emprelDys.length > 0) {
            for (DynamicObject dys : emprelDys) {
                Map<String, Object> depInfoMap = new HashMap<>();
                DynamicObject admDys = dys.getDynamicObject("adminorg");
                String admNum = admDys == null ? "" : admDys.getString("number");
                DynamicObject posDys = dys.getDynamicObject("position");
                String posName = posDys == null ? "" : posDys.getString("name");
                // When a relation has no position name, the job name is sent instead; for example,
                // no position and job Engineer sends Engineer.
                if (posName.isEmpty()) {
                    DynamicObject jobDys = dys.getDynamicObject("job");
                    posName = jobDys == null ? "" : jobDys.getString("name");
                }
                // ispartjob is the inverse of isprimary, so a primary relation sends false.
                boolean ispartjob = !dys.getBoolean("isprimary");
                depInfoMap.put("ispartjob", ispartjob);
                dpt = new HashMap<>();
                dpt.put("number", admNum);
                // dpt is a nested map holding only the admin org number, for example
                // {number=ORG01}.
                depInfoMap.put("dpt", dpt);
                depInfoMap.put("position", posName);
                depList.add(depInfoMap);
            }
        }

        Map<String, Object> userMap = new HashMap<>();
        userMap.put("personInfo", personInfoMap);
        userMap.put("depInfo", depList);
        param.add(userMap);
        return param;
    }

    /**
     * 终止需要查询的字段
     *
     * @return
     */
    public static String queryFieldByDiscard() {
        // Returns a comma-separated select list: vid, the event and version fields that all four
        // lists share, and dedt and de.
        StringBuilder sb = new StringBuilder();
        sb.append("vid,");
        sb.append("ce").append(",").append("cedt").append(",").append("bsed")
                .append(",").append("datastatus").append(",").append("lme").append(",")
                .append("lmedt").append(",").append("dedt").append(",")
                .append("de").append(",").append("islastversion").append(",")
                .append("isnewbo");
        return sb.toString();
    }

    /**
     * 删除需要查询的字段
     *
     * @return
     */
    public static String queryFieldByDelete() {
        // Same shared fields as queryFieldByDiscard, but with ldedt and lde in place of dedt and
        // de.
        StringBuilder sb = new StringBuilder();
        sb.append("vid,");
        sb.append("ce").append(",").append("cedt").append(",").append("bsed")
                .append(",").append("datastatus").append(",").append("lme").append(",")
                .append("lmedt").append(",").append("ldedt").append(",")
                .append("lde").append(",").append("islastversion").append(",")
                .append("isnewbo");
        return sb.toString();
    }

    /**
     * 作废需要查询的字段
     *
     * @return
     */
    public static String queryFieldByInvalid() {
        // Same shared fields, but with leedt and lee.
        StringBuilder sb = new StringBuilder();
        sb.append("vid,");
        sb.append("ce").append(",").append("cedt").append(",").append("bsed")
                .append(",").append("datastatus").append(",").append("lme").append(",")
                .append("lmedt").append(",").append("leedt").append(",")
                .append("lee").append(",").append("islastversion").append(",")
                .append("isnewbo");
        return sb.toString();
    }

    /**
     * 反审核需要查询的字段
     *
     * @return
     */
    public static String queryFieldByUnAudit() {
        // Unlike the other three, this list carries all three field pairs (leedt/lee, dedt/de,
        // ldedt/lde), and bo for the current row that unAudit restores.
        StringBuilder sb = new StringBuilder();
        sb.append("vid,bo,islastversion,isnewbo,");
        sb.append("ce").append(",").append("cedt").append(",").append("bsed")
                .append(",").append("datastatus").append(",").append("lme").append(",")
                .append("lmedt").append(",").append("leedt").append(",")
                .append("lee").append(",").append("dedt").append(",").append("de").append(",").append("ldedt")
                .append(",").append("lde");
        return sb.toString();
    }

    /**
     * 根据参数map，query，取得结果表单实例数组
     *
     * @param entityName 实体名称
     * @param queryField 查询列表
     * @param paraMap 参数
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryObjByPara(String entityName, String queryField, Map<String, Object> paraMap) {
        DynamicObject[] objs = null;
        // Null or empty parameters give null instead of an empty array, and no query runs.
        if (paraMap == null || paraMap.size() < 1) {
            return objs;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = null;
        // Each entry gives a key = value test. The first entry builds the filter, and later
        // entries are added to it with and; for example, {ce=5} gives ce = 5.
        for (Map.Entry<String, Object> entry : paraMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (filter == null) {
                filter = new QFilter(key, "=", value);
            } else {
                filter.and(new QFilter(key, "=", value));
            }
        }
        QFilter[] filters = new QFilter[] {filter};
        objs = hrBaseServiceHelper.query(queryField, filters);
        return objs;
    }

    public static Map<String, Long> queryOnbordEmpInfo(Long personId, Long posType) {
        Map<String, Long> map = new HashMap<>();
        // A null or zero person id gives an empty map without querying.
        if (personId == null || personId == 0) {
            return map;
        }
        List<Object> paramList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // The query is a left join to depemp, but the dep.fbusinessstatus test in WHERE drops
        // relation rows with no matching depemp row. Only rows with business status '1' on both
        // tables remain.
        sql.append(
                "select rel.FID,rel.FPERSONID,rel.FDEPEMPID,dep.FCMPEMPID,dep.FEMPLOYEEID from T_HRPI_EMPPOSORGREL rel ")
                .append("left join T_HRPI_DEPEMP dep on dep.fid = rel.FDEPEMPID ")
                .append(" where rel.fbusinessstatus = '1' and dep.fbusinessstatus = '1' and rel.FPERSONID = ?");
        paramList.add(personId);
        Object[] params = paramList.stream().toArray(c -> new Object[c]);

        map = HRDBUtil.query(new DBRoute("hers"), sql.toString(), params,
                new ResultSetHandler<Map<String, Long>>() {
                    @Override
                    public Map<String, Long> handle(ResultSet rs) throws Exception {
                        Map<String, Long> infoMap = new HashMap<>(16);
                        // Every row writes the same five keys, so with several matching relations
                        // the map ends up with the last row read. With no rows the map is empty.
                        while (rs.next()) {
                            // rs.getLong returns 0 for SQL NULL, so a missing column value shows
                            // up as 0.
                            infoMap.put("empposrel", rs.getLong("FID"));
                            infoMap.put("person", rs.getLong("FPERSONID"));
                            infoMap.put("cmpemp", rs.getLong("FCMPEMPID"));
                            infoMap.put("depemp", rs.getLong("FDEPEMPID"));
                            infoMap.put("employee", rs.getLong("FEMPLOYEEID"));
                        }
                        return infoMap;
                    }
                });
        return map;
    }



    // 离职类业务处理后生成离职人才档案信息返回
    public static DynamicObject getQuitERFileInfo(DynamicObject bill) {
        // Builds and returns an unsaved hers_ermanfilehis row; nothing is written here. A null
        // bill gives null.
        if (bill == null) {
            return null;
        }
        Long personId = bill.getLong("personid");
        Long empId = bill.getLong("empid");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        DynamicObject erFileDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        erFileDy.set("person", personId);
        erFileDy.set("employee", empId);

        // bo gets a newly generated id for hers_ermanfile, so each built row gets a different bo.
        Long erFileId = ORM.create().genLongId("hers_ermanfile");
        // The file type is matched with the fixed arguments "1" and 101020L and no post type. The
        // transfer case instead passes values taken from its map.
        Long erFileTypeId = ERManFileService.getInstance().matchERFileType("1", 101020L, null);
        erFileDy.set("org", bill.getLong("org.id"));
        erFileDy.set("startdate", bill.getDate("effectdate"));
        // The row is open-ended: the end date and the system end date are both the system maximum
        // date, and status is "1".
        erFileDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("status", "1");
        erFileDy.set("bo", erFileId);
        erFileDy.set("filetype", erFileTypeId);
        return erFileDy;
    }

    // 调动异动业务处理后生成人才档案信息返回
    public static DynamicObject getActionERFileInfo(Map<String, Object> paraMap) {
        // Only a null map gives null; a missing key leaves its field null. Each present value must
        // already be the Long, Date or String it is cast to, or the cast throws
        // ClassCastException.
        if (paraMap == null) {
            return null;
        }

        Long personId = paraMap.get("person") == null ? null : (Long)paraMap.get("person");
        Long empId = paraMap.get("employee") == null ? null : (Long)paraMap.get("employee");
        Long cmpId = paraMap.get("cmpemp") == null ? null : (Long)paraMap.get("cmpemp");
        Long depId = paraMap.get("depemp") == null ? null : (Long)paraMap.get("depemp");
        Long laborTypeId = paraMap.get("laborreltype") == null ? null : (Long)paraMap.get("laborreltype");
        Long orgId = paraMap.get("org") == null ? null : (Long)paraMap.get("org");
        Date effectDate = paraMap.get("effectdate") == null ? null : (Date)paraMap.get("effectdate");
        String isPrimary = paraMap.get("isprimary") == null ? null : (String)paraMap.get("isprimary");
        Long posType = paraMap.get("postype") == null ? null : (Long)paraMap.get("postype");
        Long adminOrgId = paraMap.get("affiliateadminorg") == null ? null : (Long)paraMap.get("affiliateadminorg");
        Long empGroupId = paraMap.get("empgroup") == null ? null : (Long)paraMap.get("empgroup");
        Long empRelId = paraMap.get("empposrel") == null ? null : (Long)paraMap.get("empposrel");
        Long dependency = paraMap.get("dependency") == null ? null : (Long)paraMap.get("dependency");
        Long dependencyType = paraMap.get("dependencytype") == null ? null : (Long)paraMap.get("dependencytype");

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        DynamicObject erFileDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        erFileDy.set("person", personId);
        erFileDy.set("employee", empId);
        erFileDy.set("cmpemp", cmpId);
        erFileDy.set("depemp", depId);
        erFileDy.set("empposrel", empRelId);
        erFileDy.set("dependency", dependency);
        erFileDy.set("dependencytype", dependencyType);
        Long erFileId = ORM.create().genLongId("hers_ermanfile");
        // The file type is matched from isprimary, the labour relation type and the post type
        // taken from the map, any of which may be null.
        Long erFileTypeId = ERManFileService.getInstance().matchERFileType(isPrimary, laborTypeId, posType);
        erFileDy.set("org", orgId);
        erFileDy.set("affiliateadminorg", adminOrgId);
        erFileDy.set("empgroup", empGroupId);
        erFileDy.set("startdate", effectDate);
        erFileDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("status", "1");
        erFileDy.set("bo", erFileId);
        erFileDy.set("filetype", erFileTypeId);
        return erFileDy;
    }
}
