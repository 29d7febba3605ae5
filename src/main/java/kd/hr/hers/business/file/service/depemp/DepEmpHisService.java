/*
 * Promotes every history row of one change event to its current table, marks them all effective
 * and returns the person of the first row. effect loads the rows by event id, generates their
 * current objects, saves them through addNew, stamps the history rows and writes them back through
 * update. Both write methods return without work for a null or empty array, and save and addNew
 * share the helper's save call. validate returns null, the array-only effect, discard and unAudit
 * do nothing, and the event-aware update ignores the event id.
 */
package kd.hr.hers.business.file.service.depemp;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.service.AbstractERFileService;

public class DepEmpHisService extends AbstractERFileService {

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
        // All rows of the event are handled together, so a single event may promote several rows
        // at once.
        DynamicObject[] depempHisDys = HRHistoryHelper.getHistoryDynamicObjects(entityName, eventId);
        // 历史表转换生成映射的业务表，然后进行保存
        DynamicObject[] depempDys = HRHistoryHelper.genCurrentDynamicObjects(depempHisDys);
        addNew(HRHistoryHelper.convertHisEntityToCurrent(entityName), depempDys);
        // 更新生效历史
        HRHistoryHelper.setEffectHisField(depempHisDys, eventId, bred, bredt);
        update(entityName, depempHisDys);
        Long personId = null;
        // With no rows, addNew and update have already skipped their writes and null is returned.
        // Otherwise only row 0 decides the person: three rows of one event return the person of
        // the first.
        if (depempHisDys != null && depempHisDys.length >= 1) {
            Object obj = depempHisDys[0].get("person");
            // A loaded reference gives its id, a Long is read as is, and any other value leaves
            // personId null.
            if (obj instanceof DynamicObject) {
                personId = ((DynamicObject)obj).getLong("id");
            } else if (obj instanceof Long) {
                personId = depempHisDys[0].getLong("person");
            }
            return personId;
        }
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
        // Delegates to the two-argument update; the event id is dropped.
        update(entityName, dys);
    }
}
