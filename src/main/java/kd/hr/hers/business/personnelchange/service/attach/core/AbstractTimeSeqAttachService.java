/*
 * Keeps a history entity and its current-version entity in step. Version rows are created as
 * pending, then either made effective or discarded, and each effect copies the new row into the
 * current entity under the row's bo value. Rows move through datastatus values: the create paths
 * write "0", the effect paths set the new row to "1" and the replaced effective row of the same bo
 * to "2", and the discard paths write "-1". Creating a data version (isnewbo "0") clears
 * islastversion on the bo's effective row, and discarding it sets that flag back, so each create
 * must be followed by either an effect or a discard. Each operation has a single and a batch form,
 * and subclasses plug in through the empty before-hooks and getBizErrorInfo.
 */
package kd.hr.hers.business.personnelchange.service.attach.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 时间序列型实体-创建增量BO、数据版本的的抽象类
 */
public abstract class AbstractTimeSeqAttachService {

    /**
     *数据版本实体的服务类
     */
    protected HRBaseServiceHelper hisServiceHelper;

    /**
     * 当前实体的服务类
      */
    protected HRBaseServiceHelper serviceHelper;

    /**
     * Each failure path logs the history entity name and the bo or event ids involved before it
     * throws a KDBizException, so the log shows which records blocked the operation.
     */
    private static Log logger = LogFactory.getLog(AbstractTimeSeqAttachService.class);

    /**
     * 构造函数
     * @param hisEntityName 数据版本实体
     * @param entityName 数据版本实体的当前版本实体
     */
    public AbstractTimeSeqAttachService(String hisEntityName, String entityName){
        // The history helper reads and writes every version row. The current-entity helper is used
        // only when a version takes effect, when the current row is created or overwritten from
        // that version.
        this.hisServiceHelper =new HRBaseServiceHelper(hisEntityName);
        this.serviceHelper =new HRBaseServiceHelper(entityName);
    }

    /**
     * 创建新的业务版本
     * @param hisDy
     */
    public void addNewBoDataHis(DynamicObject hisDy){
        //前置处理
        beforeAddNewBoDataHis(hisDy);
        // Validation runs after the hook, so a subclass can fill bo, bsed or ce there. It also
        // runs before setHisField or setSysField touch the object, so a rejected object keeps its
        // values apart from whatever the hook changed. An empty result string means every check
        // passed.
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // setHisField marks the row as pending (datastatus "0") and as the latest version
        // (islastversion "1"). It also copies ce into lme when lme is unset, which is why it runs
        // before the row is saved.
        setHisField(hisDy);
        setSysField(hisDy);
        // isnewbo "1" marks a version that starts a bo of its own. discardBoDataHis and
        // effectBoDataHis select only rows with this value, and the data-version paths select only
        // "0".
        hisDy.set("isnewbo","1");
        // saveOne inserts the prepared row. No effective row is touched here, because a new bo has
        // no earlier version to supersede.
        hisServiceHelper.saveOne(hisDy);
    }

    /**
     * 批量创建新的业务版本
     * @param hisDyCol
     */
    public void batchAddNewBoDataHis(DynamicObjectCollection hisDyCol){
        //前置处理
        beforeAddNewBoDataHis(hisDyCol);
        // The collection form stops at the first item that breaks a required-field rule, and it
        // also rejects a collection whose items come from more than one entity type.
        String errorInfo = getErrorInfoByMulDy(hisDyCol);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // The same stamping as the single form, applied item by item, so every row in the batch
        // becomes a pending new-bo version.
        hisDyCol.forEach(hisDy -> {
            setHisField(hisDy);
            setSysField(hisDy);
            hisDy.set("isnewbo","1");
        });

        // The whole collection is written in one save call after every item has been stamped.
        hisServiceHelper.save(hisDyCol);
    }

    /**
     * 前置处理-新业务版本
     * @param hisDy
     */
    protected void beforeAddNewBoDataHis(DynamicObject hisDy) {

    }

    /**
     * 前置处理-新业务版本
     * @param hisDyCol
     */
    protected void beforeAddNewBoDataHis(DynamicObjectCollection hisDyCol) {

    }

