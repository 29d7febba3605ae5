/*
 * Persists, validates and transitions one person's employee-record data, where each entity's rows
 * are handed to one or more IERFileService implementations named in configuration
 * (DefaultERFileService when none is configured). Callers pass a map from entity key to rows;
 * doAddNew issues new person, employee, company-employment and department-employment ids and
 * attaches them to every row, while doUpdate only stamps modifier fields before dispatching.
 * Event-driven operations (effect, discard, delete, unaudit) read a comma-separated entity list
 * for an event strategy from a cache and run every configured service for each listed entity.
 * doTraceData is the shared step that writes status codes and event markers onto history rows, and
 * discard, delete and unAudit persist its output. doSaveAndEffectERFile chains add-or-update with
 * effect inside one transaction, and effect ends by building and activating a man-file record from
 * the onboarding or initialisation bill.
 */
package kd.hr.hers.business.file.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.cache.factory.HBPCacheFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;
import kd.hr.hers.business.cache.factory.HERSCacheFactory;
import kd.hr.hers.business.file.facade.HRBaseInfoSynchFacade;
import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.file.helper.ERFileHelper;
import kd.hr.hers.business.file.service.ermanfile.ERManFileService;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * 员工档案生效服务接口抽象类
 * </p>
 *
 */
public abstract class AbstractERFileService implements IERFileService {

    private static Log logger = LogFactory.getLog(AbstractERFileService.class);

    /**
     * Set by saveAndEffectERFileOp to "addNewERFile" or "updateERFile" before the add or update
     * runs; it is instance state, so concurrent calls on the same instance overwrite each other's
     * value.
     */
    private String opType = null;

    /**
     * 员工档案数据校验
     *
     * @param dyMap 档案数据
     * @return Map<校验错误的实体标识, 错误信息(错误码, 错误描述)>
     */
    public Map<String, Map<String, Object>> doValidate(Map<String, DynamicObject[]> dyMap) {
        // Results are keyed by entity; when several services check the same entity, the first
        // failing result is kept.
        Map<String, Map<String, Object>> resultMap = new HashMap<>();
        // Every service configured for the entity validates the same rows, in the order their
        // class names appear in the configuration value.
        dyMap.forEach((entityName,dys)->{
            IERFileService[] iERFileServices = getERFileService(entityName);
            for(int j = 0;j<iERFileServices.length;j++){
                IERFileService iERFileService = iERFileServices[j];
                Map<String, Object> entityResult = iERFileService.validate(entityName, dys);
                // MapUtils returns the default true when nothing is stored yet or the stored map
                // has no status key, so stored results keep being replaced until one whose status
                // is false is stored. Null results are skipped, so an entity whose services all
                // return null gets no entry in the returned map.
                if(entityResult != null && MapUtils.getBooleanValue(resultMap.get(entityName), "status", true)) {
                    resultMap.put(entityName, entityResult);
                }
            }
        });

        return resultMap;
    }

    /**
     * 保存一个人的员工档案数据
     *
     * @param dyMap key：实体标识；value：动态实体集合
     */
    public void doSave(Map<String, DynamicObject[]> dyMap) {
        if (dyMap.isEmpty()) {
            return;
        }
        // Only the entry that the map's iterator yields first is inspected, so with several
        // entities the outcome depends on the map's iteration order.
        Map.Entry<String, DynamicObject[]> entry = dyMap.entrySet().iterator().next();
        String entityName = entry.getKey();
        DynamicObject[] dys = entry.getValue();
        // Only the first record of the first entity decides between insert and update, so its
        // array must be non-empty. hers_person is new when its id is 0, other entities when
        // their person is 0.
        if((entityName.equals("hers_person") && dys[0].getLong("id") == 0)
        || (!entityName.equals("hers_person") && dys[0].getLong("person") == 0)){
            // The person id returned by doAddNew is dropped here; callers that need it must call
            // doAddNew directly.
            doAddNew(dyMap);
        }else{
            doUpdate(dyMap);
        }
    }

    /**
     * 新增一个人的员工档案数据
     *
     * @param dyMap key：实体标识；value：动态实体集合
     */
    public Long doAddNew(Map<String, DynamicObject[]> dyMap) {
        logger.info("******员工档案新增数据开始");
        // All four ids are drawn once before the loop, so every entity row saved for this person
        // carries the same person, employee, cmpemp and depemp ids. No transaction is opened here;
        // doSaveAndEffectERFile supplies one.
        final long personId = genPersonId(dyMap);
        final long employeeId = genEmployeeId();
        final long cmpEmpId = genCmpEmpId();
        final long dmpEmpId = genDepEmpId();
        dyMap.forEach((entityName,dys)->{
            logger.info("******档案数据新增，表名："+entityName);
            if("hers_perbankcardhis".equals(entityName)) {
                logger.info("******档案数据新增，银行卡数据："+dyMap.get(entityName));
            }

            // 补充人员id
            setPersonId(entityName, dys, personId);
            // Creator/modifier stamps are applied before the services run, so implementations see
            // them already filled.
            setSysField(dys);

            //设置档案ID
            //先清空缓存
            HERSCacheFactory.getInstance("hers_erfileathclscnf").cleanCache(entityName);
            String attachedCls =HERSCacheFactory.getInstance("hers_erfileathclscnf").getValue(entityName);
            // Switching on a String requires the configuration to return a non-null value for
            // every entity, otherwise the switch throws NullPointerException. Unknown values and
            // "perattached" fall through without assigning any structure ids.
            switch (attachedCls){
                // Unlike the other branches, this one sets all three ids without checking that the
                // properties exist, so personmodel rows must declare employee, cmpemp and depemp.
                case "personmodel":
                    setPersonModelId(dys,employeeId,cmpEmpId,dmpEmpId);
                    break;
                case "empattached":
                    setEmployeeId(dys,employeeId);
                    break;
                case "cmpempattached":
                    setEmployeeId(dys,employeeId);
                    setCmpEmpId(dys,cmpEmpId);
                    // Each deeper attachment level also receives the ids of the levels above it:
                    // depempattached gets employee, cmpemp and depemp, cmpempattached only the
                    // first two.
                    break;
                case "depempattached":
                    setEmployeeId(dys,employeeId);
                    setCmpEmpId(dys,cmpEmpId);
                    setDepEmpId(dys,dmpEmpId);
                    break;
                case "perattached":
                default:
                    break;
            }

            // A fresh service instance is created per entity, and addNew is called once per
            // configured class on the same row array.
            IERFileService[] iERFileServices = getERFileService(entityName);
            for(int j = 0;j<iERFileServices.length;j++) {
                IERFileService iERFileService = iERFileServices[j];
                iERFileService.addNew(entityName, dys);
            }
        });
        logger.info("******员工档案新增数据结束");
        // This is either the person id already present on the first hers_personmodel row or a
        // newly generated one.
        return personId;
    }

