/*
 * Checks through EmpFileValidateFacade.getSamePhonePerson whether the employee's mobile number is
 * already used by another person. The result map holds status YES by default, and holds NO plus a
 * message when the facade reports a match.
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
 * 手机号重复
 *
 */
public class DupPhoneService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        Map<String, Object> samePhonePerson = facade.getSamePhonePerson(entityName, dys);
        // A non-empty map is the only sign of a duplicate.
        if (samePhonePerson.size() > 0) {
            String name = MapUtils.getString(samePhonePerson, "name");
            String phone = MapUtils.getString(samePhonePerson, "phone");
            // phone fills {0} and name fills {1}; a key absent from samePhonePerson yields null,
            // which MessageFormat prints as the word null.
            String msg = MessageFormat.format(ResManager.loadKDString("员工手机号码{0}与{1}重复", "DupPhoneService_0", "hr-hers-formplugin", new Object[0]), phone, name);
            resultMap.put("msg", msg);
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        return resultMap;
    }
}
