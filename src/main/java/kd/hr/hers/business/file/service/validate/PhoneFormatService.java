/*
 * Validates the mobile number through EmpFileValidateFacade.checkPhoneValid and reports the result
 * as a status and message map. When the facade's status is false, the message depends on whether
 * it also returned a phone value.
 */
package kd.hr.hers.business.file.service.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hers.business.file.facade.EmpFileValidateFacade;
import kd.hr.hers.business.file.service.ERFileValidateService;
import kd.hr.hers.common.checkenum.CheckStatusEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 手机号码格式不正确
 *
 */
public class PhoneFormatService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        Map<String, Object> checkMap = facade.checkPhoneValid(entityName, dys);
        boolean status = MapUtils.getBoolean(checkMap, "status");
        if (!status) {
            // 手机号
            String phone = MapUtils.getString(checkMap, "phone");
            // A null or empty phone is reported as not filled. Any other value gets a generic
            // format message that, unlike the email check, does not include the number.
            if (HRStringUtils.isEmpty(phone)) {
                // Messages here are loaded from the hr-hers-business resource project, not from
                // hr-hers-formplugin as in the sibling checks.
                resultMap.put("msg", ResManager.loadKDString("手机号码未填写", "PhoneFormatService_0", "hr-hers-business", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("手机号码格式不正确", "PhoneFormatService_1", "hr-hers-business", new Object[0]);
                resultMap.put("msg", msg);
            }
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        return resultMap;
    }
}
