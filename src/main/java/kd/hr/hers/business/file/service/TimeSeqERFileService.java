/*
 * Stores time-sequenced history rows for an entity named by the caller and makes one event's row
 * take effect. addNew gives each row a fresh hers_pertsprop id as bo before saving the batch.
 * update reloads rows through ERFileHelper.loadObjectToUpdate and saves what that returns. effect
 * runs effectByDetail in a transaction, which loads the rows whose ce equals the event id, stamps
 * bredt on the first, records a trace and updates them. It then saves a current row built from the
 * first by HRHistoryHelper.genCurrentDynamicObject.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.helper.ERFileHelper;

public class TimeSeqERFileService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    /**
     * 单据入模型表单单据暂存、保存、提交。
     *
     * @param entityName
     * @param dys
     */
    @Override
    public void save(String entityName, DynamicObject[] dys) {

    }

    /**
     * 新增历史数据，并为其生成对应主数据（hers_pertsprop）的id。
     */
    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        if (dys == null || dys.length <= 0) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Each new history row gets a fresh id from the hers_pertsprop sequence as its bo.
        // person_id is copied from person only when the entity declares that property. Every row
        // gets person_id and bo before the whole array is saved.
        boolean existPersonPro = dys[0].getDataEntityType().getProperties().containsKey("person_id");
        for (DynamicObject dy : dys) {
            long pertspropId = genPertspropId();
            if (existPersonPro) {
                dy.set("person_id", dy.get("person"));
            }
            dy.set("bo", pertspropId);
        }

        serviceHelper.save(dys);
    }

    /**
     * 更新操作
     *
     * @param entityName
     * @param dys
     */
    @Override
    public void update(String entityName, DynamicObject[] dys) {
        if (dys == null || dys.length <= 0) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] dysNew = ERFileHelper.loadObjectToUpdate(entityName, dys);

        // Nothing is saved when loadObjectToUpdate returns null, an empty array, or a null first
        // element.
        if (null == dysNew || dysNew.length < 1 || dysNew[0] == null) {
            return;
        }

        serviceHelper.update(dysNew);
    }

    /**
     * 生效
     *
     * @param dys
     */
    @Override
    public void effect(DynamicObject[] dys) {

    }

    /**
     * 生效
     *
     * @param entityName
     * @param eventId
     * @param bred
     * @param bredt
     * @return
     */
    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        Long personId = null;
        // Any exception marks the transaction for rollback and is rethrown, so the history update
        // and the current-row save commit together or not at all.
        try (TXHandle txHandle = TX.required()) {
            try {
                personId = effectByDetail(entityName, eventId, bred, bredt);
            } catch (final Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return personId;
    }

    private Long effectByDetail(String entityName, long eventId, Date bred, long bredt) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters={filter};
        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName,filters);

        if (hisDys == null || hisDys.length < 1 || hisDys[0] == null) {
            return null;
        }
        // person may come back as a referenced object or as a plain Long; any other form leaves
        // personId null while the effect still proceeds.
        Object obj = hisDys[0].get("person");
        Long personId = null;
        if (obj instanceof DynamicObject) {
            personId = ((DynamicObject) obj).getLong("id");
        } else if(obj instanceof Long){
            personId = hisDys[0].getLong("person");
        }
        // Only the first loaded row gets bredt; other rows with the same ce are traced and updated
        // as loaded.
        hisDys[0].set("bredt", bredt);
        DynamicObject[] dys = hisDys;

        super.doTraceData(dys, null, "effect");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dys);

        // The current row is saved under the entity name of the object that
        // genCurrentDynamicObject returns rather than entityName, which is why a second helper is
        // built.
        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(dys[0]);
        serviceHelper = new HRBaseServiceHelper(currentObj.getDataEntityType().getName());
        serviceHelper.save(new DynamicObject[]{currentObj});

        return personId;
    }

    /**
     * 返回主数据变更记录的主键id  hers_pertsprop
     *
     * @return
     */
    private long genPertspropId() {
        // Each call asks the ORM for a new long id for hers_pertsprop, so every row added in one
        // addNew gets its own bo.
        return ORM.create().genLongId("hers_pertsprop");
    }



    @Override
    public void discard(String entityName, long eventId) {

    }

    @Override
    public void unAudit(String entityName, long eventId) {

    }

    /**
     * 异动调用
     *
     * @param entityName
     * @param dys
     * @param eventId
     */
    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // eventId is not used; the rows passed in decide what is updated.
        update(entityName, dys);
    }
}
