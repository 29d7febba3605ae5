/*
 * Turns the facade's main-document validity check into a result map. When checkPercreEffective
 * returns false, the status becomes NO and an expired message is added; otherwise the map holds
 * only status YES.
 */
package kd.hr.hers.business.file.service.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hers.business.file.facade.EmpFileValidateFacade;
import kd.hr.hers.business.file.service.ERFileValidateService;
import kd.hr.hers.common.checkenum.CheckStatusEnum;

/**
 * 主证件生效期
 */
public class PercreEffectiveService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        boolean status = facade.checkPercreEffective(entityName, dys);
        if (!status) {
            resultMap.put("msg", ResManager.loadKDString("主证件已经过期", "PercreEffectiveService_0", "hr-hers-formplugin", new Object[0]));
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        // On success there is no msg key, so callers must allow for it being absent.
        return resultMap;
    }
}
