/*
 * Checks through EmpFileValidateFacade whether the employee number duplicates another person's,
 * and returns a map whose status starts as YES. A non-empty result from the facade switches the
 * status to NO and adds a message naming the matching person.
 */
package kd.hr.hers.business.file.service.validate;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hers.business.file.facade.EmpFileValidateFacade;
import kd.hr.hers.business.file.service.ERFileValidateService;
import kd.hr.hers.common.checkenum.CheckStatusEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 员工工号重复
 */
public class DupEmpNumerService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        Map<String, Object> samePerson = facade.getSameNumberPerson(entityName, dys);
        // Any entry in the map counts as a duplicate; if the name key is missing, getString
        // returns null, which MessageFormat prints as the text null.
        if (samePerson.size() > 0) {
            String name = MapUtils.getString(samePerson, "name");
            String msg = MessageFormat.format(ResManager.loadKDString("员工编码与{0}重复", "DupEmpNumerService_0", "hr-hers-formplugin", new Object[0]), name);
            resultMap.put("msg", msg);
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        return resultMap;
    }
}
