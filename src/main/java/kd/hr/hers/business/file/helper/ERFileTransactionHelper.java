/*
 * Turns employee-file edits into either pending change-bill content or directly effective history
 * rows, and moves change bills through submit, repulse, approve and discard. Each public entry
 * point opens a required transaction, logs any exception and marks the transaction for rollback
 * instead of rethrowing, and closes it in finally, so callers never see a failure. Entities or
 * fields that the change-bill helper says need review go onto the person's saved ("A") bill, the
 * repulsed ("G") bill, or a new bill. The rest are written to the history table under a new
 * operate event and made effective at once. Most entry points then queue an integrity
 * recalculation for the person on a shared pool after the transaction closes.
 */
package kd.hr.hers.business.file.helper;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hers.business.buzrecord.BuzRecordService;
import kd.hr.hers.business.file.factory.ERFileChangeBillFactory;
import kd.hr.hers.business.file.factory.ERFileIntegrityFactory;
import kd.hr.hers.business.personnelchange.service.attach.core.NonTimeSeqAttachService;

/**
 * 表单操作时产生申请单或修改his表等
 *
 */
public class ERFileTransactionHelper {

    private static final Log logger = LogFactory.getLog(ERFileTransactionHelper.class);

    /**
     * Every decision about review, bill lookup and bill building is delegated to this helper; this
     * class only chooses the branch and writes history rows and events.
     */
    private ERFileChangeBillHelper changeBillHelper = ERFileChangeBillFactory.getERFileChangeBillHelper();

    /**
     * Static, so all instances share the same four worker threads; tasks run on those threads
     * outside the caller's transaction.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ERFileTransactionHelper", 4);

    /**
     * @param model 主实体数据
     * @param hisEntityName 历史实体名称
     *            新增数据：根据菜单配置判断是否需要走申请单，需要，则生成或更新变动申请单，不需要，直接写入his表中
     */
    public void addNewData(IDataModel model, String hisEntityName) {
        // Opens or joins a required transaction; the event, history row and record-status writes
        // below commit or roll back together.
        TXHandle txHandle = TX.required();
        // Stays null unless the no-review branch finishes without an exception, so a recalculation
        // is queued only when history was written directly.
        Runnable recalcTask = null;
        try {
            String nowEntityName = HRHistoryHelper.convertHisEntityToCurrent(hisEntityName); // 实时实体名称
            // "person" must hold a reference object and "bo" a Long; a missing bo fails on
            // unboxing, and the catch below turns that into a rollback.
            long personId = ((DynamicObject)model.getValue("person")).getLong("id");
            long bo = (Long)model.getValue("bo");
            Long fid;
            // 没有bo,则重新生成一个
            if (bo == 0) {
                // A bo of 0 marks a business object that does not exist yet, so a fresh id is
                // taken from the current entity's id sequence; any other value is reused as is.
                fid = ORM.create().genLongId(nowEntityName); // 业务主体实体id
            } else {
                fid = (Long)model.getValue("bo");
            }
            boolean isEntityCheck = changeBillHelper.isEntityNeedCheck(personId, hisEntityName);
            // Only one of the three branches below runs; when the person has both a saved and a
            // repulsed bill, none of them matches and the new row is neither put on a bill nor
            // written to history.
            if (isEntityCheck) {
                // 需求申请单的数据id
                List<Long> tsDataList = changeBillHelper.getChangeBillId(personId, "A"); // A保存
                List<Long> uncommitDataList = changeBillHelper.getChangeBillId(personId, "G");// 打回

                if (tsDataList.size() == 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员无变动申请单为提交的申请单，创建新单据
                    // his数据状态为添加待审核状态时，生成一条新增的申请单据
                    changeBillHelper.generateChangeBillByEntity(personId, nowEntityName, model, null, "add");
                } else if (tsDataList.size() != 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已保存申请单未提交，直接添加到现有申请单
                    // his数据状态为添加未审核状态时，如果已有未审核单，则在表单的实体中添加上一条新增的实体字段数据
                    addNewDataToBillByEntity(tsDataList, nowEntityName, model, null, "add");
                } else if (tsDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已提交申请单，直接添加到打回单
                    addNewDataToBillByEntity(uncommitDataList, nowEntityName, model, null, "add");
                }
            } else {
                // 不需要审核的数据直接写入his表并置为生效状态，为新增事件
                HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);
                // The empty history object defines which property names are copied: each non-null
                // model value with the same name is set on it, and multilanguagetext is skipped.
                DynamicObject newEntity = hisHelper.generateEmptyDynamicObject();
                DataEntityPropertyCollection properties = newEntity.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if ("multilanguagetext".equals(name))
                        continue;
                    if (model.getValue(name) != null) {
                        newEntity.set(name, model.getValue(name));
                    }
                }
                // These are set after the copy loop so they overwrite any person, bo or datastatus
                // values that came from the model.
                newEntity.set("person", personId);
                newEntity.set("bo", fid);
                newEntity.set("datastatus", "0");
                // 操作分类是新增，且单据状态为非变动申请时，生成一个事件单据，操作类型为新增
                long eventId = generateOperateEvent(fid, hisEntityName, "2");
                // Operate type "2" is the add type; the modify paths pass "3". The new event id
                // goes into ce so later status changes can find this row by event.
                newEntity.set("ce", eventId);
                NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, nowEntityName);
                // The bo-level save is used on the add path; the modify paths call the data-level
                // saveAndEffectDataHis instead.
                nonTimeService.saveAndEffectBoDataHis(newEntity);

                // 修改员工档案变动记录状态为已生效
                Set<Long> eventSet = new LinkedHashSet<>();
                // setEmpFileChgredStatus takes a set of event ids, so the single event is wrapped
                // in one.
                eventSet.add(eventId);
                setEmpFileChgredStatus(eventSet, "1"); // 生效

