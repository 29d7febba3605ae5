/*
 * Effects a pending history version of an employee-attached record and performs plain saves and
 * updates through HRBaseServiceHelper, bound to whatever entity name the caller passes. The main
 * path is effect: it loads the history row for an event, builds a current-table row from it and
 * saves that, then stamps the effect fields on the history row, updates it and returns the person
 * id. Save, addNew and update each do nothing for a null or empty array, so callers need not check
 * first.
 */
package kd.hr.hers.business.file.service.employee;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hers.business.file.service.AbstractERFileService;

public class EmpAttachedHisService extends AbstractERFileService {

    @Override
    public Map<String, Object> validate(String bizobject, DynamicObject[] dataEntities) {
        return null;
    }

    @Override
    public void save(String bizobject, DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bizobject);
            serviceHelper.save(dataEntities);
        }
    }

    @Override
    public void addNew(String bizobject, DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bizobject);
            serviceHelper.save(dataEntities);
        }
    }

    @Override
    public void update(String bizobject, DynamicObject[] modifyAfterObjAry) {
        if (modifyAfterObjAry != null && modifyAfterObjAry.length > 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bizobject);
            serviceHelper.update(modifyAfterObjAry);
        }
    }

    @Override
    public void effect(DynamicObject[] modifyAfterObjAry) {
    }

    /**
     * The current row is saved under the entity name returned by convertHisEntityToCurrent, while
     * the history row is updated under bizobject itself, so bizobject must name the history
     * entity.
     */
    @Override
    public Long effect(String bizobject, long eventid, Date bred, long bredt) {
        DynamicObject employeeHisDy = HRHistoryHelper.getHistoryDynamicObject(bizobject, eventid);
        //生成当前表信息
        DynamicObject employeeDy = HRHistoryHelper.genCurrentDynamicObject(employeeHisDy);
        //保存当前表
        addNew(HRHistoryHelper.convertHisEntityToCurrent(bizobject), new DynamicObject[] { employeeDy });

        //设置生效内容
        HRHistoryHelper.setEffectHisField(employeeHisDy, eventid, bred, bredt);
        //更新历史
        update(bizobject, new DynamicObject[] { employeeHisDy });

        // The person field may come back as a loaded reference object or as a raw Long id, so both
        // forms are read; any other value, including null, gives a null return.
        Long personId = null;
        Object obj = employeeHisDy.get("person");
        if (obj instanceof DynamicObject) {
            personId = ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            personId = employeeHisDy.getLong("person");
        }

        return personId;
    }

    @Override
    public void discard(String bizobject, long eventid) {

    }

    @Override
    public void unAudit(String bizobject, long eventid) {

    }

    /**
     * The event id is not passed on; the call goes straight to the two-argument update.
     */
    @Override
    public void update(String bizobject, DynamicObject[] modifyAfterObjAry, long eventid) {
        update(bizobject, modifyAfterObjAry);
    }
}
