/*
 * Acts as a single shared entry point that runs whole-map operations, each keyed by entity name,
 * through the inherited do* methods. After an event takes effect, directly or through
 * saveAndEffectERFile, it reads the event's sync info, syncs work roles and calls
 * calculateComResult for the returned person inside the caller's transaction. It then syncs the
 * user with the transaction suspended, so a rollback by the caller does not undo the user sync. Of
 * the per-entity overrides only addNew acts, by forwarding to doAddNew; the others do nothing or
 * return null.
 */
package kd.hr.hers.business.file.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hers.business.file.helper.ERFileHelper;

public class ERFileService extends AbstractERFileService {

    private static final ERFileService erFileService = new ERFileService();

    /**
     * The private constructor makes the eagerly built instance behind getInstance the only one.
     */
    private ERFileService(){}

    public static ERFileService getInstance(){
        return erFileService;
    }

    public Map<String, Map<String,Object>> validate(Map<String,DynamicObject[]> map){
        return doValidate(map);
    }

    public void save(Map<String,DynamicObject[]> map){
        doSave(map);
    }

    public Long addNew(Map<String,DynamicObject[]> map){
        return doAddNew(map);
    }

    public void  update(Map<String,DynamicObject[]> map){
        doUpdate(map);
    }

    public Long effect(long eventId, String eventStrategy){
        Long personId = doEffect(eventId, eventStrategy);
        // 同步岗位配置的角色到用户上
        List<Map<String, Object>> useParamList = ERFileHelper.getSynchInfo(eventId);
        syncWorkRoles(personId, useParamList, eventStrategy, eventId);
        calculateComResult(personId);
        // 用户同步不参与当前事务
        try (TXHandle h2 = TX.notSupported()) {
						syncUser(personId, useParamList);
        } 
        return personId;
    }

    public Long saveAndEffectERFile(long eventId, Map<String,DynamicObject[]> map, String operationType, String eventStrategy){
        Long personId = doSaveAndEffectERFile(eventId, map, operationType, eventStrategy);
        // 同步岗位配置的角色到用户上
        List<Map<String, Object>> useParamList = ERFileHelper.getSynchInfo(eventId);
        syncWorkRoles(personId, useParamList, eventStrategy, eventId);
        calculateComResult(personId);
        try (TXHandle h2 = TX.notSupported()) {
						syncUser(personId, useParamList);
        } 
        return personId;
    }
    
    public void discard(long eventId, String eventStrategy) {
        doDiscard(eventId, eventStrategy);
    }
    
    public void delete(long eventId, String eventStrategy) {
    	doDelete(eventId, eventStrategy);
    }
    
    public void deleteByPhysical(long eventId, String eventStrategy) {
        doDeleteByPhysical(eventId, eventStrategy);
    }
    
    public void unAudit(long eventId, String eventStrategy) {
        doUnAudit(eventId, eventStrategy);
    }

    @Override
    public Map<String,Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String entityName, DynamicObject[] dys) {

    }

    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        doAddNew(entityName,dys);
    }

    @Override
    public void update(String entityName, DynamicObject[] dys) {

    }

    @Override
    public void effect(DynamicObject[] dys) {

    }

    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        return null;
    }

    @Override
    public void discard(String entityName, long eventId) {

    }

    @Override
    public void unAudit(String entityName, long eventId) {

    }

    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {

    }
}