    /**
     * 更新员工档案数据
     *
     * @param dyMap key：实体标识；value：动态实体集合
     */
    public void doUpdate(Map<String, DynamicObject[]> dyMap) {
        // Any exception from a service marks the transaction for rollback and is rethrown, so the
        // whole map is updated or none of it.
        try (TXHandle txHandle = TX.required()) {
            try {
                dyMap.forEach((entityName, dys) -> {
                    setModifyField(dys);
                    IERFileService[] iERFileServices = getERFileService(entityName);
                    for (int j = 0; j < iERFileServices.length; j++) {
                        IERFileService iERFileService = iERFileServices[j];
                        iERFileService.update(entityName, dys);
                    }
                });


            } catch (Exception e) {
                logger.error("****档案更新出错" + e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 更新员工档案数据
     *
     * @param dyMap key：实体标识；value：动态实体集合
     */
    public void doUpdate(long eventId, String eventStrategy, Map<String, DynamicObject[]> dyMap) {
        logger.info("******员工档案数据更新开始");
        //从缓存解析出事件策略的实体标识
        try {
            //先清空缓存
            HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").cleanCache(eventStrategy);
        } catch (Exception e) {
            logger.error("缓存为空，清除空指针，这里先不管" + e);
        }
        // The value is a comma-separated list of entity keys; when it is empty nothing is updated
        // at all, including the entities supplied in dyMap.
        String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!HRStringUtils.isEmpty(entityNameStr)) {
                    String[] entityNames = entityNameStr.split(",");
                    // Loaded once from hers_erfilesrvcnf and reused only for the entities absent
                    // from dyMap; entities present in dyMap resolve their services through the
                    // cache-based lookup instead.
                    Map<String, String> serviceMap = getServiceMap(entityNames);
                    dyMap.forEach((entityName, dys) -> {

                        // 补充修改人、修改时间
                        setModifyField(dys);

                        // Each configured service receives the event id so it can link the new
                        // rows to this event.
                        IERFileService[] iERFileServices = getERFileService(entityName);
                        for (int j = 0; j < iERFileServices.length; j++) {
                            IERFileService iERFileService = iERFileServices[j];
                            iERFileService.update(entityName, dys, eventId);
                        }
                    });

                    // 单据中没有的实体动态对象数据（给结束日期字段）
                    // 需要结束的数据几种情况
                    // 1 个人不收集数据
                    // 2 离职人员不收集数据
                    // 3 未变动的数据 如 人员状态 基本信息等

                    Set<String> entityNameList = new HashSet<>(Arrays.asList(entityNames));
                    Set<String> keySet = dyMap.keySet();
                    // What remains are the strategy's entities that have no rows in dyMap.
                    // Example: strategy "a,b,c" with dyMap keys {a} leaves {b, c}, and each of
                    // those gets update called with null rows.
                    entityNameList.removeAll(keySet);
                    for (String entityName : entityNameList) {
                        IERFileService[] iERFileServices = getERFileService(entityName, serviceMap);
                        for (int j = 0; j < iERFileServices.length; j++) {
                            IERFileService iERFileService = iERFileServices[j];
                            // Passing null rows tells the service there is no new data for this
                            // entity under this event; the comment block above lists when that
                            // happens.
                            iERFileService.update(entityName, null, eventId);
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("****档案更新出错" + e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 新增员工档案数据
     *
     * @param entityName 实体标识
     * @param dys        动态实体集合
     */
    public void doAddNew(String entityName, DynamicObject[] dys) {
        IERFileService[] iERFileServices = getERFileService(entityName);
        for (int j = 0; j < iERFileServices.length; j++) {
            // doTraceData runs once per configured service, each time resetting the rows to
            // datastatus "0" before that service's addNew.
            doTraceData(dys,null,"addnew");
            IERFileService iERFileService = iERFileServices[j];
            iERFileService.addNew(entityName, dys);
        }
    }

    /**
     * 更新员工档案数据
     *
     * @param entityName 实体标识
     * @param dys        动态实体集合
     */
    public void doUpdate(String entityName, DynamicObject[] dys) {
        IERFileService[] iERFileServices = getERFileService(entityName);
        for (int j = 0; j < iERFileServices.length; j++) {
            // Same pattern as the add variant: rows are re-traced as "update" (datastatus "0")
            // before each service call.
            doTraceData(dys,null,"update");
            IERFileService iERFileService = iERFileServices[j];
            iERFileService.update(entityName, dys);
        }
    }

    /**
     * 维护历史表审计信息和状态信息
     * @param dys 当前实体数据
     * @param newEventId 历史表的最新事件ID
     * @param operation addnew新增、update更新、effect生效、discard废弃 delete删除 invalid作废 unaudit撤销审核
     */
    public void doTraceData(DynamicObject[] dys,Long newEventId,String operation){
        // Null or empty input is a no-op, so callers may pass the result of an empty query
        // directly.
        if(dys == null || dys.length <= 0) {
            return;
        }

        // One timestamp is shared by every row in this call, so all effect, discard, delete and
        // invalid time fields written here are equal.
        Date now = new Date();
        String dataStatus = null;
        String businessStatus = null;
        // Status codes per operation: effect and unaudit give datastatus "1" and businessstatus
        // "1"; addnew and update give "0"; discard "-1"; invalid "2"; delete "-2". Any other
        // operation string leaves both null, and businessstatus is null for every operation except
        // effect and unaudit.
        if("effect".equals(operation) || "unaudit".equals(operation)){
            dataStatus = "1";
            businessStatus = "1";
        }

        if("addnew".equals(operation) || "update".equals(operation)){
            dataStatus = "0";
        }

        if("discard".equals(operation)){
            dataStatus = "-1";
        }

        if("invalid".equals(operation)){
            dataStatus = "2";
        }

        if("delete".equals(operation)){
            dataStatus = "-2";
        }

        // Each row's own ce (event id) and cedt (event date) are read first and reused below for
        // the lme/lmedt and operation-specific markers.
        for(DynamicObject obj :dys){
            long eventId = obj.getLong("ce");
            Date cedt = obj.getDate("cedt");
            Date tempBsed = obj.getDate("bsed");
            // A row with no bsed gets the call's timestamp; an existing bsed is kept unchanged.
            Date bsed = (tempBsed  == null)?now:tempBsed;

            // These two flags are set without the existence checks used for the other fields, so
            // every row passed here must declare them.
            obj.set("islastversion","1");
            obj.set("isnewbo","1");

            // 维护业务审计信息
            if(ERFileHelper.existProperty(obj,"businessstatus")) {
                // Because businessStatus is null outside effect and unaudit, this clears the field
                // for the other operations.
                obj.set("businessstatus",businessStatus);
            }

            if(ERFileHelper.existProperty(obj,"bsed")   ) {
                obj.set("bsed", bsed);
            }

            if(ERFileHelper.existProperty(obj,"datastatus")  ) {
                obj.set("datastatus", dataStatus);
            }

            // ce and cedt are written back with the values just read; lme and lmedt below copy the
            // same pair.
            if(ERFileHelper.existProperty(obj,"ce")  ) {
                obj.set("ce", eventId);
            }

            if(ERFileHelper.existProperty(obj,"cedt")   ) {
                obj.set("cedt", cedt);
            }

            if(ERFileHelper.existProperty(obj,"lme")  ) {
                obj.set("lme", eventId);
            }

            if(ERFileHelper.existProperty(obj,"lmedt") ) {
                obj.set("lmedt", cedt);
            }

            // The operation-specific markers record which event ended the row and when; for
            // effect, discard and delete the event id is the row's own ce.
            if("effect".equals(operation)){
                if(ERFileHelper.existProperty(obj,"eedt")){
                    obj.set("eedt",now);
                }
                if(ERFileHelper.existProperty(obj,"ee")){
                    obj.set("ee",eventId);
                }
            }

            if("discard".equals(operation)){
                if(ERFileHelper.existProperty(obj,"dedt")){
                    obj.set("dedt",now);
                }
                if(ERFileHelper.existProperty(obj,"de")){
                    obj.set("de",eventId);
                }
            }

            if("delete".equals(operation)){
                if(ERFileHelper.existProperty(obj,"ldedt")){
                    obj.set("ldedt",now);
                }
                if(ERFileHelper.existProperty(obj,"lde")){
                    obj.set("lde",eventId);
                }
            }

            if("invalid".equals(operation)){
                if(ERFileHelper.existProperty(obj,"leedt")){
                    obj.set("leedt",now);
                }
                if(ERFileHelper.existProperty(obj,"lee")){
                    // newEventId is used only by the invalid branch; every call in this class
                    // passes null, leaving lee null for invalid.
                    obj.set("lee",newEventId);
                }
            }

            // 撤销审核时，清空失效、删除、废弃的事件及时间
            if("unaudit".equals(operation)){
                // Unaudit reverses invalid, delete and discard by clearing their dates and zeroing
                // their event ids, so the row looks active again.
                if(ERFileHelper.existProperty(obj,"leedt")){
                    obj.set("leedt",null);
                }
                if(ERFileHelper.existProperty(obj,"lee")){
                    obj.set("lee",0);
                }

                if(ERFileHelper.existProperty(obj,"ldedt")){
                    obj.set("ldedt",null);
                }
                if(ERFileHelper.existProperty(obj,"lde")){
                    obj.set("lde",0);
                }

                if(ERFileHelper.existProperty(obj,"dedt")){
                    obj.set("dedt",null);
                }
                if(ERFileHelper.existProperty(obj,"de")){
                    obj.set("de",0);
                }
            }
        }
    }

    /**
     * 员工档案数据生效
     *
     * @return 人员id
     */
    public Long doEffect(long eventId,String eventStrategy) {
        logger.info("******员工档案数据生效开始");
        // Stays null until a service's effect returns a non-zero id; a null or zero result after
        // the loop makes syncERFileManInfo throw, rolling the whole effect back.
        Long personId = null;
        try {
            //先清空缓存
            HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").cleanCache(eventStrategy);
        } catch (Exception e) {
            logger.error("缓存为空，清除空指针，这里先不管" + e);
        }
        String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
        try (TXHandle txHandle = TX.required()) {
            try {
                if (!HRStringUtils.isEmpty(entityNameStr)) {
                    // Both the date and the millisecond value are taken once, so every entity and
                    // service in this event is effected with the same business time.
                    Date bred = new Date();
                    long bredt = System.currentTimeMillis();
                    String[] entityNames = entityNameStr.split(",");
                    Map<String, String> serviceMap = getServiceMap(entityNames);
                    for (int i = 0; i < entityNames.length; i++) {
                        IERFileService[] iERFileServices = getERFileService(entityNames[i], serviceMap);
                        for (int j = 0; j < iERFileServices.length; j++) {
                            IERFileService iERFileService = iERFileServices[j];
                            // Only the first non-null, non-zero id returned is kept; later
                            // services' return values are ignored. After the loop
                            // syncERFileManInfo runs even when the strategy listed no entities, in
                            // which case personId is still null and the call fails.
                            if(personId == null || personId == 0){
                                personId = iERFileService.effect(entityNames[i], eventId, bred, bredt);
                            }else {
                                iERFileService.effect(entityNames[i], eventId, bred, bredt);
                            }
                        }
                    }
                }
                //业务档案和档案表同步数据
                syncERFileManInfo(personId,eventId);
            } catch (Exception e) {
                logger.error("****档案生效出错：【" + eventId+"】，personId：【"+personId+"】" + e);
                // Because the sync runs inside the same try, a failure creating the man file also
                // rolls back the effected entity data.
                txHandle.markRollback();
                throw e;
            }
        }
        logger.info("******员工档案数据生效完成");
        return personId;
    }

    /**
     * 同步员工档案
     * @param personId
     */
    private void syncERFileManInfo(Long personId,Long eventId) {
        // A missing person id is treated as a business error and aborts the surrounding effect
        // transaction.
        if (null == personId || 0 == personId) {
            throw new KDBizException(ResManager.loadKDString("档案生效人员id为空",
                    "AbstractERFileService_0", "hr-hers-business"));
        }
        // The onboarding bill is looked up by aperson first; only when none exists is the
        // initialisation history record, keyed by person, queried with the same selected fields.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hpbs_onbrdbillbase");
        QFilter filter = new QFilter("aperson","=",personId);
        QFilter[] filters = {filter};
        String selectPro = "id,hrbu.id,affiliateadminorg.id,empgroup.id,alaborreltype.id,effectdate,dependency.id,dependencytype.id,onbrdtype.id";
        DynamicObject bill = hrBaseServiceHelper.queryOne(selectPro, filters);
        if (null == bill) {
            hrBaseServiceHelper = new HRBaseServiceHelper("hers_perinfoinithis");
            QFilter initfilter = new QFilter("person","=",personId);
            QFilter[] initFilters = {initfilter};
            bill = hrBaseServiceHelper.queryOne(selectPro, initFilters);
        }
        // With neither source record present the man file is silently not created and effect still
        // succeeds.
        if (null == bill) {
            return;
        }
        // getLong returns a primitive, so a missing onboarding type arrives as 0 and maps to
        // position type 0 below.
        Long onbrdType = bill.getLong("onbrdtype.id");
        //查询员工架构信息
        Long posType = getPosTypeByOnbrdType(onbrdType);
        // The returned keys are used directly as property names on the new hers_ermanfilehis
        // object.
        Map<String,Long> perInfoMap = ERFileHelper.queryOnbordEmpInfo(personId,posType);

        //生成档案Dy
        hrBaseServiceHelper = new HRBaseServiceHelper("hers_ermanfilehis");
        DynamicObject erFileDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        // Values from perInfoMap are set first, so any of the bill-derived properties set below
        // overwrite a same-named key from this map.
        for(Map.Entry<String,Long> entry :perInfoMap.entrySet()){
            erFileDy.set(entry.getKey(),entry.getValue());
        }
        //获取档案id
        Long erFileId = ORM.create().genLongId("hers_ermanfile");
        //获取档案类型id
        Long laborTypeId = bill.getLong("alaborreltype.id");
        // The file type is matched from the literal "1" and the bill's labor relation type, with
        // no third criterion.
        Long erFileTypeId = ERManFileService.getInstance().matchERFileType("1",laborTypeId,null);

        // The remaining fields come from the bill; bo takes the id generated for hers_ermanfile,
        // tying this history row to a new business object.
        erFileDy.set("org",bill.getLong("hrbu.id"));
        erFileDy.set("affiliateadminorg",bill.getLong("affiliateadminorg.id"));
        erFileDy.set("empgroup",bill.getLong("empgroup.id"));
        erFileDy.set("startdate",bill.getDate("effectdate"));
        // End date and system end date are both set to the platform maximum date, so the record
        // stays open-ended until a later event closes it.
        erFileDy.set("enddate",HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("sysenddate",HRDateTimeUtils.getSysMaxDate());
        erFileDy.set("status", "1");
        erFileDy.set("bo",erFileId);
        erFileDy.set("filetype",erFileTypeId);
        erFileDy.set("laborreltype",laborTypeId);
        erFileDy.set("dependency",bill.getLong("dependency.id"));
        erFileDy.set("dependencytype",bill.getLong("dependencytype.id"));

        // Creation and effect happen in one call using the same event id that effected the entity
        // data.
        ERManFileService.getInstance().addAndEffectERManFile(erFileDy,eventId);
    }

    /**
     * 业务档案入职类型转换为员工架构档案任职类型值
     * @param onbrdType
     * @return
     */
    private Long getPosTypeByOnbrdType(Long onbrdType) {
        // Only three onboarding type values are mapped (1010 to 1010, 1020 to 1040, 1030 to 1050);
        // anything else logs an error and returns 0.
        Long posType = 0L;
        if(onbrdType.equals(1010L)){
            posType = 1010L;
        }else if(onbrdType.equals(1020L)){
            posType = 1040L;
        }else if(onbrdType.equals(1030L)){
            posType = 1050L;
        }else{
            logger.error("入职类型未匹配到相应的任职类型");
        }

        return posType;
    }

    /**
     * 同步基础接口信息
     *
     * @param personId          人员id
     * @param userParamList 用户参数集合
     */
    public void syncUser(Long personId, List<Map<String, Object>> userParamList) {
        logger.error("****同步基础开始 ：-->");
        HRBaseInfoSynchFacade hrBaseInfoSynchFacade = new HRBaseInfoSynchFacade();
        List<UserParam> returnParam = null;

        // The person id is used as the user id: when no user with a number is found the parameters
        // are saved as a new user, otherwise they update the existing one.
        Map<String, Object> userinfo = UserServiceHelper.getUserInfoByID(personId);
        if(userinfo == null || userinfo.get("number") == null) {
            returnParam = hrBaseInfoSynchFacade.saveUserInfo(userParamList);
        } else {
            returnParam = hrBaseInfoSynchFacade.updateUserInfo(userParamList);
        }

        // Failures are only logged; this method never throws for unsuccessful synchronisation
        // results.
        String errorMsg = getErrorMsgFromBaseInfoSynch(returnParam);
        if(!HRStringUtils.isEmpty(errorMsg)) {
            logger.error("****同步员工档案出错：personId：【"+personId+"】"+errorMsg);
        }

    }

    /**
     * 同步工作角色信息
     *
     * @param personId          人员id
     * @param userParamList 用户参数集合
     */
    public void syncWorkRoles(Long personId, List<Map<String, Object>> userParamList,String eventStrategy,Long eventId ) {
        //工作角色
        try{
            logger.info("*****************工作角色开始同步******************");
            Long roleId = 0L;
            boolean isConPos = false;
            // Only the "onboarding" strategy triggers role synchronisation; every other strategy
            // does nothing. A null strategy throws inside the try and is merely logged by the
            // catch below.
            switch (eventStrategy){
                case "onboarding":
                    // userParamList must contain at least one map, since its first entry supplies
                    // the person number used to find the onboarding bill.
                    if(personId != null && userParamList.size() > 0){
                        //获取工作角色id
                        DynamicObject person = getRoleIdFromOnbrdBill(userParamList);
                        Date effectdate = new Date();
                        // Without a bill, role id 0 and the current date are passed on, and
                        // isConPos stays false.
                        if(person == null){
                            roleId = 0L;
                        }else{
                            effectdate = person.getDate("effectdate");
                        }
                        if(person != null){
                            //查看是否存在工作角色
                            DynamicObjectCollection roleEntryColl = person.getDynamicObjectCollection("workroleentry");
                            // Each entry overwrites the previous values, so the last entry wins.
                            // Example: entries [role A with isconpos false, no role with isconpos
                            // true] give role id A and isConPos true.
                            for(DynamicObject roleEntry :roleEntryColl){
                                DynamicObject role = roleEntry.getDynamicObject("workrole");
                                if(role != null){
                                    roleId = role.getLong("id");//有配置工作角色
                                }
                                isConPos = roleEntry.getBoolean("isconpos");
                            }
                        }
                        // Called even when no role was found, with roleId 0 in that case.
                        SyncWorkRolesService.syncWorkRole(personId,roleId,effectdate,isConPos);
                    }
                    break;

                default:
                    break;

            }
            logger.info("*****************工作角色同步完成******************");
        } catch (Exception e){
            // Any failure is logged and swallowed, so role synchronisation never interrupts the
            // caller.
            logger.error(e);
            logger.error("!!!!!!!!!!!!!工作角色同步失败!!!!!!!!!!!!!!");
        }
    }

    /**
     * 计算完整度
     * @param personId
     */
    public void calculateComResult(Long personId) {
        //计算完整度
        try{
            logger.info("*****************完整度计算开始******************");
            // Errors from the integrity calculation are likewise logged and swallowed.
            ERFileIntegrityFactory.getERFileIntegrity().calculatePersonComResult(personId);
        } catch (Exception e){
            logger.error(e);
            logger.error("!!!!!!!!!!!!!完整度计算失败!!!!!!!!!!!!!!");
        }

    }

    /**
     * 从入职单据获取工作角色
     * @param userParamList
     * @return
     */
    private DynamicObject getRoleIdFromOnbrdBill(List<Map<String, Object>> userParamList) {
        // Only the first parameter map is read; it must hold a "personInfo" map containing a
        // String "number", otherwise the casts or lookups fail with an exception.
        Map<String, Object> userParam = userParamList.get(0);
        Map<String, Object> personInfoMap = (Map<String, Object>) userParam.get("personInfo");
        String personNumber = (String)personInfoMap.get("number");
        logger.info("*********员工编码：-----》 "+personNumber);

        //通过人员编码查询当前人员入职单据
        return SyncWorkRolesService.getRoleIdFromOnbrdBill(personNumber);
    }

    /**
     * 人员档案生效，含事务
     *
     * @param eventId     业务事件Id
     * @param map         档案动态对象数据
     * @param eventStrategy  事件策略
     * @param operationType  操作类型
     */
    public Long doSaveAndEffectERFile(long eventId, Map<String, DynamicObject[]> map, String operationType, String eventStrategy) {
        Long personId = null;
        // The add or update and the effect share this transaction handle, so a failure in the
        // effect also undoes the saved rows.
        try (TXHandle txHandle = TX.required()) {
            try {
                personId = saveAndEffectERFileOp(eventId,map,operationType,eventStrategy);

            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return personId;
    }

    /**
     * 人员档案生效操作
     *
     * @param eventId     业务事件Id
     * @param map         档案动态对象数据
     * @param eventStrategy  事件策略
     * @param operationType  操作类型
     */
    private Long saveAndEffectERFileOp(long eventId, Map<String, DynamicObject[]> map, String operationType, String eventStrategy) {
        //根据不同的操作类型处理
        if("addNewERFile".equals(operationType)){
            // Any operation type other than exactly "addNewERFile", including null, takes the
            // update path.
            opType = "addNewERFile";
            doAddNew(map);
        }else{
            // This is the single-argument doUpdate, which does not take the event id; doEffect
            // below then effects the rows by event.
            opType = "updateERFile";
            doUpdate(map);
        }
        //数据生效
        Long personId = doEffect(eventId,eventStrategy);
        return personId;
    }

    /**
     * 拼装错误消息
     * @param returnParam 集合
     * @return
     */
    private String getErrorMsgFromBaseInfoSynch(List<UserParam> returnParam) {
        StringBuilder sb = new StringBuilder();
        // Null or empty input gives null; a list with only successes gives an empty string, and
        // callers treat both as no error via isEmpty.
        if(returnParam == null || returnParam.size() < 1) {
            return null;
        }
        for (UserParam userParam : returnParam) {
            boolean isSuccess = userParam.isSuccess();
            // 成功不收集错误消息
            if(isSuccess) {
                continue;
            }

            // Each failing entry contributes its message followed by CRLF, so several failures
            // appear on separate lines.
            sb.append(userParam.getMsg()).append("\r\n");
        }

        return sb.toString();
    }

    /**
     * 员工档案数据废弃
     */
    public void doDiscard(long eventId,String eventStrategy) {
        try (TXHandle txHandle = TX.required()) {
            try {
                // The cached strategy value is read without clearing it first, unlike doEffect and
                // the event-based doUpdate.
                String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
                if (!HRStringUtils.isEmpty(entityNameStr)) {
                    String[] entityNames = entityNameStr.split(",");
                    Map<String, String> serviceMap = getServiceMap(entityNames);
                    for (int i = 0; i < entityNames.length; i++) {
                        IERFileService[] iERFileServices = getERFileService(entityNames[i], serviceMap);
                        for (int j = 0; j < iERFileServices.length; j++) {
                            IERFileService iERFileService = iERFileServices[j];
                            // Each service's discard sees the same event id; with the default
                            // service that is this class's discard, which requires pending rows.
                            iERFileService.discard(entityNames[i], eventId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("****档案废弃出错："+"【" + eventId+"】" + e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 读取服务的服务类配置
     * @param entityNames 表单标识数组
     * @return Map<表单标识, 服务类名称>
     */
    private Map<String, String> getServiceMap(String[] entityNames) {
        // A null result here makes the two-argument getERFileService fall back to
        // DefaultERFileService for every entity.
        if(entityNames == null || entityNames.length < 1) {
            return null;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_erfilesrvcnf");
        QFilter filter = new QFilter("key","in",entityNames);
        QFilter[] filters = {filter};
        DynamicObject[] dys = hrBaseServiceHelper.query("key,value",filters);
        if(dys ==null || dys.length < 1) {
            return null;
        }
        Map<String, String> serviceMap = new HashMap<>(dys.length);
        String entityKey = null;
        String serviceClass = null;
        // If two configuration rows share a key, the one iterated last wins; a value may itself be
        // a comma-separated list of classes.
        for (DynamicObject dy : dys) {
            entityKey = dy.getString("key");
            serviceClass = dy.getString("value");
            serviceMap.put(entityKey, serviceClass);
        }

        return serviceMap;
    }

    /**
     * 员工档案数据废弃
     *
     * @param entityName 实体标识
     * @param eventId    事件标识
     */
    @Override
    public void discard(String entityName, long eventId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // Every history row created by this event (ce equal to eventId) is targeted.
        QFilter filter = new QFilter("ce", "=",eventId);
        QFilter[] filters = {filter};
        String queryField = ERFileHelper.queryFieldByDiscard();
        DynamicObject[] hisDys = hrBaseServiceHelper.query(queryField,filters);
        // No rows for this event means there is nothing to discard, and the call returns quietly.
        if(hisDys == null || hisDys.length < 1 || hisDys[0] ==null){
            return;
        }
        String dataStatus = hisDys[0].getString("datastatus");
        // Only the first row's status is checked: it must be "0", the value addnew and update
        // write. Example: an effected row has "1" and the discard is refused with a business
        // exception.
        if(!"0".equals(dataStatus)) {
            throw new KDBizException(ResManager.loadKDString("只有待生效状态的数据能够废弃",
                    "AbstractERFileService_1", "hr-hers-business"));
        }

        //维护历史表业务审计信息
        doTraceData(hisDys,null,"discard");
        // After tracing, all rows carry datastatus "-1" plus the discard date and event id, and
        // are saved.
        hrBaseServiceHelper.update(hisDys);
    }

    /**
     * 员工档案数据删除
     *
     * @param entityName 实体标识
     * @param eventId    事件标识
     */
    @Override
    public void delete(String entityName, long eventId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", "=",eventId);
        QFilter[] filters = {filter};
        String queryField = ERFileHelper.queryFieldByDelete();
        // No status check is made; rows of this event are marked deleted whatever their current
        // state.
        DynamicObject[] hisDys = hrBaseServiceHelper.query(queryField,filters);
        if(hisDys == null || hisDys.length < 1 || hisDys[0] ==null){
            return;
        }

        //维护历史表业务审计信息
        doTraceData(hisDys,null,"delete");
        // This delete is logical: the rows stay in the table with datastatus "-2" and the
        // ldedt/lde markers.
        hrBaseServiceHelper.update(hisDys);
    }

    /**
     * 员工档案数据删除(物理删除)
     *
     * @param entityName 实体标识
     * @param eventId    事件标识
     */
    public void deleteByPhysical(String entityName, long eventId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", "=",eventId);
        QFilter[] filters = {filter};
        // Unlike delete, this removes every row of this event from the table.
        hrBaseServiceHelper.deleteByFilter(filters);
    }

    /**
     * 员工档案数据撤销审核
     *
     * @param entityName 实体标识
     * @param eventId    事件标识
     */
    @Override
    public void unAudit(String entityName, long eventId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", "=",eventId);
        QFilter[] filters = {filter};
        // Full objects are loaded here rather than a field subset, because they are saved back
        // after tracing.
        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName,filters);
        if(hisDys == null || hisDys.length < 1 || hisDys[0] ==null){
            return;
        }
        //维护历史表业务审计信息，设置logicdelete待删除
        doTraceData(hisDys,null,"delete");
        // The event's own rows are now logically deleted (datastatus "-2").
        hrBaseServiceHelper.update(hisDys);
        //判断审核生效时是否为新增事件
        filter = new QFilter("de","=",eventId);
        // A previous version is a row that this event ended by discard (de), delete (lde) or
        // invalidation (lee).
        filter.or(new QFilter("lde","=",eventId));
        filter.or(new QFilter("lee","=",eventId));
        // Only the first loaded row is excluded by id, keeping it from being picked as its own
        // previous version.
        QFilter notSelfFilter = new QFilter("id","!=",hisDys[0].getLong("id"));
        filters = new QFilter[]{filter,notSelfFilter};

        //查询出这个数据id的previous
        String selectProperties = ERFileHelper.queryFieldByUnAudit();
        DynamicObject[] previousObjHis = hrBaseServiceHelper.query(selectProperties,filters);
        if(previousObjHis == null || previousObjHis.length < 1 || previousObjHis[0] ==null){

            //没有上一版本时，按bo删除数据
            Object id = hisDys[0].getLong("bo");
            Object[] pkid = new Object[]{id};
            // With no previous version the event created the object, so the current-table record
            // whose id equals the first row's bo is deleted outright.
            new HRBaseServiceHelper(HRHistoryHelper.convertHisEntityToCurrent(entityName)).delete(pkid);
            return;
        }

        //维护历史表业务审计信息：设置数据状态、最新版本
        doTraceData(previousObjHis,null,"unaudit");
        // The previous rows are reactivated: datastatus and businessstatus become "1" and their
        // end markers are cleared.
        hrBaseServiceHelper.update(previousObjHis);

        // A current-table object is built from the first previous row; its id is that row's bo
        // when the property exists, otherwise the row's own id.
        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(previousObjHis[0]);
        //如果为变动（有上一次版本），那么进行相关历史数据复制
        //根据当前bo查询出的数据的ids
        Long currentId =null;
        if(ERFileHelper.existProperty(previousObjHis[0],"bo")){
            currentObj.set("id",previousObjHis[0].getLong("bo"));
            currentId =previousObjHis[0].getLong("bo");
        } else if(ERFileHelper.existProperty(previousObjHis[0],"id")){
            currentObj.set("id",previousObjHis[0].getLong("id"));
            currentId =previousObjHis[0].getLong("id");
        }
        // 查询当前实体表的旧数据，进行复制
        hrBaseServiceHelper = new HRBaseServiceHelper(currentObj.getDataEntityType().getName());
        filter = new QFilter("id", "=",currentId);
        // The existing current record is loaded by that id so it can be overwritten in place.
        DynamicObject[] currentQueryObj = hrBaseServiceHelper.loadDynamicObjectArray(currentObj.getDataEntityType().getName(), new QFilter[]{filter});

        // Without a current record only the history tables are restored and the current table is
        // left as is.
        if(currentQueryObj == null || currentQueryObj.length < 1){
            return;
        }
        // 数据复制
        ERFileHelper.copyEntityValue(currentObj, currentQueryObj[0], null, null);
        // The current record now holds the previous version's values, undoing what the audited
        // event had written.
        hrBaseServiceHelper.update(currentQueryObj);
    }

    /**
     * 员工档案数据删除
     */
    public void doDelete(long eventId,String eventStrategy) {
        // No transaction is opened here, and this class's own delete runs for each entity instead
        // of the configured services.
        String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
        if (!HRStringUtils.isEmpty(entityNameStr)) {
            String[] entityNames = entityNameStr.split(",");
            for (int i = 0; i < entityNames.length; i++) {
                // Each listed entity is processed independently; a failure part way leaves earlier
                // entities already marked deleted.
                delete(entityNames[i], eventId);
            }
        }
    }

    /**
     * 员工档案数据删除(物理删除)
     */
    public void doDeleteByPhysical(long eventId,String eventStrategy) {
        // As with doDelete, this class's own deleteByPhysical is used directly for every listed
        // entity, with no transaction opened here.
        String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
        if (!HRStringUtils.isEmpty(entityNameStr)) {
            String[] entityNames = entityNameStr.split(",");
            for (int i = 0; i < entityNames.length; i++) {
                deleteByPhysical(entityNames[i], eventId);
            }
        }
    }

    /**
     * 员工档案数据撤销审核
     */
    public void doUnAudit(long eventId,String eventStrategy) {
        String entityNameStr = HBPCacheFactory.getInstance("hbss","hpbs_eventstrategy").getValue(eventStrategy);
        if (!HRStringUtils.isEmpty(entityNameStr)) {
            String[] entityNames = entityNameStr.split(",");
            // Service classes are resolved from the preloaded configuration map, with
            // DefaultERFileService for unconfigured entities.
            Map<String, String> serviceMap = getServiceMap(entityNames);
            for (int i = 0; i < entityNames.length; i++) {
                IERFileService[] iERFileServices = getERFileService(entityNames[i], serviceMap);
                for (int j = 0; j < iERFileServices.length; j++) {
                    IERFileService iERFileService = iERFileServices[j];
                    // Each configured service performs its own unAudit; with the default service
                    // that is the history restore defined above.
                    iERFileService.unAudit(entityNames[i], eventId);
                }
            }
        }
    }

    /**
     * 根据实体标识获取员工档案服务
     *
     * @param entityName 实体标识
     * @return IERFileService[] 可能存在多个服务处理得情况
     */
    private IERFileService[] getERFileService(String entityName) {
        String classNameStr = "";
        String[] classNames = null;
        // An empty entity key, or one with no cached configuration, falls back to
        // DefaultERFileService.
        if (HRStringUtils.isEmpty(entityName)) {
            classNameStr = "kd.hr.hers.business.file.service.DefaultERFileService";
        } else {
            classNameStr = HERSCacheFactory.getInstance("hers_erfilesrvcnf").getValue(entityName);
            if (HRStringUtils.isEmpty(classNameStr)) {
                classNameStr = "kd.hr.hers.business.file.service.DefaultERFileService";
            }
        }
        // The configured value may name several classes separated by commas. Example: "x.A,x.B"
        // yields two services, A first, then B.
        classNames = classNameStr.split(",");

        // New instances are created on every call, so services keep no state between calls made
        // through this method.
        IERFileService[] iERFileServices = new IERFileService[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];
            try {
                // Any creation failure is logged and rethrown as a business exception carrying the
                // class name, aborting the whole operation.
                iERFileServices[i] = (IERFileService) HRTypesContainer.createInstance(className);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException("IERFileService instantiation failed: " + className);
            }
        }
        return iERFileServices;
    }

    /**
     * 根据实体标识获取员工档案服务
     *
     * @param entityName 实体标识
     * @param serviceMap 缓存的服务实体标识集合
     * @return IERFileService[] 可能存在多个服务处理得情况
     */
    private IERFileService[] getERFileService(String entityName, Map<String, String> serviceMap) {
        String classNameStr = "";
        String[] classNames = null;
        // Same resolution as the single-argument overload, but from the preloaded map; a null map
        // sends every entity to the default service.
        if (HRStringUtils.isEmpty(entityName) || serviceMap == null) {
            classNameStr = "kd.hr.hers.business.file.service.DefaultERFileService";
        } else {

            classNameStr = serviceMap.get(entityName);
            if (HRStringUtils.isEmpty(classNameStr)) {
                classNameStr = "kd.hr.hers.business.file.service.DefaultERFileService";
            }
        }
        classNames = classNameStr.split(",");

        IERFileService[] iERFileServices = new IERFileService[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];
            try {
                iERFileServices[i] = (IERFileService) HRTypesContainer.createInstance(className);
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException("IERFileService instantiation failed: " + className);
            }
        }
        return iERFileServices;
    }

    /**
     * 补充人员id
     *
     * @param entityName 实体标识
     * @param dys        动态实体集合
     * @param personId   人员id
     */
    private void setPersonId(String entityName, DynamicObject[] dys, long personId) {
        // Rows whose entity lacks a person property are left untouched.
        for (DynamicObject dy : dys) {
            boolean proExist = ERFileHelper.existProperty(dy, "person");
            if (proExist) {
                dy.set("person", personId);
            }
        }
    }

    /**
     * 生成 人员 id
     *
     * @param dyMap 档案数据
     * @return 人员id
     */
    private long genPersonId(Map<String, DynamicObject[]> dyMap) {
        // 获取 id
        Long personId = null;
        // 基础人员模型 hers_personmodel
        DynamicObject[] personModels = dyMap.get("hers_personmodel");
        // The person id is taken from the first hers_personmodel row when that row has a non-zero
        // person; otherwise a new id is generated from the bos_user sequence.
        if (personModels != null && personModels.length >= 1) {
            DynamicObject dy = personModels[0];
            boolean proExist = ERFileHelper.existProperty(dy, "person");
            if (proExist) {
                personId = dy.getLong("person");
            }

            // Example: a personmodel row with person 0 falls into this branch and receives a
            // freshly generated id.
            if (personId == null || personId == 0) {
                //生成bos_user 内码
                personId = ORM.create().genLongId("bos_user");
            }
        } else {
            personId = ORM.create().genLongId("bos_user");
        }
        return personId;
    }

    /**
     * 补充雇员id 到其他实体
     *
     * @param dys        动态实体集合
     * @param employeeId 雇员id
     */
    public void setEmployeeId(DynamicObject[] dys, long employeeId) {
        // Rows without an employee property are skipped, so this can be applied to any entity.
        for (DynamicObject dy : dys) {
            boolean proExist = ERFileHelper.existProperty(dy, "employee");
            if (proExist) {
                dy.set("employee", employeeId);
            }
        }
    }

    private long genEmployeeId() {
        // Every call draws a new id, so doAddNew calls it only once per person.
        return ORM.create().genLongId("hers_employee");
    }

    /**
     * 补充雇佣id 到其他实体
     *
     * @param dys        动态实体集合
     * @param cmpEmpId 雇佣id
     */
    public void setCmpEmpId(DynamicObject[] dys, long cmpEmpId) {
        for (DynamicObject dy : dys) {
            boolean proExist = ERFileHelper.existProperty(dy, "cmpemp");
            if (proExist) {
                dy.set("cmpemp", cmpEmpId);
            }
        }
    }

    private long genCmpEmpId() {
        return ORM.create().genLongId("hers_cmpemp");
    }

    /**
     * 补充任职id 到其他实体
     *
     * @param dys        动态实体集合
     * @param dmpEmpId 任职id
     */
    public void setDepEmpId(DynamicObject[] dys, long dmpEmpId) {
        for (DynamicObject dy : dys) {
            boolean proExist = ERFileHelper.existProperty(dy, "depemp");
            if (proExist) {
                dy.set("depemp", dmpEmpId);
            }
        }
    }

    private long genDepEmpId() {
        return ORM.create().genLongId("hers_depemp");
    }

    /**
     * 设置基础信息id
     * @param dys
     * @param employeeId
     * @param cmpEmpId
     * @param dmpEmpId
     */
    private void setPersonModelId(DynamicObject[] dys,long employeeId,long cmpEmpId,long dmpEmpId){
        for(DynamicObject dy:dys){
            // These three sets have no existence checks, unlike setEmployeeId, setCmpEmpId and
            // setDepEmpId.
            dy.set("employee",employeeId);
            dy.set("cmpemp",cmpEmpId);
            dy.set("depemp",dmpEmpId);
        }
    }

    /**
     * 设置创建修改信息
     *
     * @param dys 动态实体集合
     */
    public void setSysField(DynamicObject[] dys) {
        // Creation is stamped before modification, each with its own time read, so the two times
        // may differ by a few milliseconds.
        setCreateField(dys);
        setModifyField(dys);
    }

    /**
     * 设置创建信息
     *
     * @param dys 动态实体集合
     */
    public void setCreateField(DynamicObject[] dys) {
        // 系统变量
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // One user id and one timestamp are shared by every row in the array.
        Date sysCurrentTime = new Date();

        Long creatorId = userId;
        Date createTime = sysCurrentTime;
        for (DynamicObject dy : dys) {
            dy.set("creator", creatorId);
            dy.set("createtime", createTime);
        }
    }

    /**
     * 设置修改信息
     *
     * @param dys 动态实体集合
     */
    public void setModifyField(DynamicObject[] dys) {
        // 系统变量
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();

        Long modifierId = userId;
        Date modifyTime = sysCurrentTime;
        // Modifier and modify time are overwritten on every row, whatever values the caller set.
        for (DynamicObject dy : dys) {
            dy.set("modifier", modifierId);
            dy.set("modifytime", modifyTime);
        }
    }
}
