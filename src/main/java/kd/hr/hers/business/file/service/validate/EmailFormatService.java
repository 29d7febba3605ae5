/*
 * Validates the email address through EmpFileValidateFacade.checkEmailValid and turns its answer
 * into a status and message map. A false status from the facade yields NO with one of two
 * messages, chosen by whether the facade also returned an email value.
 */
package kd.hr.hers.business.file.service.validate;

import java.text.MessageFormat;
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
 * 邮箱格式不正确
 *
 */
public class EmailFormatService extends ERFileValidateService {
    @Override
    public Map<String, Object> validate(String entityName, DynamicObject[] dys) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("status", CheckStatusEnum.YES.getName());

        EmpFileValidateFacade facade = new EmpFileValidateFacade();
        Map<String, Object> checkMap = facade.checkEmailValid(entityName, dys);
        // Unboxing the result of MapUtils.getBoolean requires checkMap to hold a status value it
        // can read as a Boolean.
        boolean status = MapUtils.getBoolean(checkMap, "status");
        if (!status) {
            // 邮箱地址
            String email = MapUtils.getString(checkMap, "email");
            // A null or empty email means the field was left blank, so the not-filled text
            // replaces the format message.
            if (HRStringUtils.isEmpty(email)) {
                resultMap.put("msg", ResManager.loadKDString("邮箱未填写", "EmailFormatService_0", "hr-hers-formplugin", new Object[0]));
            } else {
                String msg = MessageFormat.format(ResManager.loadKDString("邮箱{0}格式不正确", "EmailFormatService_1", "hr-hers-formplugin", new Object[0]), email);
                resultMap.put("msg", msg);
            }
            resultMap.put("status", CheckStatusEnum.NO.getName());
        }
        return resultMap;
    }
}
