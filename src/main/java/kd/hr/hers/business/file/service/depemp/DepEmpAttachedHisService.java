/*
 * Promotes the single history row of one change event to its current table, marks that row
 * effective and reports its person. effect runs the steps in order: load by event id, generate the
 * current object, save it with addNew, stamp the history row, then write it with update. Every
 * write skips a null or empty array, and save and addNew share the helper's save call. validate
 * returns null, the array-only effect, discard and unAudit have empty bodies, and the
 * three-argument update delegates without using the event id.
 */
package kd.hr.hers.business.file.service.depemp;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.service.AbstractERFileService;

public class DepEmpAttachedHisService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        return null;
    }

    @Override
    public void save(String entityName, DynamicObject[] dys) {
        // Empty or null input returns at once, without building a helper.
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void addNew(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.save(dys);
        }
    }

    @Override
    public void update(String entityName, DynamicObject[] dys) {
        if (dys != null && dys.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            serviceHelper.update(dys);
        }
    }

    @Override
    public void effect(DynamicObject[] dys) {
    }

    @Override
    public Long effect(String entityName, long eventId, Date bred, long bredt) {
        // Only one history row is read per event here, unlike the array-based sibling service.
        DynamicObject employeeHisDy = HRHistoryHelper.getHistoryDynamicObject(entityName, eventId);
        // 历史表转换生成映射的业务表，然后进行保存
        DynamicObject employeeDy = HRHistoryHelper.genCurrentDynamicObject(employeeHisDy);
        // The current entity is named after the history entity, so this service serves any history
        // entity that has a current counterpart.
        addNew(HRHistoryHelper.convertHisEntityToCurrent(entityName), new DynamicObject[] {employeeDy});
        // 更新生效历史
        HRHistoryHelper.setEffectHisField(employeeHisDy, eventId, bred, bredt);
        update(entityName, new DynamicObject[] {employeeHisDy});
        Long personId = null;
        // The person is read from the history row after its update; a reference yields its id, a
        // Long is read directly, and anything else returns null.
        Object obj = employeeHisDy.get("person");
        if (obj instanceof DynamicObject) {
            personId = ((DynamicObject)obj).getLong("id");
        } else if (obj instanceof Long) {
            personId = employeeHisDy.getLong("person");
        }
        return personId;
    }

    @Override
    public void discard(String entityName, long eventId) {
    }

    @Override
    public void unAudit(String entityName, long eventId) {
    }

    @Override
    public void update(String entityName, DynamicObject[] dys, long eventId) {
        // The event id is not used; this is the plain two-argument update.
        update(entityName, dys);
    }
}
