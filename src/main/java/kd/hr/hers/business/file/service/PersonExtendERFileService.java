/*
 * Stores and activates per-person rows of an entity, keeping a history entity and a current entity
 * in step. addNew gives the first submitted row a bo through genPerExtendId, which drops the last
 * three characters of the entity name to reach the current entity. It reuses that person's
 * existing bo there, or generates a new id when none is found. effect runs inside a transaction:
 * it loads the rows carrying the event's ce and passes the person's rows with datastatus "1"
 * through a traced update as "invalid". It then stamps bredt, updates the loaded rows and saves a
 * current-entity copy of the first one keyed by its bo. Because effect reads bo, a row must have
 * gone through addNew first.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.helper.ERFileHelper;

/**
 * 外部人员档案
 *
 */
public class PersonExtendERFileService extends AbstractERFileService{

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String entityName, DynamicObject[] dys) {

    }

    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        // Only dys[0] receives person_id and bo; any further rows are saved as they arrive.
        if(dys != null && dys.length > 0) {
            // The trace is written before bo is assigned, with no event id and the "addnew"
            // action.
            super.doTraceData(dys, null, "addnew");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

            // 获取人员ID
            Long personId = (Long)dys[0].getLong("person");

            // 生成业务主键
            long pertspropId = genPerExtendId(entityName, personId);

            // person_id is set only when the entity type declares that property, so entities
            // without it are still saved.
            boolean existPersonPro = dys[0].getDataEntityType().getProperties().containsKey("person_id");
            if(existPersonPro){
                dys[0].set("person_id",personId);
            }

            // For example, if person 100 already has a current row with bo 555, this new row also
            // gets bo 555 and so joins the same record.
            dys[0].set("bo",pertspropId);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void update(String entityName, DynamicObject[] dys) {

        if(dys != null && dys.length > 0) {

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

            // The rows are reloaded through ERFileHelper before updating. An empty result, or a
            // null first element, ends the call without writing anything.
            DynamicObject[] dysNew = ERFileHelper.loadObjectToUpdate(entityName, dys);

            if(dysNew == null || dysNew.length < 1 || dysNew[0] == null) {
                return;
            }
            serviceHelper.update(dysNew);
        }
    }

    @Override
    public void effect(DynamicObject[] dys) {

    }

    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        Long personId = null;
        // An exception marks the transaction for rollback and is rethrown, so none of the
        // invalidation or effect writes are committed on failure.
        try(TXHandle txHandle = TX.required()) {
            try {
                personId = effectByDetail(entityName, eventId, bred, bredt);
            } catch(Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }

        // personId stays null when no row carries the event's ce, or when the person value is
        // neither an object nor a Long.
        return personId;
    }

    private Long effectByDetail(String entityName, long eventId, Date bred, long bredt) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        // Every row with this ce is updated and traced, but only the first one supplies the
        // person, gets bredt and is copied to the current entity.
        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters = new QFilter[]{filter};

        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName, filters);

        if(hisDys == null || hisDys.length < 1 || hisDys[0] == null){
            return null;
        }

        Long personId = null;
        // The person field may hold a loaded reference object or a bare id; any other value leaves
        // personId null, and the invalidation step is skipped.
        Object obj = hisDys[0].get("person");
        if(obj instanceof DynamicObject) {
            personId = ((DynamicObject)obj).getLong("id");
        }else if(obj instanceof Long){
            personId = (Long)hisDys[0].getLong("person");
        }

        if(personId != null){
            // 将旧有效版本置为无效
            String queryField = ERFileHelper.queryFieldByInvalid();
            Map<String, Object> paraMap = new HashMap<>();
            paraMap.put("person", personId);
            paraMap.put("datastatus", "1");
            DynamicObject[] previousObjHis = ERFileHelper.queryObjByPara(entityName, queryField, paraMap);

            if(previousObjHis != null && previousObjHis.length > 0){
                // Traced under this event with the "invalid" action before the update is written.
                super.doTraceData(previousObjHis, eventId, "invalid");
                hrBaseServiceHelper.update(previousObjHis);
            }
        }
        // 生效新版本
        hisDys[0].set("bredt", bredt);

        DynamicObject[] dys = hisDys;

        super.doTraceData(dys, null, "effect");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dys);

        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(dys[0]);

        // currentObj是从历史表中复制来的，id无值，
        // 此处将current表的id赋值为历史记录的bo
        currentObj.set("id", dys[0].get("bo"));

        // The copy belongs to the current entity, so a helper for that entity's name performs the
        // save.
        serviceHelper = new HRBaseServiceHelper(currentObj.getDataEntityType().getName());

        serviceHelper.save(new DynamicObject[] {currentObj});
        return personId;
    }

    @Override
    public void discard(String entityName, long eventId) {
        super.discard(entityName, eventId);
    }

    /**
     * Returns the bo of the current row whose person equals personId. A fresh id is generated for that
     * entity when no row exists or its bo is 0. Returns 0 for an empty name, a name shorter than
     * three characters, or a null or zero personId.
     */
    private long genPerExtendId(String entityName, Long personId) {

        long currentId = 0;

        if(HRStringUtils.isEmpty(entityName) || entityName.length()<3
                || personId == null || personId == 0) {
            return currentId;
        }

        //先去掉最后三个字符
        StringBuffer sb = new StringBuffer(entityName);
        // For example, an entity name "abcdef" becomes "abc", and the bo lookup runs against that
        // entity.
        sb=sb.delete(sb.length()-3, sb.length());
        entityName = sb.toString();

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);

        QFilter filter = new QFilter("person", "=",personId);
        QFilter[] filters = new QFilter[]{filter};

        DynamicObject currentObj = hrBaseServiceHelper.queryOne("bo", filters);

        if(currentObj != null){
            currentId = currentObj.getLong("bo");
        }

        // 若没查到, 生成BOID
        if(currentId==0){
            // The new id comes from the stripped entity's id sequence, so it can serve as the id
            // of that entity's row later.
            currentId = ORM.create().genLongId(entityName);
        }
        return currentId;
    }

    @Override
    public void unAudit(String entityName, long eventId) {
        super.unAudit(entityName, eventId);
    }

    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // eventId is not used; the call behaves exactly like the two-argument update.
        update(entityName, dys);
    }
}
