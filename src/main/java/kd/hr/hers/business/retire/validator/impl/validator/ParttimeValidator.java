/*
 * Blocks retirement when the employee on the bill has a part-time transaction in progress, and
 * reports the person's name.
 */
package kd.hr.hers.business.retire.validator.impl.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hers.business.retire.service.PersonTransactionalServiceHelper;
import kd.hr.hers.business.retire.service.RetireServiceHelper;
import kd.hr.hers.business.retire.validator.core.BaseValidator;
import kd.hr.hers.business.retire.validator.core.ValidateResult;
import kd.hr.hers.business.retire.validator.enums.ValidateResultEnums;

/**
 * 兼职校验
 */
public class ParttimeValidator extends BaseValidator<DynamicObject> {

    @Override
    public ValidateResult validate(DynamicObject data) {
        long employId = data.getLong("employee");
        // The primary file is looked up only when this check fails, since it is needed only to put
        // a name in the message.
        boolean parttiming = PersonTransactionalServiceHelper.isParttiming(employId);
        if (parttiming) {
            DynamicObject erManFile = RetireServiceHelper.getPrimaryErManFileByemployeeId(employId);
            // An empty primary file still produces a failure, just with an empty name, so the
            // check is never skipped for lack of a name.
            String personName = HRObjectUtils.isEmpty(erManFile) ? "" : erManFile.getString("person.name");
            return ValidateResult.unPass(ValidateResultEnums.PARTTIMEING.getDesc(personName));
        }
        return ValidateResult.pass();
    }
}
