/*
 * Checks through EmpFileValidateFacade.getSamePercre whether the main identity document duplicates
 * another person's. Status stays YES unless the facade returns a non-empty map, in which case it
 * becomes NO and a message is added.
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
 * 证件重复
 */
public class DupPercreService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        Map<String, Object> samePercre = facade.getSamePercre(entityName, dys);
        // Only emptiness decides the outcome; the map's entries are read only to build the
        // message.
        if (samePercre.size() > 0) {
            String name = MapUtils.getString(samePercre, "name");
            String cardNo = MapUtils.getString(samePercre, "cardNo");
            // cardNo fills placeholder {0} and name fills {1}, so the message gives the document
            // number first, then the person it clashes with.
            String msg = MessageFormat.format(ResManager.loadKDString("主证件{0}与{1}重复", "DupPercreService_0", "hr-hers-formplugin", new Object[0]), cardNo, name);
            resultMap.put("msg", msg);
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        return resultMap;
    }
}
