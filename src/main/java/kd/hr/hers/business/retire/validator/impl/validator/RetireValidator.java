/*
 * Blocks a new retirement when the person already has a retirement transaction, and names the
 * existing bill number in the message.
 */
package kd.hr.hers.business.retire.validator.impl.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.retire.service.PersonTransactionalServiceHelper;
import kd.hr.hers.business.retire.validator.core.BaseValidator;
import kd.hr.hers.business.retire.validator.core.ValidateResult;
import kd.hr.hers.business.retire.validator.enums.ValidateResultEnums;

/**
 * 退休校验：已存在退休事务的人员不允许重复发起
 */
public class RetireValidator extends BaseValidator<DynamicObject> {

    @Override
    public ValidateResult validate(DynamicObject data) {
        String billno = "";
        try {
            //数据中没有billno字段时保持为空
            billno = data.getString("billno");
        } catch (Exception e) {
        }
        // Unlike the other checks, this one keys on the person field instead of employee, and it
        // passes the current bill number along with that id.
        long personId = data.getLong("person");
        DynamicObject retiring = PersonTransactionalServiceHelper.isRetiring(personId, billno);
        if (Objects.isNull(retiring)) {
            return ValidateResult.pass();
        } else {
            // Both the name and the bill number come from the record the lookup returned, not from
            // the bill being checked.
            return ValidateResult.unPass(ValidateResultEnums.RETIRE.getDesc(retiring.getString("person.name"),retiring.getString("billno")));
        }
    }
}