                // 重算完整性相关结果
                Map<String, Object> param = new HashMap<>();
                // Only the "future" key is set, so the worker runs the future-data recalculation.
                param.put("future", true);
                // The Thread is only used as a Runnable: the pool calls its run(), which delegates
                // to the task, and the Thread itself is never started. The task is queued after
                // this transaction closes.
                recalcTask = new Thread(new CalculateConResultThread(param, personId));
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // The task is queued only after close, so the worker thread, which runs outside this
        // transaction, reads the committed rows.
        if (recalcTask != null) {
            threadPool.execute(recalcTask);
        }
    }

    /**
     * @param dataMap
     *            存储字段数据的map
     *            单字段编辑保存
     */
    public void modifyDataBySingle(Map<String, Object> dataMap) {
        // personId is read before the try, so dataMap must hold "person" as a Long.
        TXHandle txHandle = TX.required();
        long personId = (Long)dataMap.get("person");
        try {
            // The helper returns a two-element list: index 0 holds the fields that need review and
            // index 1 the fields that don't. Each map is keyed by current entity name and holds a
            // list of field-to-value maps.
            List<Map<String, List<Map<String, Object>>>> baseInfoList = changeBillHelper.getBaseInfoMapByFieldCheck(dataMap, personId);

            Map<String, List<Map<String, Object>>> fieldNeedCheckMap = baseInfoList.get(0); // 需要审核map
            Map<String, List<Map<String, Object>>> fieldNoNeedCheckMap = baseInfoList.get(1); // 不需要过审核map
            if (fieldNoNeedCheckMap.size() != 0) {
                // Fields that need no review are written to history first, in the same transaction
                // as the bill changes below.
                saveBaseInfoToHisByNoCheck(fieldNoNeedCheckMap, personId);
            }
            // 需求申请单的数据id
            List<Long> tsDataList = changeBillHelper.getChangeBillId(personId, "A"); // 申请单-保存状态的id
            List<Long> uncommitDataList = changeBillHelper.getChangeBillId(personId, "G"); // 申请单-打回状态的id
            // When no field needs review, the person's base-info and head-picture entries are
            // emptied on an existing bill instead, with the saved bill taking precedence over the
            // repulsed one.
            if (fieldNeedCheckMap.size() != 0) {
                if (tsDataList.size() == 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员无变动申请单为提交的申请单，创建新单据
                    // his数据状态为添加待审核状态时，生成一条新增的申请单据
                    changeBillHelper.generateChangeBillByBaseInfo(personId, fieldNeedCheckMap);
                } else if (tsDataList.size() != 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已保存申请单未提交，直接添加到现有申请单
                    // his数据状态为添加未审核状态时，如果已有未审核单，则在表单的实体中添加上一条新增的实体字段数据
                    addNewDataToBillByBaseInfo(tsDataList, fieldNeedCheckMap, personId);
                } else if (tsDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已提交且被打回的申请单，直接添加到打回单中
                    addNewDataToBillByBaseInfo(uncommitDataList, fieldNeedCheckMap, personId);
                }
            } else { // 删除现有单据中的数据
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
                // The entry name for base info on the bill comes from the helper's entry info for
                // "hers_baseinfo", keyed by "entityname".
                Map<String, Object> billEntryInfo = changeBillHelper.getBillEntryInfo("hers_baseinfo", personId);
                String entryEntityName = (String)billEntryInfo.get("entityname");
                if (tsDataList.size() != 0) {
                    // Only the first saved bill id is loaded and edited.
                    DynamicObject[] billEntryDy = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", tsDataList.get(0))});
                    DynamicObjectCollection baseInfoCollection = billEntryDy[0].getDynamicObjectCollection(entryEntityName);
                    DynamicObjectCollection headCollection = billEntryDy[0].getDynamicObjectCollection("headpicentry");
                    baseInfoCollection.clear();
                    headCollection.clear();
                    // Both entry collections are cleared and the bill is saved before the
                    // emptiness check, so isChangeBillEmpty sees the bill without base-info rows.
                    helper.updateOne(billEntryDy[0]);

                    // 查询修改后单据无数据则作废单据
                    if (changeBillHelper.isChangeBillEmpty(billEntryDy[0])) {
                        // discardBill reloads the bill by id and status; a saved bill still has
                        // status "A" here, so it is set to "F".
                        discardBill(tsDataList.get(0));
                    }
                } else if (uncommitDataList.size() != 0) {
                    DynamicObject[] billEntryDy = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", uncommitDataList.get(0))});
                    DynamicObjectCollection baseInfoCollection = billEntryDy[0].getDynamicObjectCollection(entryEntityName);
                    DynamicObjectCollection headCollection = billEntryDy[0].getDynamicObjectCollection("headpicentry");
                    baseInfoCollection.clear();
                    headCollection.clear();
                    helper.updateOne(billEntryDy[0]);

                    // 查询修改后单据无数据则作废单据
                    if (changeBillHelper.isChangeBillEmpty(billEntryDy[0])) {
                        // Same step as for the saved bill; the repulsed bill still has status "G",
                        // which discardBill also accepts.
                        discardBill(uncommitDataList.get(0));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // 重算完整性相关结果
        Map<String, Object> param = new HashMap<>();
        param.put("future", true);
        // Queued after close whether the transaction committed or rolled back.
        threadPool.execute(new Thread(new CalculateConResultThread(param, personId)));
    }

    /**
     * @param model 主实体数据
     * @param entityName 实体名称
     *            编辑数据：根据菜单配置判断是否需要走申请单，需要，则生成或更新变动申请单，不需要，直接写入his表中
     */
    public void modifyDataByMul(IDataModel model, String entityName) {
        // entityName is a history entity name here; it is converted to the current name only where
        // a bill or the attach service needs it.
        long personId = ((DynamicObject)model.getValue("person")).getLong("id");
        TXHandle txHandle = TX.required();
        try {
            // 判断实体是否需要走审核
            Boolean entityNeedCheck = changeBillHelper.isEntityNeedCheck(personId, entityName);
            // 取原生效数据
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(entityName);
            // The person, bo and effective-status ("1") filters pick the current effective version
            // of this business object, and the first row loaded is the baseline for comparison.
            QFilter personFilter = new QFilter("person", "=", personId);
            QFilter boFilter = new QFilter("bo", "=", model.getValue("bo"));
            QFilter hisStatusFilter = new QFilter("datastatus", "=", "1");
            DynamicObject[] effectHisDy = hisHelper.loadDynamicObjectArray(new QFilter[] {personFilter, boFilter, hisStatusFilter});
            // 对比两条数据相同的字段，得到值不一样的字段名，可能是一个多语的字段
            Set<String> differField = changeBillHelper.compareEntity(model.getDataEntity(), effectHisDy[0]);
            // With no changed field both return paths leave early: finally still closes the
            // transaction, but the recalculation at the end of the method is skipped.
            if (!entityNeedCheck && differField.size() == 0) {
                // 不需要过审核，且没改变任何字段，不用维护his数据
                return;
            } else if (entityNeedCheck && differField.size() == 0) {
                // 需要过审核，且没改变任何字段，不用生成单据
                return;
            } else if (entityNeedCheck) {
                // 需要过审核的实体审核

                List<Long> tsDataList = changeBillHelper.getChangeBillId(personId, "A"); // tobesubmit待提交
                // Same three-way choice as in addNewData, but with the set of changed fields and
                // "modify", so only those fields go onto the bill.
                List<Long> uncommitDataList = changeBillHelper.getChangeBillId(personId, "G");// uncommit未批准
                String nowEntityName = HRHistoryHelper.convertHisEntityToCurrent(entityName);
                if (tsDataList.size() == 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员无变动申请单为提交的申请单，创建新单据
                    changeBillHelper.generateChangeBillByEntity(personId, nowEntityName, model, differField, "modify");
                } else if (tsDataList.size() != 0 && uncommitDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已保存申请单未提交，覆盖现有申请单
                    addNewDataToBillByEntity(tsDataList, nowEntityName, model, differField, "modify");
                } else if (tsDataList.size() == 0) {
                    // 需要走审核流程，且当前人员已提交且被打回的申请单，覆盖打回单
                    addNewDataToBillByEntity(uncommitDataList, nowEntityName, model, differField, "modify");
                }
            } else {
                // 不需要过审核的实体维护his数据
                Long fid = (Long)model.getValue("bo");
                // A fresh row is built instead of editing the loaded version, so the save below
                // adds a new history version next to the old one.
                DynamicObject newEntity = hisHelper.generateEmptyDynamicObject();
                DataEntityPropertyCollection properties = newEntity.getDynamicObjectType().getProperties();
                // 添加修改数据，为避免已有多条his数据在字段相同情况下只产生一张申请单，这里修改数据前先生成新的id
                long id = ORM.create().genLongId(entityName);
                // The id property is set from the newly generated id and skipped by the copy, so
                // the model's id never reaches the new version.
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if ("id".equals(name)) {
                        newEntity.set(name, id);
                        continue;
                    }
                    Set<String> entityIgnoreSet = changeBillHelper.entityIgnoreField();
                    // Fields in the helper's ignore set are never copied from the model.
                    if (entityIgnoreSet.contains(name))
                        continue;
                    if (model.getValue(name) != null) {
                        newEntity.set(name, model.getValue(name));
                    }
                }
                newEntity.set("person", personId);
                newEntity.set("bo", fid);

                // Operate type "3" is the modify type, matching saveBaseInfoToHisByNoCheck.
                long eventId = generateOperateEvent(fid, entityName, "3");
                newEntity.set("ce", eventId);
                newEntity.set("datastatus", "0");
                // entityName 历史实体类名称
                NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(entityName, HRHistoryHelper.convertHisEntityToCurrent(entityName));
                // The data-level save is used because the bo already has an effective version.
                nonTimeService.saveAndEffectDataHis(newEntity);
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // 重算完整性相关结果
        Map<String, Object> param = new HashMap<>();
        param.put("future", true);
        threadPool.execute(new Thread(new CalculateConResultThread(param, personId)));

    }

    /**
     * @param sourceBillId
     *            申请单id
     *            提交变动申请单
     */
    public void submitData(long sourceBillId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // The bill is loaded outside the transaction; if no bill has this id, nothing is logged,
        // written or recalculated.
        DynamicObject[] billDy = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", sourceBillId)});

        if (billDy.length != 0) {
            TXHandle txHandle = TX.required();
            // The business record "K" is written first, so it rolls back together with the history
            // writes and the status change if any step fails.
            try {
                // 变动申请单提交日志
                BuzRecordService.getInstance().addFileChangeBuzRecord(sourceBillId, "K");
                // 将提交后的单据数据写入his表内
                writeBillDataToHis(billDy[0]);
                // 修改申请单的状态为已提交，并设置提交日期
                billDy[0].set("auditstatus", "B"); // B：提交
                // writeBillDataToHis runs before the bill status becomes "B", so an exception
                // there rolls the status back as well.
                billDy[0].set("submitdate", new Date());
                helper.update(billDy);

            } catch (Exception e) {
                logger.error(e);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
            // 重算完整性相关结果
            long personId = billDy[0].getDynamicObject("person").getLong("id");
            Map<String, Object> param = new HashMap<>();
            param.put("future", true);
            // The person is read from the bill loaded before the transaction, so the recalculation
            // is queued even after a rollback.
            threadPool.execute(new Thread(new CalculateConResultThread(param, personId)));
        }
    }

    /**
     * @param sourceBillId
     *            申请单id
     *            打回变动申请单
     */
    public void repulseBill(long sourceBillId, String examineOpinion) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // Loaded before the transaction; the null and empty checks here and after the transaction
        // guard both the writes and the recalculation.
        DynamicObject[] billDy = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", sourceBillId)});
        TXHandle txHandle = TX.required();
        try {
            if (billDy != null && billDy.length != 0) {
                // 变动申请单打回日志
                BuzRecordService.getInstance().addFileChangeBuzRecord(sourceBillId, "G");
                long billId = billDy[0].getLong("id");
                // 获取单据中的变动实体及key
                Map<String, Set<String>> entryAndHisRel = changeBillHelper.getEntryAndHisRel(billDy[0]);
                // Maps each history entity name on the bill to the event id under which its
                // pending rows were written at submit time.
                Map<String, Long> hisCeIdMap = changeBillHelper.getHisCEId(billId, entryAndHisRel);
                // Collects every event id so all bill events and change records are set to "-1" in
                // one update each, after the loop.
                Set<Long> ceSet = new LinkedHashSet<>(hisCeIdMap.size());
                for (Map.Entry<String, Long> hisEntry : hisCeIdMap.entrySet()) {
                    String hisEntityKey = hisEntry.getKey(); // his表名称
                    Long ce = hisEntry.getValue(); // 事件id
                    ceSet.add(ce);
                    String curEntityName = HRHistoryHelper.convertHisEntityToCurrent(hisEntityKey); // 当前实体名称
                    // A null entry name means the entity has no visible entry on the bill, so no
                    // row flags can be read and both the bo-level and data-level discards run.
                    String entryEntityName = changeBillHelper.getEntryKeyByEntityName(curEntityName); // 单据中分录名
                    // 将实体数据对应his表中的有效数据置为失效状态
                    NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityKey, curEntityName);
                    if (entryEntityName == null) { // 不显示的分录
                        nonTimeService.batchDiscardBoDataHis(Collections.singletonList(ce));
                        nonTimeService.batchDiscardDataHis(Collections.singletonList(ce));
                    } else {
                        DynamicObjectCollection entryData = billDy[0].getDynamicObjectCollection(entryEntityName);
                        String entryFlag = changeBillHelper.getEntryFlagByEntryName(entryEntityName);
                        boolean isBoNew = false; // 一条bo都新增的分录只需置一次失效
                        boolean isBoMod = false;
                        // The scan sets each flag at most once, so each discard call runs at most
                        // once per entity; for example, rows flagged "0","1","1" call both
                        // discards once each, and rows flagged only "0" call just the bo-level
                        // one.
                        for (DynamicObject rowDy : entryData) {
                            String operate = rowDy.getString(entryFlag + "operateclassify");
                            if ("0".equals(operate)) {
                                isBoNew = true;
                            } else if ("1".equals(operate)) {
                                isBoMod = true;
                            }
                        }
                        if (isBoNew) {
                            nonTimeService.batchDiscardBoDataHis(Collections.singletonList(ce));
                        }
                        if (isBoMod) {
                            nonTimeService.batchDiscardDataHis(Collections.singletonList(ce));
                        }
                    }
                }
                // 修改事件单据状态为失效
                setBillEventStatus(ceSet, "-1"); // 失效
                // 员工档案变动记录状态置为失效
                setEmpFileChgredStatus(ceSet, "-1"); // 失效
                // 修改申请单的状态为已打回，并设置审批人和审批日期
                billDy[0].set("auditstatus", "G");// 打回
                // The current request user is recorded as auditor, together with the opinion
                // passed in.
                billDy[0].set("auditor", RequestContext.get().getUserId()); // 审核人
                billDy[0].set("auditdate", new Date());
                billDy[0].set("examineopinion", examineOpinion);
                helper.update(billDy);
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // The recalculation is skipped only when no bill was found; after a rollback it still
        // runs.
        if (billDy != null && billDy.length != 0) {
            // 重算完整性相关结果
            long personId = billDy[0].getDynamicObject("person").getLong("id");
            Map<String, Object> param = new HashMap<>();
            param.put("future", true);
            threadPool.execute(new Thread(new CalculateConResultThread(param, personId)));
        }
    }

    /**
     * @param sourceBillId
     *            申请单id
     *            批准变动申请单
     */
    public void checkPassBill(long sourceBillId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // Only a submitted ("B") bill with this id qualifies; any other state returns at once,
        // with no log record and no recalculation.
        QFilter statusFilter = new QFilter("auditstatus", "=", "B");
        QFilter billIdFilter = new QFilter("id", "=", sourceBillId);
        DynamicObject[] billDy = helper.loadDynamicObjectArray(new QFilter[] {statusFilter, billIdFilter});
        if (billDy == null || billDy.length == 0) {
            return;
        }
        TXHandle txHandle = TX.required();
        try {
            // 变动申请单批准日志
            BuzRecordService.getInstance().addFileChangeBuzRecord(sourceBillId, "C");
            long billId = billDy[0].getLong("id");
            // 获取单据中的变动实体及key
            Map<String, Set<String>> entryAndHisRel = changeBillHelper.getEntryAndHisRel(billDy[0]);
            Map<String, Long> hisCeIdMap = changeBillHelper.getHisCEId(billId, entryAndHisRel);
            // Event ids are gathered across all entities so the status updates after the loop run
            // once for the whole bill.
            Set<Long> newEventSet = new LinkedHashSet<>(hisCeIdMap.size());
            for (Map.Entry<String, Long> hisEntry : hisCeIdMap.entrySet()) {
                String hisEntityName = hisEntry.getKey(); // his表名称
                Long eventId = hisEntry.getValue(); // 事件id
                newEventSet.add(eventId);
                // 维护实体有效数据时，从当前数据表中获取实体id
                String curEntityName = HRHistoryHelper.convertHisEntityToCurrent(hisEntityName); // 获取当前实体名称
                String entryEntityName = changeBillHelper.getEntryKeyByEntityName(curEntityName); // 单据中分录名
                // 将实体数据对应his表中的有效数据置为生效状态
                NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, curEntityName);
                // Mirrors repulseBill: with no visible entry, both bo-level and data-level rows
                // for the event are made effective.
                if (entryEntityName == null) { // 不显示的分录
                    nonTimeService.batchEffectBoDataHis(Collections.singletonList(eventId));
                    nonTimeService.batchEffectDataHis(Collections.singletonList(eventId));
                } else {
                    DynamicObjectCollection entryData = billDy[0].getDynamicObjectCollection(entryEntityName);
                    String entryFlag = changeBillHelper.getEntryFlagByEntryName(entryEntityName);

                    boolean isBoNew = false; // 一条bo都新增的分录只需置一次生效
                    boolean isBoMod = false; // bo部分新增部分编辑的需置新增的生效，编辑的生效
                    // Rows flagged "0" trigger the bo-level effect call and rows flagged "1" the
                    // data-level one; a mix of both triggers both, each once.
                    for (DynamicObject rowDy : entryData) {
                        String operate = rowDy.getString(entryFlag + "operateclassify");
                        if ("0".equals(operate)) {
                            isBoNew = true;
                        } else if ("1".equals(operate)) {
                            isBoMod = true;
                        }
                    }
                    if (isBoNew) {
                        nonTimeService.batchEffectBoDataHis(Collections.singletonList(eventId));
                    }
                    if (isBoMod) {
                        nonTimeService.batchEffectDataHis(Collections.singletonList(eventId));
                    }
                }
            }
            // 修改事件单据状态为生效
            setBillEventStatus(newEventSet, "1");
            // 员工档案状态为已批准生效
            setEmpFileChgredStatus(newEventSet, "1"); // 生效
            // 修改申请单的状态为已批准，并设置审批人和审批日期
            billDy[0].set("auditor", RequestContext.get().getUserId()); // 审核人
            // The audit fields and the "C" status are set after every history row and event has
            // been updated, inside the same transaction.
            billDy[0].set("auditstatus", "C"); // C为批准
            billDy[0].set("auditdate", new Date());
            helper.update(billDy);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
        // 重算完整性相关结果
        long personId = billDy[0].getDynamicObject("person").getLong("id");
        Map<String, Object> param = new HashMap<>();
        param.put("future", true);
        // With both "now" and "future" present, the worker runs the full person recalculation
        // instead of either per-source one.
        param.put("now", true);
        threadPool.execute(new Thread(new CalculateConResultThread(param, personId)));
    }

    /**
     * @param sourceBillId
     *            申请单id
     *            作废变动申请单
     */
    public void discardBill(long sourceBillId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // Two separate loads tell a saved ("A") bill from a repulsed ("G") bill; a bill in any
        // other state matches neither, and only the business record is written.
        QFilter tsStatusFilter = new QFilter("auditstatus", "=", "A");
        QFilter waitCommitStatusFilter = new QFilter("auditstatus", "=", "G");
        QFilter billIdFilter = new QFilter("id", "=", sourceBillId);
        DynamicObject[] tsBillDy = helper.loadDynamicObjectArray(new QFilter[] {tsStatusFilter, billIdFilter});
        DynamicObject[] waitCommitDy = helper.loadDynamicObjectArray(new QFilter[] {waitCommitStatusFilter, billIdFilter});
        // The "F" business record is written before the state check, so it is added even when
        // neither load found the bill.
        TXHandle txHandle = TX.required();
        try {
            // 变动申请单作废日志
            BuzRecordService.getInstance().addFileChangeBuzRecord(sourceBillId, "F");
            // A saved bill is preferred when both loads return data; in either case only the bill
            // status changes, and history rows are left as they are.
            if (tsBillDy != null && tsBillDy.length != 0) {
                // 修改数据库中的作废状态
                changeBillHelper.setModifyField(tsBillDy[0]);
                tsBillDy[0].set("auditstatus", "F");
                helper.update(tsBillDy);
                // 不需要修改his表中的数据状态
            } else if (waitCommitDy != null && waitCommitDy.length != 0) {
                // The repulsed bill gets the same treatment as the saved bill.
                changeBillHelper.setModifyField(waitCommitDy[0]);
                waitCommitDy[0].set("auditstatus", "F");
                helper.update(waitCommitDy);
            }
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * @param bo
     * @param entityName
     * @return
     *        生成添加his表操作事件
     */
    private long generateOperateEvent(long bo, String entityName, String opType) {
        // Saves one operate event (class "1", status "1") for the given bo and entity with the
        // caller's operate type, and returns the saved id, which the caller stores in ce on the
        // history row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_erfileoperateevent");
        DynamicObject eventDy = serviceHelper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", "hers");
        eventDy.set("sourceentity", entityName);
        eventDy.set("sourcebo", bo);
        eventDy.set("eventcls", "1");
        eventDy.set("operatetype", opType);
        eventDy.set("status", "1");
        DynamicObject dy = (DynamicObject)serviceHelper.saveOne(eventDy);
        return dy.getLong("id");
    }

    /**
     * @param entityName
     * @param sourceBillId
     * @return
     * 生成变动申请单事件
     */
    private long generateBillEvent(String entityName, long sourceBillId) {
        // Saves one bill event (class "A", status "0") linked to the bill, stamped with the
        // current user as creator and modifier; repulseBill and checkPassBill later set its status
        // to "-1" or "1".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_erfilebillevent");
        DynamicObject eventDy = helper.generateEmptyDynamicObject();
        eventDy.set("sourceapp", "hers");
        eventDy.set("sourceentity", entityName);
        eventDy.set("sourcebill", sourceBillId);
        eventDy.set("eventcls", "A");
        eventDy.set("status", "0"); // 待处理
        eventDy.set("strategy", 1020L);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        eventDy.set("creator", userId);
        eventDy.set("createtime", new Date());
        eventDy.set("modifier", userId);
        eventDy.set("modifytime", new Date());
        DynamicObject dy = (DynamicObject)helper.saveOne(eventDy);
        return dy.getLong("id");
    }

    /**
     * @param entityName
     * @param billNo
     * @param eventId
     * @param personId
     * @param billId
     * 生成员工档案变动记录单
     */
    private void generateFileChgRed(String entityName, String billNo, long eventId, long personId, long billId) {
        // Saves a change record that ties bill number, bill id, event and person together with
        // datastatus "0", then one page row that points to it.
        HRBaseServiceHelper fileChgRedHelper = new HRBaseServiceHelper("hers_filechgred");
        HRBaseServiceHelper fileChgRedPageHelper = new HRBaseServiceHelper("hers_filechgredpage");
        DynamicObject fileChgRedDy = fileChgRedHelper.generateEmptyDynamicObject();
        fileChgRedDy.set("billnumber", billNo);
        fileChgRedDy.set("event", eventId);
        fileChgRedDy.set("person", personId);
        fileChgRedDy.set("ispersonalmodify", "1");
        fileChgRedDy.set("datastatus", "0");
        fileChgRedDy.set("bill", billId);
        fileChgRedDy.set("billsource", "hers_empfilechangebill");
        fileChgRedDy.set("evententity", "hers_erfilebillevent");
        fileChgRedDy.set("pchgcls", "pchgcls_filechange");
        HRBaseUtils.setSysField(fileChgRedDy);
        DynamicObject returnChgRedDy = (DynamicObject)fileChgRedHelper.saveOne(fileChgRedDy);
        // The page row needs the id of the saved change record, so the record is saved first.
        long fileChgId = returnChgRedDy.getLong("id");
        Set<String> pageSet = new HashSet<>();
        pageSet.add(entityName);
        DynamicObject fileChgRedPageDy = fileChgRedPageHelper.generateEmptyDynamicObject();
        // 先删后写
        fileChgRedPageHelper.deleteByFilter(new QFilter[] {new QFilter("filechgred", "=", fileChgId)});
        fileChgRedPageDy.set("filechgred", fileChgId);
        String pageJson = "";
        // The page value is a JSON array holding the one entity name; for example, "hers_baseinfo"
        // becomes a one-element array of that string.
        try {
            pageJson = HRJSONUtils.toString(pageSet);
        } catch (IOException e) {
            logger.error(e);
        }
        // A serialization error is only logged, and the page row is still saved without the JSON.
        fileChgRedPageDy.set("value", pageJson);
        fileChgRedPageHelper.saveOne(fileChgRedPageDy);
    }

    /**
     * @param eventId
     * @param status
     *            修改生效单状态
     */
    private void setOprateEventStatus(long eventId, String status) {
        // Loads only the status of the operate event with this id and updates it; when no event is
        // found, nothing is written.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_erfileoperateevent");
        DynamicObject eventObject = serviceHelper.queryOne("status", eventId);
        if (eventObject != null) {
            eventObject.set("status", status);
            serviceHelper.updateOne(eventObject);
        }
    }

    /**
     * @param eventId
     * @param status
     *            修改事件单状态
     */
    private void setBillEventStatus(Set<Long> eventId, String status) {
        // Sets the same status on every bill event whose id is in the set and saves them in one
        // update.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_erfilebillevent");
        DynamicObject[] eventObject = helper.query("status", new QFilter[] {new QFilter("id", "in", eventId)});
        if (eventObject != null) {
            for (DynamicObject dy : eventObject) {
                dy.set("status", status);
            }
            helper.update(eventObject);
        }
    }

    /**
     * @param eventId
     * @param status
     *            修改员工档案变动记录状态
     */
    private void setEmpFileChgredStatus(Set<Long> eventId, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_filechgred");
        // Change records are matched by their event field, not by id, and only datastatus and the
        // modify fields are loaded before the helper stamps them.
        DynamicObject[] chgredDy = helper.query("datastatus,modifier,modifytime", new QFilter[] {new QFilter("event", "in", eventId)});
        if (chgredDy != null) {
            for (DynamicObject dy : chgredDy) {
                dy.set("datastatus", status);
                changeBillHelper.setModifyField(dy);
            }
            helper.update(chgredDy);
        }

    }

    /**
     * @param fieldNoNeedCheckMap
     * @param personId
     *            不需要审批的字段数据返回保存到his表中
     */
    private void saveBaseInfoToHisByNoCheck(Map<String, List<Map<String, Object>>> fieldNoNeedCheckMap, long personId) {
        // One new id is generated per entity up front; it is used only for an entity with no
        // effective history version.
        Set<String> entitySet = fieldNoNeedCheckMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        // Example: a map with keys "hers_person" and one other entity generates two ids, one for
        // each key.
        Map<String, Long> entityIdMap = entitySet.stream().collect(Collectors.toMap(entity -> entity, entity -> ORM.create().genLongId(entity)));

        for (Map.Entry<String, List<Map<String, Object>>> entityMap : fieldNoNeedCheckMap.entrySet()) {
            QFilter personFilter;
            String entityKey = entityMap.getKey();
            List<Map<String, Object>> fieldList = entityMap.getValue();
            // The person entity's versions carry the person id as their bo; every other entity
            // points to the person through a person field.
            if ("hers_person".equals(entityKey)) {
                // The same bo/person rule appears in writeBillDataToHis for hers_personhis.
                personFilter = new QFilter("bo", "=", personId);
            } else {
                personFilter = new QFilter("person", "=", personId);
            }
            String hisEntityName = HRHistoryHelper.convertCurrentEntityToHis(entityKey);
            // The map keys are current entity names, so they are converted to history names before
            // any history access.
            HRBaseServiceHelper helper = new HRBaseServiceHelper(hisEntityName);
            // 取到本身的数据
            QFilter effectFilter = new QFilter("datastatus", "=", "1");
            // Only effective versions ("1") are loaded; the first one found is the base for the
            // new version.
            DynamicObject[] effectDy = helper.loadDynamicObjectArray(new QFilter[] {personFilter, effectFilter});
            // 新建his历史数据
            DynamicObject newEntity;
            long bo;
            boolean isNewBo;
            // With no effective version, the new row starts a new bo from the pre-generated id.
            // Otherwise the first effective row is copied, except for the helper's ignore keys,
            // and its bo is reused.
            if (effectDy == null || effectDy.length == 0) {
                newEntity = helper.generateEmptyDynamicObject();
                bo = entityIdMap.get(entityKey);
                newEntity.set("person", personId);
                newEntity.set("bo", bo);
                isNewBo = true;
            } else {
                newEntity = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(effectDy[0], newEntity, HRHistoryHelper.getIgnoreKeysSet());
                bo = effectDy[0].getLong("bo");
                isNewBo = false;
            }
            // 生成事件
            long newEventId = generateOperateEvent(bo, hisEntityName, "3");
            // Each entity gets its own operate event of type "3".
            newEntity.set("ce", newEventId);
            newEntity.set("datastatus", "0");
            // Field values are applied after the copy, so they win over copied values; if a key
            // repeats across maps in the list, the later map wins.
            for (Map<String, Object> fieldMap : fieldList) {
                for (Map.Entry<String, Object> field : fieldMap.entrySet()) {
                    String fieldKey = field.getKey();
                    newEntity.set(fieldKey, field.getValue());
                }
            }
            NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, HRHistoryHelper.convertHisEntityToCurrent(hisEntityName));
            // A new bo goes through the bo-level save and an existing one through the data-level
            // save, both of which make the row effective at once.
            if (isNewBo) {
                nonTimeService.saveAndEffectBoDataHis(newEntity);
            } else {
                nonTimeService.saveAndEffectDataHis(newEntity);
            }
        }
    }

    /**
     * 为人员添加新数据时添加到有数据的基本信息单据
     */
    private void addNewDataToBillByBaseInfo(List<Long> dataList, Map<String, List<Map<String, Object>>> fieldNeedCheckMap, long personId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hers_empfilechangebill");
        // Only the first bill id in the list is used.
        DynamicObject[] hasBillDy = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", dataList.get(0))});
        Map<String, Object> billEntryInfo = changeBillHelper.getBillEntryInfo("hers_baseinfo", personId);
        String entryEntityName = (String)billEntryInfo.get("entityname");
        // Both entries are emptied before the helper adds the reviewed fields, so the bill's
        // base-info content is replaced rather than merged.
        DynamicObjectCollection baseInfoCollection = hasBillDy[0].getDynamicObjectCollection(entryEntityName);
        DynamicObjectCollection headCollection = hasBillDy[0].getDynamicObjectCollection("headpicentry");
        baseInfoCollection.clear();
        headCollection.clear();
        changeBillHelper.addNewChangeBillByBaseInfo(hasBillDy[0], fieldNeedCheckMap, personId);
    }

    /**
     * 为人员添加新数据时添加到有数据的变动申请单
     */
    private void addNewDataToBillByEntity(List<Long> dataList, String nowEntityName, IDataModel model, Set<String> differField, String opType) {
        // Only the first bill id in the list is passed; the helper adds the entity data and the
        // operate type to that bill.
        changeBillHelper.addNewChangeBillByEntity(dataList.get(0), nowEntityName, model, differField, opType);
    }

    /**
     * @param billDy
     *            业务日志变动申请单提交时，将单据数据更新到历史表，并生成员工档案变动申请单
     */
    private void writeBillDataToHis(DynamicObject billDy) {
        // The helper maps each bill entry that holds data to the set of history entity names
        // behind it; with no such entry, nothing is written.
        Map<String, Set<String>> hasDataEntry = changeBillHelper.getEntryAndHisRel(billDy);
        if (hasDataEntry.size() == 0) {
            return;
        }
        long billId = billDy.getLong("id");
        // 获取单据编号
        String number = billDy.getString("billno");
        long personId = billDy.getDynamicObject("person").getLong("id");
        // Each ordinary entry gets its own bill event and change record, and then the helper
        // writes its rows to history under that event.
        for (Map.Entry<String, Set<String>> entry : hasDataEntry.entrySet()) {
            String entryKey = entry.getKey();
            // 基本信息单独处理
            if ("personbasicentry".equals(entryKey) || "headpicentry".equals(entryKey))
                continue;
            Set<String> trueHisKeySet = entry.getValue();
            DynamicObjectCollection entryCollection = billDy.getDynamicObjectCollection(entryKey);
            // Only the first element the set yields is used as the history entity for the entry.
            String hisEntityName = trueHisKeySet.toArray(new String[1])[0];
            long eventId = generateBillEvent(hisEntityName, billId);
            generateFileChgRed(hisEntityName, number, eventId, personId, billId);
            // These rows carry the new event id, which is how repulseBill and checkPassBill later
            // find them through getHisCEId.
            changeBillHelper.saveHisByBillData(hisEntityName, entryCollection, personId, eventId);
        }
        // 单独处理基本信息
        boolean hasBasicInfo = hasDataEntry.containsKey("personbasicentry");
        // Base info and head picture are merged into one map of history entity name to field
        // values, handled under a single "hers_baseinfo" event.
        boolean hasHeadPic = hasDataEntry.containsKey("headpicentry");
        Map<String, Map<String, String>> trueHisChangeFieldMap = new HashMap<>();
        if (hasBasicInfo && hasHeadPic) {
            DynamicObjectCollection basicCollection = billDy.getDynamicObjectCollection("personbasicentry");
            DynamicObjectCollection headCollection = billDy.getDynamicObjectCollection("headpicentry");
            Map<String, Map<String, String>> basicMap = changeBillHelper.transBasicInfoByBill(basicCollection);
            // The picture is taken from the first head-picture row's "afterheadpic" and stored as
            // "headsculpture" in both person history entities.
            String headPic = ((DynamicObject)headCollection.get(0)).getString("afterheadpic");
            if (basicMap.get("hers_pernontsprophis") != null) {
                Map<String, String> fieldMap = basicMap.get("hers_pernontsprophis");
                fieldMap.put("headsculpture", headPic);
                basicMap.put("hers_pernontsprophis", fieldMap);
            } else {
                Map<String, String> fieldMap = new HashMap<>();
                fieldMap.put("headsculpture", headPic);
                basicMap.put("hers_pernontsprophis", fieldMap);
            }
            if (basicMap.get("hers_personhis") != null) {
                Map<String, String> personhisMap = basicMap.get("hers_personhis");
                personhisMap.put("headsculpture", headPic);
                basicMap.put("hers_personhis", personhisMap);
            } else {
                Map<String, String> fieldMap = new HashMap<>();
                fieldMap.put("headsculpture", headPic);
                basicMap.put("hers_personhis", fieldMap);
            }
            trueHisChangeFieldMap = basicMap;
        } else if (hasBasicInfo) {
            DynamicObjectCollection basicCollection = billDy.getDynamicObjectCollection("personbasicentry");
            // Without a head picture, the helper's translation of the base-info rows is used as
            // is.
            trueHisChangeFieldMap = changeBillHelper.transBasicInfoByBill(basicCollection);
        } else if (hasHeadPic) {
            DynamicObjectCollection headCollection = billDy.getDynamicObjectCollection("headpicentry");
            Map<String, String> fieldMap = new HashMap<>();
            String headPic = ((DynamicObject)headCollection.get(0)).getString("afterheadpic");
            fieldMap.put("headsculpture", headPic);
            // In the picture-only case both keys share the same field map instance, which holds
            // just "headsculpture".
            trueHisChangeFieldMap.put("hers_pernontsprophis", fieldMap);
            trueHisChangeFieldMap.put("hers_personhis", fieldMap);
        } else {
            return;
        }

        // A single bill event and change record cover every base-info history entity written
        // below.
        long eventId = generateBillEvent("hers_baseinfo", billId);
        generateFileChgRed("hers_baseinfo", number, eventId, personId, billId);
        QFilter effectStatusFilter = new QFilter("datastatus", "=", "1");
        // 将需要new到his表中的数据收集起来
        Set<String> entitySet = trueHisChangeFieldMap.entrySet().stream()
            .map(entityEntry -> HRHistoryHelper.convertHisEntityToCurrent(entityEntry.getKey())).collect(Collectors.toSet());
        // Ids are keyed by current entity name, which is why the lookup below converts the history
        // name first.
        Map<String, Long> entityIdMap = entitySet.stream().collect(Collectors.toMap(entity -> entity, entity -> ORM.create().genLongId(entity)));
        for (Map.Entry<String, Map<String, String>> entityMap : trueHisChangeFieldMap.entrySet()) {
            QFilter personFilter;
            // 获取his实体名称
            String hisEntityName = entityMap.getKey();
            Map<String, String> fieldMap = entityMap.getValue();
            HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntityName);

            // For hers_personhis the person id itself is the bo; other entities are matched
            // through their person field.
            if ("hers_personhis".equals(hisEntityName)) {
                personFilter = new QFilter("bo", "=", personId);
            } else {
                personFilter = new QFilter("person", "=", personId);
            }
            // 取到本身的数据
            DynamicObject[] hisEffectDy = hisHelper.loadDynamicObjectArray(new QFilter[] {personFilter, effectStatusFilter});
            // 新建his表单元
            DynamicObject newEntityDy;
            boolean isBoNew;
            // No effective version means a new bo from the pre-generated id; otherwise the first
            // effective version is copied except for the ignore keys.
            if (hisEffectDy.length == 0) {
                newEntityDy = hisHelper.generateEmptyDynamicObject();
                String currentKey = HRHistoryHelper.convertHisEntityToCurrent(hisEntityName);
                long bo = entityIdMap.get(currentKey);
                newEntityDy.set("bo", bo);
                // The person is set only when the empty object does not already carry one.
                if (newEntityDy.get("person") == null) {
                    newEntityDy.set("person", personId);
                }
                isBoNew = true;
            } else {
                newEntityDy = hisHelper.generateEmptyDynamicObject();
                // 将原数据复制到新建的DY中
                HRDynamicObjectUtils.copy(hisEffectDy[0], newEntityDy, HRHistoryHelper.getIgnoreKeysSet());
                isBoNew = false;
            }
            MainEntityType pageEntityType = (MainEntityType)newEntityDy.getDataEntityType();
            // All fields of the history entity type are collected so that unknown keys can be
            // skipped.
            Map<String, IDataEntityProperty> entityFields = new HashMap<>(pageEntityType.getAllFields());
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                String fieldKey = field.getKey();
                String fieldValue = field.getValue();
                // A key may contain commas, and only the part before the first comma names the
                // field; for example, "a,b" looks up field "a", while the full key "a,b" is passed
                // on to setFieldToHisDy.
                String[] fieldKeyArr = fieldKey.split(",");
                if (!entityFields.containsKey(fieldKeyArr[0])) {
                    continue; // 若有字段与多语语言字段冲突，或者其他原因等会排除
                }
                IDataEntityProperty property = entityFields.get(fieldKeyArr[0]);
                changeBillHelper.setFieldToHisDy(property, newEntityDy, fieldKey, fieldValue);
            }
            newEntityDy.set("ce", eventId);
            // Rows are added with status "0" under the bill event, not made effective here;
            // approval or repulse later effects or discards them by that event id.
            newEntityDy.set("datastatus", "0");
            NonTimeSeqAttachService nonTimeService = new NonTimeSeqAttachService(hisEntityName, HRHistoryHelper.convertHisEntityToCurrent(hisEntityName));
            if (isBoNew) {
                // The add calls mirror the save-and-effect split: the bo-level add for a new bo,
                // the data-level add for an existing one.
                nonTimeService.addNewBoDataHis(newEntityDy);
            } else {
                nonTimeService.addNewDataHis(newEntityDy);
            }
        }
    }

    // 重算完整性相关结果线程
    static class CalculateConResultThread implements java.lang.Runnable {

        /**
         * Only whether the keys "now" and "future" are present matters; their values are never
         * read.
         */
        private Map<String, Object> paramMap;
        private Long personId;

        public CalculateConResultThread(Map<String, Object> paramMap, Long personId) {
            this.paramMap = paramMap;
            this.personId = personId;
        }

        @Override
        public void run() {
            try {
                // Both keys lead to the full person recalculation, "now" alone to the current-data
                // one, and "future" alone to the future-data one; with neither key, run does
                // nothing.
                if (paramMap.get("now") != null && paramMap.get("future") != null) { // 申请单批准时重算人员完整性结果
                    ERFileIntegrityFactory.getERFileIntegrity().calculatePersonComResult(personId);
                } else if (paramMap.get("now") != null) { // 按当前数据重算
                    ERFileIntegrityFactory.getERFileIntegrity().calculateDiffEntityComResultByCurrent(personId);
                } else if (paramMap.get("future") != null) { // 按未来数据重算
                    ERFileIntegrityFactory.getERFileIntegrity().calculateDiffEntityComResultByFuture(personId);
                }

            } catch (Exception e) {
                // Errors are logged on the worker thread and never reach the caller, whose
                // transaction has already closed.
                logger.error(e);
            }
        }

    }

}