    /**
     * 创建新的数据版本
     * @param hisDy
     */
    public void addNewDataHis(DynamicObject hisDy){
        //前置处理
        beforeAddNewDataHis(hisDy);
        // The required-field checks come first, so an empty bo never reaches the pending-version
        // query below.
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // A bo may hold only one pending (datastatus "0") version through this path. A second
        // create for the same bo is refused until the first one has been effected or discarded.
        boolean isExists = isSEDataHisExists(hisDy);
        if (isExists) {
            logger.error(hisServiceHelper.getEntityName() + " addNewDataHis isSEDataHisExists ERROR!");
            logger.error("bo is:" + hisDy.getLong("bo"));
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "AbstractTimeSeqAttachService_0", "hr-hers-business"));
        }
        // Loads the bo's currently effective row (datastatus "1"). The new version is recorded as
        // following that row.
        long boId = hisDy.getLong("bo");
        QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
        // Without an effective row there is no base version to follow, so the method aborts before
        // any write.
        if (oldHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " addNewDataHis oldHisDy ERROR!");
            logger.error("bo is:" + hisDy.getLong("bo"));
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        // Clearing islastversion on the effective row leaves the new pending row, which
        // setHisField sets to "1", as the only latest row of the bo. The effective row keeps
        // datastatus "1" until an effect runs, and discardDataHis sets the flag back to "1".
        oldHisDy.set("islastversion","0");
        // The old row is updated before the new row is saved. Both writes happen only after every
        // check above has passed.
        hisServiceHelper.updateOne(oldHisDy);
        setHisField(hisDy);
        setSysField(hisDy);
        hisDy.set("isnewbo","0");
        hisServiceHelper.saveOne(hisDy);
    }

    /**
     * 批量创建新的数据版本
     * @param hisDyCol
     */
    public void batchAddNewDataHis(DynamicObjectCollection hisDyCol){
        //前置处理
        beforeAddNewDataHis(hisDyCol);
        String errorInfo = getErrorInfoByMulDy(hisDyCol);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // checkSEDataHisExists returns the bo ids that already have a pending row, or null when
        // there are none; a non-empty result blocks the whole batch.
        List<Long> schBoList = checkSEDataHisExists(hisDyCol);
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "AbstractTimeSeqAttachService_0", "hr-hers-business"));
        }
        // One bo id per input row, in input order; duplicates are kept, which is harmless inside
        // an "in" filter.
        List<Long> boList = hisDyCol.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
        // The exception is raised only when none of the bos has an effective row. A bo without one
        // is simply absent from oldHisDyArr and gets no islastversion change.
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(boList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                   "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        // Every effective row found for the batch loses its latest flag in memory first, then all
        // of them are written in one update call.
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion","0");
        });
        hisServiceHelper.update(oldHisDyArr);
        // The new rows are stamped only after the old rows have been updated, matching the order
        // of the single form.
        hisDyCol.forEach(hisDy -> {
            setHisField(hisDy);
            setSysField(hisDy);
            hisDy.set("isnewbo","0");
        });
        hisServiceHelper.save(hisDyCol);
    }

    /**
     * 前置处理
     * @param hisDy
     */
    protected void beforeAddNewDataHis(DynamicObject hisDy) {

    }

    /**
     * 前置处理
     * @param hisDyCol
     */
    protected void beforeAddNewDataHis(DynamicObjectCollection hisDyCol) {

    }

    /**
     * Collects every rule violation rather than stopping at the first. For example, a row with bo
     * 0 and no bsed but ce set yields two messages, which are numbered "(0)" and "(1)" below.
     */
    private String getErrorInfo(DynamicObject hisDy){
        List<String> errorInfoList = new ArrayList<>();
        if (hisDy.getLong("bo") == 0L) {
            errorInfoList.add(ResManager.loadKDString("当前数据版本对应的业务版本不能为空！",
                    "AbstractTimeSeqAttachService_2", "hr-hers-business"));
        }
        if (hisDy.getDate("bsed") == null) {
            errorInfoList.add(ResManager.loadKDString("数据版本的生效日期不能为空！",
                    "AbstractTimeSeqAttachService_3", "hr-hers-business"));
        }
        if (hisDy.getLong("ce") == 0L) {
            errorInfoList.add(ResManager.loadKDString("创建事务不能为空！",
                    "AbstractTimeSeqAttachService_4", "hr-hers-business"));
        }
        StringBuilder errorInfo = new StringBuilder();
        // The subclass hook may return null or an empty list. Its messages are appended after the
        // built-in ones, so they take the later numbers.
        List<String> bizErrorInfoList = getBizErrorInfo(hisDy);
        if (bizErrorInfoList != null && bizErrorInfoList.size() >0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            // Numbering starts at zero and each message ends with a newline. Two messages give
            // "(0)first\n(1)second\n", and no messages give the empty string that callers treat as
            // success.
            for (int i = 0; i < size; i++) {
                errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
            }
        }
        return errorInfo.toString();
    }

    /**
     * Unlike getErrorInfo, the per-row loop stops at the first failing row and reports only its
     * first failing rule, checking bo, then ce, then bsed. So a batch of ten bad rows still
     * produces at most one required-field message.
     */
    protected String getErrorInfoByMulDy(DynamicObjectCollection hisDyCol){
        List<String> errorInfoList = new ArrayList<>();
        // A null or empty collection yields a single message. The loop and the entity-type check
        // are then skipped, but the business hook below still runs.
        if (hisDyCol == null || hisDyCol.size() == 0) {
            errorInfoList.add(ResManager.loadKDString("数据不能为空！",
                    "AbstractTimeSeqAttachService_13", "hr-hers-business"));
        } else {
            for (DynamicObject hisDy : hisDyCol) {
                if (hisDy.getLong("bo") == 0L) {
                    errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！",
                            "AbstractTimeSeqAttachService_14", "hr-hers-business"));
                    break;
                } else if (hisDy.getLong("ce") == 0L) {
                    errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
                            "AbstractTimeSeqAttachService_15", "hr-hers-business"));
                    break;
                } else if (hisDy.getDate("bsed") == null) {
                    errorInfoList.add(ResManager.loadKDString("所有数据版本的生效日期不能为空！",
                            "AbstractTimeSeqAttachService_16", "hr-hers-business"));
                    break;
                }
            }
            // Counts distinct entity type names across the rows. With rows from two history
            // entities the count is 2 and the batch is refused; a uniform batch gives exactly 1.
            List<String> repeatData = hisDyCol.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct().collect(Collectors.toList());
            if (repeatData.size() != 1) {
                errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！",
                        "AbstractTimeSeqAttachService_17", "hr-hers-business"));
            }
        }
        StringBuilder errorInfo = new StringBuilder();
        // The hook receives the same argument even when it is null or empty, so an override must
        // handle both.
        List<String> bizErrorInfoList = getBizErrorInfo(hisDyCol);
        if (bizErrorInfoList != null && bizErrorInfoList.size() >0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append("\n");
            }
        }
        return errorInfo.toString();
    }

    /**
     * 校验规则钩子
     * @param hisDy
     * @return error info
     */
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // The default adds no extra rules. Subclasses return messages to block a single create, a
        // save-and-effect or an update.
        return new ArrayList<>();
    }
    /**
     * 校验规则钩子
     * @param hisDyCol
     * @return error info
     */
    protected List<String> getBizErrorInfo(DynamicObjectCollection hisDyCol) {
        // The default adds no extra rules for the collection forms; returning null is treated the
        // same as an empty list by the caller.
        return new ArrayList<>();
    }
    /**
     * 设置历史实体通用属性
     * @param hisDy
     */
    protected void setHisField(DynamicObject hisDy) {
        // The three audit values are filled only when unset, so values supplied by the caller are
        // kept. islastversion and datastatus are overwritten on every call, which resets any row
        // passed through here to a pending latest version.
        if (hisDy.getDate("cedt") == null) {
            hisDy.set("cedt", new Date());
        }
        // lme falls back to the ce value. For example, a row with ce 1001 and lme 0 ends with lme
        // 1001.
        if (hisDy.getLong("lme") == 0L) {
            hisDy.set("lme", hisDy.getLong("ce"));
        }

        if (hisDy.getDate("lmedt") == null) {
            hisDy.set("lmedt", new Date());
        }
        hisDy.set("islastversion", "1");
        hisDy.set("datastatus", "0");
    }

    /**
     * Fills bred with the current date and bredt with the current epoch milliseconds, but only
     * when they are still empty. The effect paths call it after setting both, so their own values
     * remain.
     */
    private void setActualField(DynamicObject hisDy) {
        if (hisDy.getDate("bred") == null) {
            hisDy.set("bred", new Date());
        }
        if (hisDy.getLong("bredt") == 0L) {
            hisDy.set("bredt", System.currentTimeMillis());
        }
    }
    /**
     * 设置创建和最后修改人共有属性
     * @param hisDy
     */
    private void setSysField(DynamicObject hisDy) {
        // Creator fields are filled before the modifier fields are overwritten, so a new row ends
        // with the same user as creator and modifier unless the caller supplied a creator.
        setCreateField(hisDy);
        setModifyField(hisDy);
    }

    /**
     * 设置创建人属性
     * @param hisDy
     */
    private void setCreateField(DynamicObject hisDy) {
        // creator may hold either a loaded reference object or a bare id, so both shapes are
        // reduced to a long. A value of 0 is treated as unset.
        Long userId = hisDy.get("creator") instanceof DynamicObject ? hisDy.getDynamicObject("creator").getLong("id") : hisDy.getLong("creator");
        if (userId == 0L) {
            // The user id of the current request context becomes the creator only when none was
            // given, so explicitly supplied creators are preserved.
            userId = Long.valueOf(RequestContext.get().getUserId());
            hisDy.set("creator", userId);
        }

        if (hisDy.getDate("createtime") == null) {
            hisDy.set("createtime", new Date());
        }

    }

    /**
     * 设置最后修改人属性
     * @param hisDy
     */
    public void setModifyField(DynamicObject hisDy) {
        // Unlike the creator fields, modifier and modifytime are always overwritten with the
        // current request user and time. Every stamped write therefore records who last touched
        // the row.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        hisDy.set("modifier", userId);
        hisDy.set("modifytime", new Date());
    }

    /**
     * 废弃新的业务版本
     * @param eventId
     */
    public void discardBoDataHis(long eventId){
        // Selects the row created by this event that started a new bo. The filter does not look at
        // datastatus, and loadDynamicObject returns a single object.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        DynamicObject newHisDy = hisServiceHelper.loadDynamicObject(newHisDyFilter);
        if (newHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " discardBoDataHis newHisDy ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！",
                    "AbstractTimeSeqAttachService_5", "hr-hers-business"));
        }
        // "-1" marks the row as discarded. No other row is changed, because a new-bo version never
        // cleared a predecessor's latest flag.
        newHisDy.set("datastatus", "-1");
        hisServiceHelper.updateOne(newHisDy);
    }

    /**
     * 批量废弃新的业务版本
     * @param eventIdList
     */
    public void batchDiscardBoDataHis(List<Long> eventIdList){
        // An empty result for the whole id list raises the error. Events in the list that have no
        // matching row are skipped without notice.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardBoDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！",
                    "AbstractTimeSeqAttachService_5", "hr-hers-business"));
        }
        // All matching rows are marked discarded in memory and then written in one update call.
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        hisServiceHelper.update(newHisDyArr);
    }

    /**
     * 废弃数据版本
     * @param eventId
     */
    public void discardDataHis(long eventId){
        // Selects the data version (isnewbo "0") created by this event. The bo of that row is then
        // used to find the version it was meant to replace.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject newHisDy = hisServiceHelper.loadDynamicObject(newHisDyFilter);
        if (newHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " discardDataHis newHisDy ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
                    "AbstractTimeSeqAttachService_6", "hr-hers-business"));
        }
        // The new row is discarded and written before the effective row is looked up, so a missing
        // effective row is reported after this update has already run.
        newHisDy.set("datastatus", "-1");
        hisServiceHelper.updateOne(newHisDy);
        // Restores islastversion "1" on the bo's effective row, reversing the change made by
        // addNewDataHis, so the effective row is again the latest version of the bo.
        long boId = newHisDy.getLong("bo");
        QFilter oldHisDyFilter = new QFilter("bo", "=", boId);
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(datastatusFilter);
        DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
        if (oldHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " discardDataHis oldHisDy ERROR!");
            logger.error("eventId is:" + eventId + ",bo is:" + boId);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        oldHisDy.set("islastversion","1");
        hisServiceHelper.updateOne(oldHisDy);
    }

    /**
     * 批量废弃数据版本
     * @param eventIdList
     */
    public void batchDiscardDataHis(List<Long> eventIdList){
        // Batch counterpart of discardDataHis. All data versions created by any listed event are
        // discarded in one update.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
                    "AbstractTimeSeqAttachService_6", "hr-hers-business"));
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        hisServiceHelper.update(newHisDyArr);
        // The bos of the discarded rows decide which effective rows get their latest flag back.
        List<Long> boList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(datastatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
        // Only an entirely empty result raises the error; bos without an effective row are
        // skipped. The discard update has already run at this point.
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataHis oldHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            String boStr = StringUtils.join(boList.toArray(), ",");
            logger.error("eventId in:" + eventStr + ",bo in:" + boStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", "1");
        });
        hisServiceHelper.update(oldHisDyArr);
    }

    /**
     * 废弃数据版本
     * @param eventId
     */
    public void discardDataMulHis(long eventId){
        // For one event that created data versions for several bos. Every such row is discarded,
        // and then the effective row of each affected bo gets its latest flag back.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " discardDataMulHis newHisDyArr ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
                    "AbstractTimeSeqAttachService_6", "hr-hers-business"));
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        hisServiceHelper.update(newHisDyArr);
        List<Long> newHisDyBoList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", newHisDyBoList);
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(datastatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " discardDataMulHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(newHisDyBoList.toArray(), ",");
            logger.error("eventId is:" + eventId + ",bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        // Requires an effective row for every bo touched by the event. For example, new rows for
        // bos 5 and 6 with only bo 5 effective give a diff of [6], and an exception after the
        // discard update has already run.
        List<Long> oldHisDyBoList = Arrays.stream(oldHisDyArr).map(oldHisDy -> oldHisDy.getLong("bo")).collect(Collectors.toList());
        List<Long> diffBo = newHisDyBoList.stream().filter(newHisBo -> !oldHisDyBoList.contains(newHisBo)).collect(Collectors.toList());
        if (diffBo != null && diffBo.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " discardDataMulHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(diffBo.toArray(), ",");
            logger.error("eventId is:" + eventId + ",bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                   "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        // Runs only when every bo has its effective row, so the latest flags are restored for all
        // of them or for none.
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", "1");
        });
        hisServiceHelper.update(oldHisDyArr);
    }

    /**
     * 批量废弃数据版本
     * @param eventIdList
     */
    public void batchDiscardDataMulHis(List<Long> eventIdList){
        // Same as discardDataMulHis but over a list of events. The per-bo completeness check spans
        // the whole list rather than each event separately.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr == null || newHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataMulHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId in:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！",
                    "AbstractTimeSeqAttachService_6", "hr-hers-business"));
        }
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("datastatus", "-1");
        });
        hisServiceHelper.update(newHisDyArr);
        List<Long> newHisDyBoList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", newHisDyBoList);
        QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(datastatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataMulHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(newHisDyBoList.toArray(), ",");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId in:" + eventStr + ",bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        // Comparing bo lists with contains is linear per lookup, which is fine for the small
        // batches of one change operation.
        List<Long> oldHisDyBoList = Arrays.stream(oldHisDyArr).map(oldHisDy -> oldHisDy.getLong("bo")).collect(Collectors.toList());
        List<Long> diffBo = newHisDyBoList.stream().filter(newHisBo -> !oldHisDyBoList.contains(newHisBo)).collect(Collectors.toList());
        if (diffBo != null && diffBo.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataMulHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(diffBo.toArray(), ",");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId in:" + eventStr + ",bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                    "AbstractTimeSeqAttachService_1", "hr-hers-business"));
        }
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", "1");
        });
        hisServiceHelper.update(oldHisDyArr);
    }

    /**
     * 生效新的业务版本
     * @param eventId
     */
    public void effectBoDataHis(long eventId){
        // Finds the new-bo row of this event, further narrowed by the helper's schedule-effect
        // filter. Only rows that filter admits can take effect here.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newhisDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newhisDys != null && newhisDys.length != 0) {
            // The single form handles exactly one row. More than one match is refused, and
            // batchEffectBoDataHis must be used instead.
            if (newhisDys.length > 1) {
                logger.error(hisServiceHelper.getEntityName() + " effectBoDataHis newhisDys ERROR!");
                logger.error("eventId is:" + eventId);
                throw new KDBizException(ResManager.loadKDString("同一事务下存在多个新bo的数据版本，请核对数据或使用批量接口！",
                        "AbstractTimeSeqAttachService_8", "hr-hers-business"));
            }
            DynamicObject newHisDy = newhisDys[0];
            // The hook sees the row before the effect fields are stamped, so values it sets on
            // those fields are overwritten below.
            beforeEffectBoDataHis(newHisDy);
            // ee records the effecting event, which here is the same event that created the row.
            // eedt and bred get the current date, and bredt gets epoch milliseconds.
            newHisDy.set("ee", eventId);
            newHisDy.set("eedt", new Date());
            newHisDy.set("bred", new Date());
            newHisDy.set("bredt", System.currentTimeMillis());
            // datastatus "1" makes this the effective version of the new bo.
            newHisDy.set("datastatus", "1");
            setActualField(newHisDy);
            hisServiceHelper.updateOne(newHisDy);
            // The current object is built from the now-effective history row, and its id is set to
            // the row's bo. The current record and the version chain therefore share the same key.
            DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(newHisDy);
            currentDy.set("id", newHisDy.get("bo"));
            // saveOne writes the current record for the new bo. Every later data-version effect
            // loads and overwrites it by this id.
            serviceHelper.saveOne(currentDy);
        } else {
            logger.error(hisServiceHelper.getEntityName() + " effectBoDataHis newhisDys ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！",
                    "AbstractTimeSeqAttachService_7", "hr-hers-business"));
        }
    }

    /**
     * Validates a batch of changed versions through the before-update hook and
     * getErrorInfoByMulDy, and throws a KDBizException with the numbered messages when any check
     * fails.
     */
    public void batchUpdateHis(DynamicObjectCollection hisesDyNew,List<Long> eventIds,Map<Long, Map<String, Object>> otherParam){
        // 前置处理
        beforeUpdateBoDataHis(hisesDyNew);
        String errorInfo = getErrorInfoByMulDy(hisesDyNew);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * Looks up the versions grouped under an event id, as built by putHisToCe, and returns the
     * first whose isnewbo matches the flag. It returns null when the event has no entry or nothing
     * matches.
     */
    public DynamicObject getHis(Map<Long, DynamicObjectCollection> hisMap, long eventId, boolean isNewBo) {
        DynamicObjectCollection hisCollection = hisMap.get(eventId);
        if (null == hisCollection) {
            return null;
        }
        for (DynamicObject  his: hisCollection){
            if (isNewBo == his.getBoolean("isnewbo")) {
                return his;
            }
        }
        return null;
    }

    /**
     * Returns an empty collection when the event has no entry or none of its versions match.
     */
    public DynamicObjectCollection getHises(Map<Long, DynamicObjectCollection> hisMap, long eventId, boolean isNewBo) {
        DynamicObjectCollection hisCollection = hisMap.get(eventId);
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (null == hisCollection) {
            return result;
        }
        // Keeps the order of the stored collection. Unlike getHis it returns every match rather
        // than the first.
        for (DynamicObject  his: hisCollection){
            if (isNewBo == his.getBoolean("isnewbo")) {
                result.add(his);
            }
        }
        return result;
    }

    /**
     * Groups version rows by their ce value. For example, two rows with ce 7 leave the map holding
     * a single collection of both under key 7.
     */
    public void  putHisToCe(Map<Long,DynamicObjectCollection> ceHisMap ,DynamicObject his){
        long key = his.getLong("ce");
        DynamicObjectCollection empposHisCollection = ceHisMap.get(key);
        if (null== empposHisCollection) {
            empposHisCollection = new DynamicObjectCollection();

        }
        // The collection is put back on every call. This adds the entry the first time a key is
        // seen and only re-stores the same collection afterwards.
        empposHisCollection.add(his);
        ceHisMap.put(key,empposHisCollection);
    }

    /**
     * Rewrites existing version rows after validation. setHisField resets each row to datastatus
     * "0" and islastversion "1", setModifyField stamps the current user and time, and the creator
     * fields are left as they are.
     */
    public void batchUpdateHis(DynamicObjectCollection hisDyToUpdate){
        //前置处理
        beforeUpdateBoDataHis(hisDyToUpdate);
        String errorInfo = getErrorInfoByMulDy(hisDyToUpdate);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        hisDyToUpdate.forEach(hisDy -> {
            setHisField(hisDy);
            setModifyField(hisDy);
        });
        // The pre-sized array lets toArray fill it in place before a single update call writes
        // every row.
        DynamicObject[] hisDyToUpdateArr = new DynamicObject[hisDyToUpdate.size()];
        hisServiceHelper.update(hisDyToUpdate.toArray(hisDyToUpdateArr));
    }

    /**
     * 前置处理-修改业务版本
     * @param hisDyToUpdate
     */
    protected void beforeUpdateBoDataHis(DynamicObjectCollection hisDyToUpdate) {

    }



    /**
     * 批量生效新的业务版本
     * @param eventIdList
     */
    public void batchEffectBoDataHis(List<Long> eventIdList){
        // Unlike the single form, several new-bo rows per event are accepted. Each row takes its
        // own ce as ee, so the rows need not come from one event.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "1");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            // 生效前置处理
            beforeEffectBoDataHis(newHisDyArr);
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                newHisDy.set("ee", newHisDy.getLong("ce"));
                newHisDy.set("eedt", new Date());
                newHisDy.set("bred", new Date());
                newHisDy.set("bredt", System.currentTimeMillis());
                newHisDy.set("datastatus", "1");
                setActualField(newHisDy);
            });
            hisServiceHelper.update(newHisDyArr);
            // One current record is built per effected row, keyed by that row's bo, and all of
            // them are written in one save after the history rows have been updated.
            DynamicObjectCollection currentCollection = new DynamicObjectCollection();
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                long bo = newHisDy.getLong("bo");
                DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(newHisDy);
                currentDy.set("id", bo);
                currentCollection.add(currentDy);
            });
            serviceHelper.save(currentCollection);
        } else {
            logger.error(hisServiceHelper.getEntityName() + " batchEffectBoDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！",
                    "AbstractTimeSeqAttachService_7", "hr-hers-business"));
        }
    }

    /**
     * 生效前处理-新的业务版本
     * @param hisDy
     */
    protected void beforeEffectBoDataHis(DynamicObject hisDy) {

    }

    /**
     * 批量生效前处理-新的业务版本
     * @param hisDyArr
     */
    protected void beforeEffectBoDataHis(DynamicObject[] hisDyArr) {

    }

    /**
     * 生效数据版本
     * @param eventId
     */
    public void effectDataHis(long eventId){
        // Finds the single pending data version of this event through the schedule-effect filter.
        // More than one match is refused, as in effectBoDataHis.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newhisDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newhisDys != null && newhisDys.length != 0) {
            if (newhisDys.length > 1) {
                logger.error(hisServiceHelper.getEntityName() + " effectDataHis newhisDys ERROR!");
                logger.error("eventId is:" + eventId);
                throw new KDBizException(ResManager.loadKDString("同一事务下存在多个新的数据版本，请核对数据或使用批量接口！",
                        "AbstractTimeSeqAttachService_10", "hr-hers-business"));
            }
            DynamicObject newHisDy = newhisDys[0];
            // The new row's bsed becomes the old row's bsled. If the new version starts on day D,
            // the replaced version is recorded as ending on day D.
            Date newBsed = newHisDy.getDate("bsed");
            long oldBoId = newHisDy.getLong("bo");
            QFilter oldHisDyFilter = new QFilter("bo", "=", oldBoId);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(dataStatusFilter);
            // The bo's effective row is the one this version replaces. Without it the effect
            // aborts before any write.
            DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
            if (oldHisDy == null) {
                logger.error(hisServiceHelper.getEntityName() + " effectDataHis oldHisDy ERROR!");
                logger.error("eventId is:" + eventId + ",bo is:" + oldBoId);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                        "AbstractTimeSeqAttachService_1", "hr-hers-business"));
            } else {
                // The lose-effect hook sees the old row before lee, bsled and the other end fields
                // are set.
                beforeLoseEffectDataHis(oldHisDy);
                oldHisDy.set("lee", eventId);
                oldHisDy.set("leedt", new Date());
                oldHisDy.set("bsled", newBsed);
                oldHisDy.set("brled", new Date());
                oldHisDy.set("brledt", System.currentTimeMillis());
                // datastatus "2" takes the replaced row out of the effective set. This is written
                // before the new row becomes "1", so the bo briefly has no row with datastatus "1"
                // rather than two.
                oldHisDy.set("datastatus", "2");
                hisServiceHelper.updateOne(oldHisDy);
                beforeEffectDataHis(newHisDy);
                newHisDy.set("ee", eventId);
                newHisDy.set("eedt", new Date());
                newHisDy.set("bred", new Date());
                newHisDy.set("bredt", System.currentTimeMillis());
                newHisDy.set("datastatus", "1");
                setActualField(newHisDy);
                hisServiceHelper.updateOne(newHisDy);
                // The new row is converted once, then copied onto the loaded current record so
                // that fields absent from the converted object can keep their current values.
                DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(newHisDy);
                DynamicObject currentDy = serviceHelper.loadDynamicObject(new QFilter("id", "=", oldBoId));
                if (currentDy == null) {
                    logger.error(hisServiceHelper.getEntityName() + " effectDataHis currentDy ERROR!");
                    logger.error("eventId is:" + eventId + ",bo is:" + oldBoId);
                    throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                            "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                } else {
                    // id is set again after the copy so the update targets the bo's existing
                    // current record whatever the copy wrote into id.
                    HRDynamicObjectUtils.copy(newDy, currentDy);
                    currentDy.set("id", oldBoId);
                    serviceHelper.updateOne(currentDy);
                }
            }
        } else {
            logger.error(hisServiceHelper.getEntityName() + " effectDataHis newhisDy ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
                    "AbstractTimeSeqAttachService_9", "hr-hers-business"));
        }
    }

    /**
     * 批量生效数据版本
     * @param eventIdList
     */
    public void batchEffectDataHis(List<Long> eventIdList){
        // getHisFilterToEffect supplies the ce and schedule-effect conditions. Only data versions
        // (isnewbo "0") are added here.
        QFilter newHisDyFilter = getHisFilterToEffect(eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            // These bo ids drive both the effective-row lookup and the current-record lookup
            // further down.
            List<Long> oldBoList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
            QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(dataStatusFilter);
            DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
            if (oldHisDyArr == null || oldHisDyArr.length == 0) {
                logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis oldHisDyArr ERROR!");
                String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                logger.error("eventId is:" + eventStr + ",bo is:" + oldBoStr);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                        "AbstractTimeSeqAttachService_1", "hr-hers-business"));
            } else {
                beforeLoseEffectDataHis(oldHisDyArr);
                // Keyed by bo. Two pending rows for the same bo among these events make
                // Collectors.toMap throw IllegalStateException before any row is written.
                Map<Long, DynamicObject> boNewHisDyMap = Arrays.stream(newHisDyArr).collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy));
                Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                    long bo = oldHisDy.getLong("bo");
                    DynamicObject newHisDy = boNewHisDyMap.get(bo);
                    // lee comes from the replacing row's own ce, since each bo may be changed by a
                    // different event in the list.
                    oldHisDy.set("lee", newHisDy.getLong("ce"));
                    oldHisDy.set("leedt", new Date());
                    oldHisDy.set("bsled", newHisDy.getDate("bsed"));
                    oldHisDy.set("brled", new Date());
                    oldHisDy.set("brledt", System.currentTimeMillis());
                    oldHisDy.set("datastatus", "2");
                });
                hisServiceHelper.update(oldHisDyArr);
                // The new-version hook runs only after the old rows have been written with
                // datastatus "2".
                beforeEffectDataHis(newHisDyArr);
                Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                    newHisDy.set("ee", newHisDy.getLong("ce"));
                    newHisDy.set("eedt", new Date());
                    newHisDy.set("bred", new Date());
                    newHisDy.set("bredt", System.currentTimeMillis());
                    newHisDy.set("datastatus", "1");
                    setActualField(newHisDy);
                });
                hisServiceHelper.update(newHisDyArr);
                // Current records are loaded by the same bo ids. Only an entirely empty result
                // raises the error.
                QFilter idFilter = new QFilter("id", "in", oldBoList);
                DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
                if (currentDyArr != null && currentDyArr.length != 0) {
                    // Each new row is matched to its current record by comparing bo with id, so
                    // every pair of rows is compared. A current record without a matching new row
                    // is left unchanged but still written back.
                    Arrays.stream(newHisDyArr).forEach(hisDy -> {
                        Arrays.stream(currentDyArr).filter(curDy -> {
                            return hisDy.getLong("bo") == curDy.getLong("id");
                        }).forEach(curDy -> {
                            HRDynamicObjectUtils.copy(HRHistoryHelper.genCurrentDynamicObject(hisDy), curDy);
                            curDy.set("id",hisDy.getLong("bo"));
                        });
                    });
                    serviceHelper.update(currentDyArr);
                } else {
                    logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis currentDyArr ERROR!");
                    String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                    String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                    logger.error("eventId is:" + eventStr + ",bo is:" + oldBoStr);
                    throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                            "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                }
            }
        } else {
            logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
                    "AbstractTimeSeqAttachService_9", "hr-hers-business"));
        }
    }


    /**
     * Loads every row the schedule-effect filter admits for these events, with no isnewbo
     * condition, so both new-bo rows and data versions are returned.
     */
    public  DynamicObject[] batchGetHisToEffect(List<Long> ceList) {
        QFilter newHisDyFilter = getHisFilterToEffect(ceList);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        return newHisDyArr;
    }

    /**
     * Builds the shared filter of events plus the helper's schedule-effect condition; callers add
     * further conditions with and.
     */
    public QFilter getHisFilterToEffect(List<Long> ceList) {
        QFilter newHisDyFilter = new QFilter("ce", "in", ceList);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        return newHisDyFilter;
    }

    /**
     * 生效数据版本
     * @param eventId
     */
    public void effectDataMulHis(long eventId){
        // For one event that changed several bos at once. All its pending data versions take
        // effect together, and no before-hooks are called on this path.
        QFilter newHisDyFilter = new QFilter("ce", "=", eventId);
        QFilter boFilter = new QFilter("isnewbo", "=", "0");
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);
        DynamicObject[] newHisDys = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
        if (newHisDys != null && newHisDys.length != 0) {
            List<Long> newHisBoIdList = Arrays.stream(newHisDys).map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());
            // Maps each bo to its new start date so the old row of the same bo can take it as
            // bsled. A second row for the same bo makes toMap throw IllegalStateException.
            Map<Long, Date> bsedMap = Arrays.stream(newHisDys).collect(
                    Collectors.toMap(newhisDy -> newhisDy.getLong("bo"),
                            newhisDy -> newhisDy.getDate("bsed")));
            QFilter oldHisDyFilter = new QFilter("bo", "in", newHisBoIdList);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(dataStatusFilter);
            DynamicObject[] oldHisDyArr =hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
            if (oldHisDyArr != null && oldHisDyArr.length != 0) {
                List<Long> oldHisBoIdList = Arrays.stream(oldHisDyArr).map(oldHisDy -> oldHisDy.getLong("bo")).collect(Collectors.toList());
                // Every bo of the event needs an effective row. The check runs before any write,
                // so a missing row leaves all rows as they were.
                List<Long> scheEffeDiffBo = newHisBoIdList.stream().filter(newHisBo -> !oldHisBoIdList.contains(newHisBo)).collect(Collectors.toList());
                if (scheEffeDiffBo != null && scheEffeDiffBo.size() > 0) {
                    logger.error(hisServiceHelper.getEntityName() + " effectDataMulHis oldHisDyArr ERROR!");
                    String boIdStr = StringUtils.join(scheEffeDiffBo.toArray(), ",");
                    logger.error("eventId is:" + eventId + ",bo in:" + boIdStr);
                    throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                            "AbstractTimeSeqAttachService_1", "hr-hers-business"));
                }
                Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                    long boId = oldHisDy.getLong("bo");
                    // Every replaced row takes the same lee, since a single event ends all of
                    // them.
                    oldHisDy.set("lee", eventId);
                    oldHisDy.set("leedt", new Date());
                    oldHisDy.set("bsled", bsedMap.get(boId));
                    oldHisDy.set("brled", new Date());
                    oldHisDy.set("brledt", System.currentTimeMillis());
                    oldHisDy.set("datastatus", "2");
                });
                hisServiceHelper.update(oldHisDyArr);
                Arrays.stream(newHisDys).forEach(newHisDy -> {
                    newHisDy.set("ee", eventId);
                    newHisDy.set("eedt", new Date());
                    newHisDy.set("bred", new Date());
                    newHisDy.set("bredt", System.currentTimeMillis());
                    newHisDy.set("datastatus", "1");
                    setActualField(newHisDy);
                });
                hisServiceHelper.update(newHisDys);
                DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("id", "in", newHisBoIdList)
                });
                if (currentDyArr != null && currentDyArr.length != 0) {
                    List<Long> currentDyIdList = Arrays.stream(currentDyArr).map(currentDy -> currentDy.getLong("id")).collect(Collectors.toList());
                    // Same completeness rule for current records. Here it is checked after both
                    // history updates have run.
                    List<Long> scheCurDiffBo = newHisBoIdList.stream().filter(newHisBo -> !currentDyIdList.contains(newHisBo)).collect(Collectors.toList());
                    if (scheCurDiffBo != null && scheCurDiffBo.size() > 0) {
                        logger.error(hisServiceHelper.getEntityName() + " effectDataMulHis currentDy ERROR!");
                        String boIdStr = StringUtils.join(scheCurDiffBo.toArray(), ",");
                        logger.error("eventId is:" + eventId + ",bo in:" + boIdStr);
                        throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                                "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                    } else {
                        // The converted objects are keyed by bo, so each current record finds its
                        // source through its own id. 16 is only the initial capacity.
                        Map<Long, DynamicObject> newDyMap = new HashMap<>(16);
                        for (DynamicObject newhisDy: newHisDys) {
                            DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(newhisDy);
                            newDyMap.put(newhisDy.getLong("bo"), newDy);
                        }
                        Arrays.stream(currentDyArr).forEach(currentDy -> {
                            long curId = currentDy.getLong("id");
                            // Copies the converted version onto the existing current record, then
                            // restores the id so the update writes back to the same record.
                            HRDynamicObjectUtils.copy(newDyMap.get(curId), currentDy);
                            currentDy.set("id", curId);
                        });
                        serviceHelper.update(currentDyArr);
                    }
                } else {
                    logger.error(hisServiceHelper.getEntityName() + " effectDataMulHis currentDy ERROR!");
                    String boIdStr = StringUtils.join(newHisBoIdList.toArray(), ",");
                    logger.error("eventId is:" + eventId + ",bo in:" + boIdStr);
                    throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                            "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                }
            } else {
                logger.error(hisServiceHelper.getEntityName() + " effectDataMulHis oldHisDyArr ERROR!");
                String boIdStr = StringUtils.join(newHisBoIdList.toArray(), ",");
                logger.error("eventId is:" + eventId + ",bo in:" + boIdStr);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                        "AbstractTimeSeqAttachService_1", "hr-hers-business"));
            }
        } else {
            logger.error(hisServiceHelper.getEntityName() + " effectDataMulHis newHisDys ERROR!");
            logger.error("eventId is:" + eventId);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
                    "AbstractTimeSeqAttachService_9", "hr-hers-business"));
        }
    }

    /**
     * 批量生效数据版本
     * @param eventIdList
     */
    public void batchEffectDataMulHis(List<Long> eventIdList){
        // Unlike effectDataMulHis, the load has no isnewbo condition, so any new-bo row of these
        // events is included. Such a row has no effective predecessor for its bo and fails the
        // completeness check below.
        DynamicObject[] newHisDyArr = batchGetHisToEffect(eventIdList);
        if (newHisDyArr != null && newHisDyArr.length != 0) {
            List<Long> newHisBoIdList = Arrays.stream(newHisDyArr).map(newHisDy1 -> {
                return newHisDy1.getLong("bo");
            }).collect(Collectors.toList());
            Map<Long, Date> bsedMap = new HashMap(16);
            Map<Long, Long> ceMap = new HashMap(16);
            // Both maps are filled with put, so a later row for the same bo replaces an earlier
            // one instead of throwing, as toMap does in the single form.
            for (DynamicObject newHisDy : newHisDyArr) {
                long bo = newHisDy.getLong("bo");
                Date bsed = newHisDy.getDate("bsed");
                long ce = newHisDy.getLong("ce");
                bsedMap.put(bo, bsed);
                ceMap.put(bo, ce);
            }
            QFilter oldHisDyFilter = new QFilter("bo", "in", newHisBoIdList);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            oldHisDyFilter.and(dataStatusFilter);
            DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
            if (oldHisDyArr != null && oldHisDyArr.length != 0) {
                List<Long> oldHisBoIdList = Arrays.stream(oldHisDyArr).map(oldHisDy -> {
                    return oldHisDy.getLong("bo");
                }).collect(Collectors.toList());
                List<Long> scheEffeDiffBo = (List) newHisBoIdList.stream().filter((newHisBo) -> {
                    return !oldHisBoIdList.contains(newHisBo);
                }).collect(Collectors.toList());
                if (scheEffeDiffBo != null && scheEffeDiffBo.size() > 0) {
                    logger.error(hisServiceHelper.getEntityName() + " batchEffectDataMulHis oldHisDyArr ERROR!");
                    String boIdStr = StringUtils.join(scheEffeDiffBo.toArray(), ",");
                    String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                    logger.error("eventId in:" + eventStr + ",bo in:" + boIdStr);
                    throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                            "AbstractTimeSeqAttachService_1", "hr-hers-business"));
                } else {
                    Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
                        long boId = oldHisDy.getLong("bo");
                        // lee and bsled both come from the row that replaces this bo's version, so
                        // each bo takes the event and start date of its own change.
                        oldHisDy.set("lee", ceMap.get(boId));
                        oldHisDy.set("leedt", new Date());
                        oldHisDy.set("bsled", bsedMap.get(boId));
                        oldHisDy.set("brled", new Date());
                        oldHisDy.set("brledt", System.currentTimeMillis());
                        oldHisDy.set("datastatus", "2");
                    });
                    hisServiceHelper.update(oldHisDyArr);
                    // New rows are stamped only after the old rows have been written with
                    // datastatus "2". ee comes from each row's own ce.
                    Arrays.stream(newHisDyArr).forEach(newHisDy1 -> {
                        newHisDy1.set("ee", newHisDy1.getLong("ce"));
                        newHisDy1.set("eedt", new Date());
                        newHisDy1.set("bred", new Date());
                        newHisDy1.set("bredt", System.currentTimeMillis());
                        newHisDy1.set("datastatus", "1");
                        setActualField(newHisDy1);
                    });
                    hisServiceHelper.update(newHisDyArr);
                    DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", newHisBoIdList)});
                    if (currentDyArr != null && currentDyArr.length != 0) {
                        List<Long> currentDyIdList = Arrays.stream(currentDyArr).map(currentDy -> {
                            return currentDy.getLong("id");
                        }).collect(Collectors.toList());
                        // Every bo must already have a current record; a missing one aborts after
                        // both history updates have run.
                        List<Long> scheCurDiffBo = (List) newHisBoIdList.stream().filter((newHisBo) -> {
                            return !currentDyIdList.contains(newHisBo);
                        }).collect(Collectors.toList());
                        if (scheCurDiffBo != null && scheCurDiffBo.size() > 0) {
                            logger.error(hisServiceHelper.getEntityName() + " batchEffectDataMulHis currentDyArr ERROR!");
                            String boIdStr = StringUtils.join(scheCurDiffBo.toArray(), ",");
                            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                            logger.error("eventId in:" + eventStr + ",bo in:" + boIdStr);
                            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                                    "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                        } else {
                            Map<Long, DynamicObject> newDyMap = new HashMap(16);
                            for (DynamicObject newhisDy : newHisDyArr) {
                                DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(newhisDy);
                                newDyMap.put(newhisDy.getLong("bo"), newDy);
                            }
                            Arrays.stream(currentDyArr).forEach(currentDy -> {
                                long curId = currentDy.getLong("id");
                                HRDynamicObjectUtils.copy((DynamicObject) newDyMap.get(curId), currentDy);
                                currentDy.set("id", curId);
                            });
                            serviceHelper.update(currentDyArr);
                        }
                    } else {
                        logger.error(hisServiceHelper.getEntityName() + " batchEffectDataMulHis currentDyArr ERROR!");
                        String boIdStr = StringUtils.join(newHisBoIdList.toArray(), ",");
                        String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                        logger.error("eventId is:" + eventStr + ",bo in:" + boIdStr);
                        throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                                "AbstractTimeSeqAttachService_11", "hr-hers-business"));
                    }
                }
            } else {
                logger.error(hisServiceHelper.getEntityName() + " batchEffectDataMulHis oldHisDyArr ERROR!");
                String boIdStr = StringUtils.join(newHisBoIdList.toArray(), ",");
                String eventStr = StringUtils.join(eventIdList.toArray(), ",");
                logger.error("eventId is:" + eventStr + ",bo in:" + boIdStr);
                throw new KDBizException(ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！",
                        "AbstractTimeSeqAttachService_1", "hr-hers-business"));
            }
        } else {
            logger.error(hisServiceHelper.getEntityName() + " batchEffectDataMulHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIdList.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
                    "AbstractTimeSeqAttachService_9", "hr-hers-business"));
        }
    }

    /**
     * 前置处理-旧的业务版本或数据版本
     * @param hisDy
     */
    protected void beforeLoseEffectDataHis(DynamicObject hisDy) {

    }

    /**
     * 前置处理-旧的业务版本或数据版本
     * @param hisDyArr
     */
    protected void beforeLoseEffectDataHis(DynamicObject[] hisDyArr) {

    }

    /**
     * 生效前处理-新的业务版本或数据版本
     * @param hisDy
     */
    protected void beforeEffectDataHis(DynamicObject hisDy) {

    }

    /**
     * 批量生效前处理-新的业务版本或数据版本
     * @param hisDyArr
     */
    protected void beforeEffectDataHis(DynamicObject[] hisDyArr) {

    }

    /**
     * 保存并生效新的业务版本
     * @param hisDy
     */
    public void saveAndEffectBoDataHis(DynamicObject hisDy){
        //前置处理
        beforeSaveAndEffectBoDataHis(hisDy);
        // Combines create and effect for a new bo in one step. The row is validated, stamped as a
        // pending new-bo version, and then immediately turned into the effective version.
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        setHisField(hisDy);
        setSysField(hisDy);
        hisDy.set("isnewbo","1");
        // The creating event is also the effecting event, so ee takes the row's own ce.
        hisDy.set("ee", hisDy.getLong("ce"));
        hisDy.set("eedt", new Date());
        hisDy.set("bred", new Date());
        hisDy.set("bredt", System.currentTimeMillis());
        // datastatus "1" replaces the "0" written by setHisField just above, so the row is written
        // only in its effective state.
        hisDy.set("datastatus", "1");
        setActualField(hisDy);
        hisServiceHelper.updateOne(hisDy);
        // The current record is keyed by the row's bo, as in effectBoDataHis.
        DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
        currentDy.set("id", hisDy.get("bo"));
        serviceHelper.saveOne(currentDy);
    }

    /**
     * 批量保存并生效新的业务版本
     * @param hisDyCol
     */
    public void batchSaveAndEffectBoDataHis(DynamicObjectCollection hisDyCol){
        //前置处理
        beforeSaveAndEffectBoDataHis(hisDyCol);
        // The collection checks apply, including the rule that all rows come from one entity type.
        String errorInfo = getErrorInfoByMulDy(hisDyCol);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // Each row goes through the same stamping as the single form, so all of them are written
        // as effective new-bo versions.
        hisDyCol.forEach(hisDy -> {
            setHisField(hisDy);
            setSysField(hisDy);
            hisDy.set("isnewbo","1");
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", new Date());
            hisDy.set("bred", new Date());
            hisDy.set("bredt", System.currentTimeMillis());
            hisDy.set("datastatus", "1");
            setActualField(hisDy);
        });

        hisServiceHelper.update(hisDyCol.toArray(new DynamicObject[]{}));

        // One current record per row, each keyed by its bo, saved together after the history
        // update.
        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        hisDyCol.forEach(hisDy -> {
            DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
            currentDy.set("id", hisDy.get("bo"));
            currentCollection.add(currentDy);
        });
        serviceHelper.save(currentCollection);
    }

    /**
     * 前置处理-新的业务版本
     * @param hisDy
     */
    protected void beforeSaveAndEffectBoDataHis(DynamicObject hisDy) {

    }

    /**
     * 前置处理-新的业务版本
     * @param hisDyCol
     */
    protected void beforeSaveAndEffectBoDataHis(DynamicObjectCollection hisDyCol) {

    }

    /**
     * 保存并生效新的数据版本
     * @param hisDy
     */
    public void saveAndEffectDataHis(DynamicObject hisDy){
        //前置处理
        beforeSaveAndEffectDataHis(hisDy);
        // Combines create and effect for a data version. It checks the required fields, then
        // refuses when the bo already has a pending version.
        String errorInfo = getErrorInfo(hisDy);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        boolean isExists = isSEDataHisExists(hisDy);
        if (isExists) {
            logger.error(hisServiceHelper.getEntityName() + " saveAndEffectDataHis isSEDataHisExists ERROR!");
            logger.error("eventId is:" + hisDy.getLong("ce") + ",bo is:" + hisDy.getLong("bo"));
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "AbstractTimeSeqAttachService_0", "hr-hers-business"));
        }
        // setHisField writes datastatus "0", which is overwritten with "1" below before the row is
        // first written.
        setHisField(hisDy);
        setSysField(hisDy);
        hisDy.set("isnewbo","0");
        Date newBsed = hisDy.getDate("bsed");
        long oldBoId = hisDy.getLong("bo");
        long eventId =  hisDy.getLong("ce");
        QFilter oldHisDyFilter = new QFilter("bo", "=", oldBoId);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        // A missing effective row gives a different message here than in addNewDataHis, but it
        // likewise aborts before any write.
        DynamicObject oldHisDy = hisServiceHelper.loadDynamicObject(oldHisDyFilter);
        if (oldHisDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " saveAndEffectDataHis oldHisDy ERROR!");
            logger.error("eventId is:" + eventId + ",bo is:" + oldBoId);
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "AbstractTimeSeqAttachService_12", "hr-hers-business"));
        }
        beforeLoseEffectDataHis(oldHisDy);
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", new Date());
        oldHisDy.set("bsled", newBsed);
        oldHisDy.set("brled", new Date());
        oldHisDy.set("brledt", System.currentTimeMillis());
        // Unlike effectDataHis, islastversion is cleared here as well, because no earlier create
        // step did it for this bo.
        oldHisDy.set("datastatus", "2");
        oldHisDy.set("islastversion", "0");
        hisServiceHelper.updateOne(oldHisDy);
        hisDy.set("ee", eventId);
        hisDy.set("eedt", new Date());
        hisDy.set("bred", new Date());
        hisDy.set("bredt", System.currentTimeMillis());
        hisDy.set("datastatus", "1");
        setActualField(hisDy);
        // The new row is written only after the replaced row has been ended, so at no point do two
        // rows of the bo hold datastatus "1".
        hisServiceHelper.updateOne(hisDy);
        DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
        DynamicObject currentDy = serviceHelper.loadDynamicObject(new QFilter("id", "=", oldBoId));
        if (currentDy == null) {
            logger.error(hisServiceHelper.getEntityName() + " saveAndEffectDataHis currentDy ERROR!");
            logger.error("eventId is:" + eventId + ",bo is:" + oldBoId);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                    "AbstractTimeSeqAttachService_11", "hr-hers-business"));
        } else {
            // The converted version is copied onto the bo's existing current record, and the id is
            // restored before the update.
            HRDynamicObjectUtils.copy(newDy, currentDy);
            currentDy.set("id", oldBoId);
            serviceHelper.updateOne(currentDy);
        }
    }

    /**
     * 批量保存并生效新的数据版本
     * @param hisDyCol
     */
    public void batchSaveAndEffectDataHis(DynamicObjectCollection hisDyCol){
        //前置处理
        beforeSaveAndEffectDataHis(hisDyCol);
        String errorInfo = getErrorInfoByMulDy(hisDyCol);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // A bo with a pending row blocks the whole batch, as in batchAddNewDataHis.
        List<Long> schBoList = checkSEDataHisExists(hisDyCol);
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "AbstractTimeSeqAttachService_0", "hr-hers-business"));
        }
        List<Long> oldBoList = hisDyCol.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
        // Only an entirely empty result raises the error. A bo without an effective row simply
        // gets no row ended.
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "AbstractTimeSeqAttachService_12", "hr-hers-business"));
        }
        beforeLoseEffectDataHis(oldHisDyArr);
        // Keyed by bo. Two input rows for the same bo make toMap throw IllegalStateException
        // before any write.
        Map<Long, DynamicObject> boHisDyMap = hisDyCol.stream().collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> hisDy));
        for (DynamicObject oldHisDy: oldHisDyArr) {
            long bo = oldHisDy.getLong("bo");
            // Each effective row is ended with the values of the input row that replaces it, so
            // the event and start date can differ per bo.
            DynamicObject  hisDy = boHisDyMap.get(bo);
            Date newBsed = hisDy.getDate("bsed");
            long eventId =  hisDy.getLong("ce");
            oldHisDy.set("lee", eventId);
            oldHisDy.set("leedt", new Date());
            oldHisDy.set("bsled", newBsed);
            oldHisDy.set("brled", new Date());
            oldHisDy.set("brledt", System.currentTimeMillis());
            oldHisDy.set("datastatus", "2");
            oldHisDy.set("islastversion", "0");
        }
        hisServiceHelper.update(oldHisDyArr);

        // The new rows are stamped only after the old rows have been written, matching the order
        // of the single form.
        for (DynamicObject hisDy: hisDyCol) {
            setHisField(hisDy);
            setSysField(hisDy);
            hisDy.set("isnewbo","0");
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", new Date());
            hisDy.set("bred", new Date());
            hisDy.set("bredt", System.currentTimeMillis());
            hisDy.set("datastatus", "1");
            setActualField(hisDy);
        }
        hisServiceHelper.update(hisDyCol.toArray(new DynamicObject[]{}));

        QFilter idFilter = new QFilter("id", "in", oldBoList);
        DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
        if (currentDyArr == null || currentDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                    "AbstractTimeSeqAttachService_11", "hr-hers-business"));
        } else {
            // The map keyed by bo also serves the current records, because a current record's id
            // equals the bo of its versions.
            Arrays.stream(currentDyArr).forEach(currentDy -> {
                long id = currentDy.getLong("id");
                DynamicObject hisDy = boHisDyMap.get(id);
                DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(hisDy);
                HRDynamicObjectUtils.copy(newDy, currentDy);
                currentDy.set("id", id);
            });
            serviceHelper.update(currentDyArr);
        }
    }

    /**
     * 前置处理-新的业务版本或数据版本
     * @param hisDy
     */
    protected void beforeSaveAndEffectDataHis(DynamicObject hisDy) {

    }

    /**
     * 前置处理-新的业务版本或数据版本
     * @param hisDyCol
     */
    protected void beforeSaveAndEffectDataHis(DynamicObjectCollection hisDyCol) {

    }

    /**
     * Treats datastatus "0" as a pending version. Any such row for the bo counts, including one
     * that setHisField just prepared in an earlier call.
     */
    public boolean isSEDataHisExists(DynamicObject hisDy) {
        long bo = hisDy.getLong("bo");
        QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter oldHisDyFilter = new QFilter("bo", "=", bo);
        return hisServiceHelper.isExists(new QFilter[] {oldHisDyFilter, scheduleEffectFilter});
    }

    /**
     * Only the bo column is queried. The result lists each bo that has a pending row, and it is
     * null instead of an empty list when there are none, which callers check for.
     */
    public List<Long> checkSEDataHisExists(DynamicObjectCollection hisDyCol) {
        List<Long> boList = hisDyCol.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());;
        QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        DynamicObjectCollection scheDyColl = hisServiceHelper.queryOriginalCollection("bo",new QFilter[] {
                scheduleEffectFilter, oldHisDyFilter
        });
        if (scheDyColl != null && scheDyColl.size() != 0) {
            return scheDyColl.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        }
        return null;
    }


}
