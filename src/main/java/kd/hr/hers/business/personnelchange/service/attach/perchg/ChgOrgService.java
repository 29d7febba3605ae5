/*
 * Keeps versioned history records of the entity "hers_aftadminorghis" through a singleton that
 * routes every load, save and update through one HRBaseServiceHelper. The addNew methods store a
 * version as pending (datastatus "0"), and effectDataHis or effectBoDataHis later finds it by its
 * creating event "ce" and makes it effective (datastatus "1"); the saveAndEffect methods do both
 * steps at once. The isnewbo flag separates a bo's first version ("1") from later versions ("0").
 * Only later versions go through insertCheckError and setOldHisDy, which ends the prior effective
 * version (datastatus "2") or marks versions starting on or after the new one as deleted ("-2").
 * Every add runs getErrorInfo's required-field check first.
 */
package kd.hr.hers.business.personnelchange.service.attach.perchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChgOrgService {
    /**
     * Single shared instance returned by getInstance; its only instance state is the helper below.
     */
    private static final ChgOrgService chgOrgService = new ChgOrgService();
    /**
     * Bound to the history entity, so all queries and writes in this class target that one table.
     */
    private HRBaseServiceHelper hisServiceHelper = new HRBaseServiceHelper("hers_aftadminorghis");
    private static Log logger = LogFactory.getLog(ChgOrgService.class);

    public static ChgOrgService getInstance() {return chgOrgService;}

    /**
     * @Description 非业务主版本 新增 历史数据
     */
    public void addNewBoDataHis(DynamicObject hisDy) {
        // Missing bo, bsed or ce stops the add before any field is set or anything is saved.
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo))
            throw new KDBizException(errorInfo);
        // setHisField marks the record pending and last version; setSysField fills creator and
        // modifier data.
        setHisField(hisDy);
        setSysField(hisDy);
        // A first version is flagged "1" so that only effectBoDataHis, not effectDataHis, will
        // later pick it up.
        hisDy.set("isnewbo", "1");
        hisServiceHelper.saveOne(hisDy);
    }


    /**
     * @Description 业务主版本 新增 历史数据
     */
    public void addNewDataHis(DynamicObject hisDy){
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo))
            throw new KDBizException(errorInfo);
        // Checks the new version against the bo's stored versions: start date order, no other
        // pending version, an effective version with a different organization.
        String error = insertCheckError(hisDy);
        if (!HRStringUtils.isEmpty(error))
            throw new KDBizException(error);
        long boId = hisDy.getLong("bo");
        QFilter oldHisDyFilter = new QFilter("bo", QCP.equals, boId);
        QFilter dataStatusFilter=new QFilter("datastatus", QCP.equals, "1");
        oldHisDyFilter.and(dataStatusFilter);
        // insertCheckError has already rejected a bo with no effective version; this null check
        // still guards the lookup by bo and datastatus "1".
        DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
        if (oldHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " addNewDataHis oldHisDy ERROR!");
            logger.error("bo is:" + hisDy.getLong("bo"));
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "ChgOrgService_0", "hr-hers-business", new Object[0]));
        }
        // The effective version loses its last-version flag while keeping datastatus "1"; the new
        // pending record becomes the last version through setHisField.
        oldHisDy.set("islastversion", "0");
        hisServiceHelper.updateOne(oldHisDy);
        setHisField(hisDy);
        setSysField(hisDy);
        hisDy.set("isnewbo", "0");
        hisServiceHelper.saveOne(hisDy);
    }



    /**
     * @Description 历史数据生效
     */
    public void effectDataHis(long eventId) {
        // Candidates are pending later versions (isnewbo "0") created by this event, further
        // narrowed by HRHistoryHelper's schedule-effect filter.
        QFilter newHisDyFilter =  new QFilter("ce", QCP.equals, eventId);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, "0");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newhisDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});

        // Exactly one match is required: none or more than one is logged and thrown before
        // anything changes.
        if (newhisDys == null || newhisDys.length == 0){
            logger.error(hisServiceHelper.getEntityName() + " effectDataHis newhisDy ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！", "ChgOrgService_1", "hr-hers-business", new Object[0]));
        }
        if (newhisDys.length > 1){
            logger.error(hisServiceHelper.getEntityName() + " effectDataHis newhisDys ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("同一事务下存在多个新的数据版本，请核对数据或使用批量接口！", "ChgOrgService_2", "hr-hers-business", new Object[0]));
        }
        DynamicObject newHisDy = newhisDys[0];
        // Ends or deletes the older versions first; it throws when a plain append finds no single
        // effective version, and then newHisDy is not updated.
        setOldHisDy(newHisDy);
        // Stamps the effecting event and the current time, then switches the version to effective.
        newHisDy.set("ee", eventId);
        newHisDy.set("eedt", new Date());
        newHisDy.set("bred", new Date());
        newHisDy.set("bredt", System.currentTimeMillis());
        newHisDy.set("datastatus", "1");
        setActualField(newHisDy);
        hisServiceHelper.updateOne(newHisDy);
    }

    /**
     * @Description 非业务主版本数据生效
     */
    public void effectBoDataHis(long eventId) {
        // Same lookup as effectDataHis but for first versions (isnewbo "1"), which have no older
        // version to close, so setOldHisDy is not called.
        QFilter newHisDyFilter =  new QFilter("ce", QCP.equals, eventId);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, "1");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newhisDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        if (newhisDys == null || newhisDys.length == 0){
            logger.error(hisServiceHelper.getEntityName() + " effectBoDataHis newhisDy ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！", "ChgOrgService_3", "hr-hers-business", new Object[0]));
        }
        if (newhisDys.length > 1){
            logger.error(hisServiceHelper.getEntityName() + " effectBoDataHis newhisDys ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("同一事务下存在多个新bo的数据版本，请核对数据或使用批量接口！", "ChgOrgService_4", "hr-hers-business", new Object[0]));
        }
        DynamicObject newHisDy = newhisDys[0];
        newHisDy.set("ee", eventId);
        newHisDy.set("eedt", new Date());
        newHisDy.set("bred", new Date());
        newHisDy.set("bredt", System.currentTimeMillis());
        newHisDy.set("datastatus", "1");
        setActualField(newHisDy);
        hisServiceHelper.updateOne(newHisDy);
    }




    /**
     * @Description 非业务主版本 新增数据并生效
     */
    public void saveAndEffectBoDataHis(DynamicObject hisDy) {
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo))
            throw new KDBizException(errorInfo);
        setHisField(hisDy);
        setSysField(hisDy);
        hisDy.set("isnewbo", "1");
        // The effecting event is the creating event, so creation and effect share one event id.
        hisDy.set("ee", hisDy.getLong("ce"));
        hisDy.set("eedt", new Date());
        hisDy.set("bred", new Date());
        hisDy.set("bredt", System.currentTimeMillis());
        hisDy.set("datastatus", "1");
        setActualField(hisDy);
        hisServiceHelper.saveOne(hisDy);
    }

    /**
     * @Description 业务主版本 新增数据并生效
     */
    public void saveAndEffectDataHis(DynamicObject hisDy) {
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        } else {
            // All checks run before hisDy is modified, so a rejected record is left as passed in.
            String error = insertCheckError(hisDy);
            if (!HRStringUtils.isEmpty(error)) {
                throw new KDBizException(error);
            }
            setHisField(hisDy);
            setSysField(hisDy);
            hisDy.set("isnewbo", "0");
            long eventId = hisDy.getLong("ce");
            // hisDy is not yet saved, and setOldHisDy also skips records whose ce equals this
            // event, so the new version never closes itself.
            setOldHisDy(hisDy);
            hisDy.set("ee", eventId);
            hisDy.set("eedt", new Date());
            hisDy.set("bred", new Date());
            hisDy.set("bredt", System.currentTimeMillis());
            // datastatus is set after setHisField, which always resets it to "0".
            hisDy.set("datastatus", "1");
            setActualField(hisDy);
            hisServiceHelper.saveOne(hisDy);
        }
    }


    /**
     * @Description 废弃历史数据
     */
    public void discardDataHis(DynamicObject hisDy){
        // Only the bo of hisDy is used: its pending version is looked up, and nothing happens when
        // none exists.
        long boId = hisDy.getLong("bo");
        QFilter oldHisDyFilter = new QFilter("bo", QCP.equals, boId);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "0");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
        if (oldHisDy == null) {
            return;
        }else {
            // Discarded versions ("-1") are skipped by setOldHisDy's query.
            oldHisDy.set("datastatus", "-1");
            hisServiceHelper.updateOne(oldHisDy);
        }
    }


    /**
     * @Description 获取老数据，处理老数据
     */
    private void setOldHisDy(DynamicObject hisDy) {
        // The new version's start date decides which existing versions are ended and which are
        // deleted.
        Date newBsed = hisDy.getDate("bsed");
        long oldBoId = hisDy.getLong("bo");
        long eventId = hisDy.getLong("ce");

        // 忽略已删除和已废弃的数据
        QFilter oldHisDyFilter = new QFilter("bo", QCP.equals, oldBoId);
        QFilter deleteStaFilter = new QFilter("datastatus", QCP.not_equals, "-2");
        QFilter discStaFilter = new QFilter("datastatus", QCP.not_equals, "-1");
        // All versions of the bo except deleted ("-2") and discarded ("-1"); the three filters in
        // the array are combined.
        DynamicObject[] allHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter, deleteStaFilter, discStaFilter});



        // Versions starting on or after the new start date, excluding any created by the same
        // event. Example: stored bsed 10 and 30, new bsed 20 gives [30].
        List<DynamicObject> afterDyList = Arrays.stream(allHisDyArr).filter(dy -> dy.getDate("bsed").compareTo(newBsed) >= 0).filter(dy -> dy.getLong("ce") != eventId).collect(Collectors.toList());
        // No later version means a plain append, which needs exactly one effective version to end;
        // zero or several throws.
        if (afterDyList == null || afterDyList.size() == 0) {
            List<DynamicObject> effectDy = Arrays.stream(allHisDyArr).filter(dy -> "1".equals(dy.getString("datastatus"))).collect(Collectors.toList());
            if (effectDy == null || effectDy.size() != 1) {
                logger.error(hisServiceHelper.getEntityName() + " effectDataHis oldHisDy ERROR!");
                logger.error("eventId is:" + eventId + ",bo is:" + oldBoId);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "ChgOrgService_0", "hr-hers-business", new Object[0]));
            }
            effectDy.get(0).set("lee", eventId);
            effectDy.get(0).set("leedt", new Date());
            // The old version's end date is set equal to the new start date, and it becomes ended
            // ("2") and no longer last.
            effectDy.get(0).set("bsled", newBsed);
            effectDy.get(0).set("brled", new Date());
            effectDy.get(0).set("brledt", System.currentTimeMillis());
            effectDy.get(0).set("datastatus", "2");
            effectDy.get(0).set("islastversion", "0");
            setModifyField(effectDy.get(0));
            hisServiceHelper.update(effectDy.toArray(new DynamicObject[0]));
        } else {
            // Versions the new one overrides are marked deleted ("-2") with the deleting event and
            // time, not removed.
            afterDyList.forEach(dy -> {
                dy.set("lde", eventId);
                dy.set("ldedt", new Date());
                dy.set("datastatus", "-2");
                setModifyField(dy);
            });

            // Earlier versions sorted by ascending bsed, so the last element is the one nearest
            // before the new start date.
            List<DynamicObject> behindDyList = Arrays.stream(allHisDyArr).filter(dy -> dy.getDate("bsed").compareTo(newBsed) < 0).filter(dy -> dy.getLong("ce") != eventId).sorted(Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());
            if (behindDyList != null && behindDyList.size() > 0) {
                // With the example above this is the version at 10; it is replaced rather than
                // edited in place.
                DynamicObject closeDy = behindDyList.get(behindDyList.size() - 1);

                // 新增一条老数据
                DynamicObject newlosDy = hisServiceHelper.generateEmptyDynamicObject();
                // Copied before closeDy is changed, so the copy keeps the original values.
                HRDynamicObjectUtils.copy(closeDy, newlosDy);

                // The original nearest version is marked deleted, and the copy carries the
                // shortened range: end date 20, status "2".
                closeDy.set("lde", eventId);
                closeDy.set("ldedt", new Date());
                closeDy.set("datastatus", "-2");
                setModifyField(closeDy);
                newlosDy.set("lee", eventId);
                newlosDy.set("leedt", new Date());
                newlosDy.set("bsled", newBsed);
                newlosDy.set("brled", new Date());
                newlosDy.set("brledt", System.currentTimeMillis());
                newlosDy.set("datastatus", "2");
                newlosDy.set("islastversion", "0");
                // Creator and createtime stay as copied unless empty; modifier and modifytime take
                // the current user and time.
                setSysField(newlosDy);
                hisServiceHelper.saveOne(newlosDy);
                // Added so a single batch update writes closeDy along with the deleted later
                // versions.
                afterDyList.add(closeDy);
            }
            // When no earlier version exists, only the later versions are deleted and no version
            // is ended.
            hisServiceHelper.update(afterDyList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Fills cedt, lme (defaulting to the creating event) and lmedt only when missing, but always
     * overwrites islastversion and datastatus.
     */
    private void setHisField(DynamicObject hisDy) {
        if (hisDy.getDate("cedt") == null)
            hisDy.set("cedt", new Date());
        if (hisDy.getLong("lme") == 0)
            hisDy.set("lme", hisDy.getLong("ce"));
        if (hisDy.getDate("lmedt") == null)
            hisDy.set("lmedt", new Date());
        hisDy.set("islastversion", "1");
        hisDy.set("datastatus", "0");
    }

    /**
     * Only fills bred and bredt when empty; on the effect paths above they were just set.
     */
    private void setActualField(DynamicObject hisDy) {
        if (hisDy.getDate("bred") == null)
            hisDy.set("bred", new Date());
        if (hisDy.getLong("bredt") == 0 )
            hisDy.set("bredt", System.currentTimeMillis());
    }

    private void setSysField(DynamicObject hisDy){
        setCreateField(hisDy);
        setModifyField(hisDy);
    }

    private void setCreateField(DynamicObject hisDy) {
        // creator may be held as a reference object or as a raw Long id; either form with id 0 is
        // replaced by the current user's id.
        if (hisDy.get("creator") instanceof DynamicObject && hisDy.getDynamicObject("creator").getLong("id") == 0) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            hisDy.set("creator", userId);
        }else if(hisDy.get("creator") instanceof Long && hisDy.getLong("creator") == 0){
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            hisDy.set("creator", userId);
        }

        // createtime is kept if present and otherwise set to now.
        if (hisDy.getDate("createtime") == null)
            hisDy.set("createtime", new Date());
    }

    /**
     * Modifier and modify time are always overwritten with the current user and time.
     */
    private void setModifyField(DynamicObject hisDy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        hisDy.set("modifier", userId);
        hisDy.set("modifytime", new Date());
    }

    /**
     * @Description 必填校验
     */
    private String getErrorInfo(DynamicObject hisDy) {
        // Each missing required field adds one message, so several can be reported at once.
        List<String> errorInfoList = new ArrayList<>();
        if (hisDy.getLong("bo") == 0){
            errorInfoList.add(ResManager.loadKDString("当前数据版本对应的业务版本不能为空！", "ChgOrgService_5", "hr-hers-business", new Object[0]));
        }
        if (hisDy.getDate("bsed") == null) {
            errorInfoList.add(ResManager.loadKDString("数据版本的生效日期不能为空！", "ChgOrgService_6", "hr-hers-business", new Object[0]));
        }
        if (hisDy.getLong("ce") == 0) {
            errorInfoList.add(ResManager.loadKDString("创建事务不能为空！", "ChgOrgService_7", "hr-hers-business", new Object[0]));
        }

        StringBuilder errorInfo = new StringBuilder();
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                // Messages are numbered from 0, each on its own line. Example: missing bo and ce
                // gives "(0)…\n(1)…\n". An empty result means valid, which callers test with
                // isEmpty.
                errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
            }
        }
        return errorInfo.toString();
    }


    /**
     * @Description 前提条件校验
     */
    private String insertCheckError(DynamicObject hisDy) {
        List<String> errorInfoList = new ArrayList<>();


        // 变更生效日期不得早于离职生效日期
        long bo = hisDy.getLong("bo");
        QFilter oldHisDyFilter = new QFilter("bo", QCP.equals, bo);
        // Reads every version of the bo in any status, sorted by ascending bsed, so allData[0]
        // holds the earliest start date.
        DynamicObject[] allData = hisServiceHelper.query("datastatus,bsed,affiliateadminorg",new QFilter[]{oldHisDyFilter},"bsed asc");
        // The new start date may not precede the earliest stored version; a bo with no versions
        // passes.
        boolean isLegalDate = allData.length == 0 || allData[0].getDate("bsed").compareTo(hisDy.getDate("bsed"))<=0;
        if(!isLegalDate) {
            errorInfoList.add(ResManager.loadKDString("变更生效日期必须晚于或等于离职生效日期！", "ChgOrgService_8", "hr-hers-business", new Object[0]));
        }
        // 是否存在待生效的数据版本，不存在
        long pendingCount = Arrays.stream(allData).filter(dy -> "0".equals(dy.getString("datastatus"))).count();
        if(pendingCount != 0){
            errorInfoList.add(ResManager.loadKDString("已存在待生效的数据版本！", "ChgOrgService_9", "hr-hers-business", new Object[0]));
        }
        // 是否存在生效中的数据版本，存在
        List<DynamicObject> effectDy = Arrays.stream(allData).filter(dy -> "1".equals(dy.getString("datastatus"))).collect(Collectors.toList());
        if(effectDy != null && effectDy.size() != 0) {
            //校验提交的挂靠行政组织和原来的行政组织是不是相同
            DynamicObject effectD = effectDy.get(0);
            // Only the first effective version is compared; the organization id is read from a
            // reference object's id or from a raw long.
            long effectOrgId = effectD.get("affiliateadminorg") instanceof  DynamicObject ? effectD.getDynamicObject("affiliateadminorg").getLong("id"):effectD.getLong("affiliateadminorg");
            long newOrgId = hisDy.get("affiliateadminorg") instanceof  DynamicObject ? hisDy.getDynamicObject("affiliateadminorg").getLong("id"):hisDy.getLong("affiliateadminorg");
            if(effectOrgId == newOrgId){
                errorInfoList.add(ResManager.loadKDString("挂靠行政组织与原组织相同！", "ChgOrgService_11", "hr-hers-business", new Object[0]));
            }
        } else {
            // A later version needs an effective predecessor; the first version goes through the
            // isnewbo "1" methods instead.
            errorInfoList.add(ResManager.loadKDString("不存在生效中的数据版本！", "ChgOrgService_10", "hr-hers-business", new Object[0]));
        }


        // Same numbered, newline-separated format as getErrorInfo; all failed checks are joined
        // into one message.
        StringBuilder errorInfo = new StringBuilder();
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++)
                errorInfo.append("(").append(i).append(")").
                        append(errorInfoList.get(i)).append("\n");
        }
        return errorInfo.toString();
    }



}
