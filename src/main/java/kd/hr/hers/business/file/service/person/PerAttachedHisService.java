/*
 * Saves and activates additional-information records through the file service hooks. save and
 * addNew both persist through HRBaseServiceHelper.save and update uses its update, each doing
 * nothing for a null or empty array. The effect overload with an event id copies that event's
 * history record into the current entity, marks the history record effective and returns the
 * person id; validate returns null.
 */
package kd.hr.hers.business.file.service.person;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.service.AbstractERFileService;

/**
 * @Description 附加信息
 */
public class PerAttachedHisService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.save(dys);
        }
    }
    @Override
    public void addNew(String entityName,DynamicObject[] dys){
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.save(dys);
        }
    }
    @Override
    public void update(String entityName,DynamicObject[] dys){
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.update(dys);
        }
    }
    @Override
    public void effect(DynamicObject[] dys) {
    }

    /**
     * Order matters: the current record is built from the history record before setEffectHisField
     * changes it, and the history record is updated after the current record is added. The current
     * entity name is derived from the history entity name by HRHistoryHelper.
     */
    @Override
    public Long effect(String entityName,long eventId,Date bred,long bredt) {
        DynamicObject employeeHisDy = HRHistoryHelper.getHistoryDynamicObject(entityName, eventId);
        DynamicObject employeeDy=HRHistoryHelper.genCurrentDynamicObject(employeeHisDy);
        //保存至当前表
        addNew(HRHistoryHelper.convertHisEntityToCurrent(entityName),new DynamicObject[]{employeeDy});
        //更新历史信息
        HRHistoryHelper.setEffectHisField(employeeHisDy, eventId, bred,bredt);
        update(entityName, new DynamicObject[]{employeeHisDy});
        Long personId=null;
        // person may hold a referenced object or a raw id; any other value, including null, makes
        // the method return null.
        Object obj=employeeHisDy.get("person");
        if(obj instanceof DynamicObject){
            personId=((DynamicObject) obj).getLong("id");
        }else if(obj instanceof Long){
            personId=employeeHisDy.getLong("person");
        }
        return personId;
    }

    @Override
    public void discard(String entityName,long eventId) {

    }


    @Override
    public void unAudit(String entityName,long eventId) {

    }

    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // The event id is not used; this is a plain update of the array.
        update(entityName, dys);
    }

}
