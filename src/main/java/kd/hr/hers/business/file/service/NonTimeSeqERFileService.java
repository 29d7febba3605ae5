/*
 * Stores each added row as a record of its own and copies an event's history row into its current
 * entity on effect. addNew gives each row person_id and a fresh bo. update writes the loaded rows
 * back and never inserts. effect runs effectByDetail inside a required transaction that is marked
 * for rollback on any exception, which is then rethrown. The eventId update overload just calls
 * the two-argument one; validate, save, discard and unAudit do nothing.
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

/**
 * Every row of a batch gets ids on addNew; only the first row of an event is made current on effect.
 */
public class NonTimeSeqERFileService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }
    @Override
    public void save(String entityName, DynamicObject[] dys) {
    }
    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            // bo always comes from the hers_pernontsprop sequence, whatever the entity.
            // Every row gets person_id and bo before the whole array is saved.
            boolean existPersonPro = dys[0].getDataEntityType().getProperties().containsKey("person_id");
            for (DynamicObject dy : dys) {
                long pernontspropId = genPernontspropId();
                if(existPersonPro){
                    // person_id receives the person value exactly as it is held, object or id,
                    // with no conversion.
                    dy.set("person_id", dy.get("person"));
                }
                dy.set("bo", pernontspropId);
            }
            serviceHelper.save(dys);
        }
    }
    @Override
    public void update(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

            DynamicObject[] dysNew = ERFileHelper.loadObjectToUpdate(entityName, dys);
            // Unlike the default service, there is no fallback to addNew: when nothing loads, the
            // batch is dropped.
            if (dysNew == null || dysNew.length < 1 || dysNew[0] == null) {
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
        try (TXHandle txHandle = TX.required()) {
            try {
                personId = effectByDetail(entityName, eventId, bred, bredt);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return personId;
    }

    private Long effectByDetail(String entityName, long eventId, Date bred, long bredt){

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // Rows are not filtered on datastatus, and no earlier versions are invalidated.
        QFilter filter = new QFilter("ce", "=", eventId);
        QFilter[] filters = { filter };
        DynamicObject[] hisDys = hrBaseServiceHelper.loadDynamicObjectArray(entityName,filters);
        if (hisDys == null || hisDys.length < 1 || hisDys[0] == null) {
            return null;
        }

        Long personId = null;
        // Only person is read; a value that is neither an object nor a Long leaves personId null,
        // and it is returned that way.
        Object obj = hisDys[0].get("person");
        if(obj instanceof DynamicObject){
            personId = ((DynamicObject)obj).getLong("id");
        }else if(obj instanceof Long){
            personId = hisDys[0].getLong("person") ;
        }

        // Only the first row gets the end value; the other rows are written back with their stored
        // bredt.
        hisDys[0].set("bredt",bredt);

        // 记录单据历史数据
        DynamicObject[] dys = hisDys;
        super.doTraceData(dys,null, "effect");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dys);


        // The current copy keeps the id that genCurrentDynamicObject gives it; the default service
        // overwrites that id with bo instead.
        DynamicObject currentObj = HRHistoryHelper.genCurrentDynamicObject(dys[0]);
        serviceHelper = new HRBaseServiceHelper(currentObj.getDataEntityType().getName());
        serviceHelper.save(new DynamicObject[]{currentObj});
        return personId;
    }

    private long genPernontspropId() {
        return ORM.create().genLongId("hers_pernontsprop");
    }
    @Override
    public void discard(String entityName, long eventId) {

    }
    @Override
    public void unAudit(String entityName, long eventId) {

    }
    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
         update(entityName,dys);
    }
}
