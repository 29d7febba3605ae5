/*
 * Blocks retirement when the employee already has a part-time termination waiting to take effect,
 * and reports the person's name together with the termination end date.
 */
package kd.hr.hers.business.retire.validator.impl.validator;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hers.business.retire.service.PersonTransactionalServiceHelper;
import kd.hr.hers.business.retire.service.RetireServiceHelper;
import kd.hr.hers.business.retire.validator.core.BaseValidator;
import kd.hr.hers.business.retire.validator.core.ValidateResult;
import kd.hr.hers.business.retire.validator.enums.ValidateResultEnums;

/**
 * 兼职终止校验
 */
public class EndParttimeValidator extends BaseValidator<DynamicObject> {

    @Override
    public ValidateResult validate(DynamicObject data) {
        long employId = data.getLong("employee");
        boolean parttiming = PersonTransactionalServiceHelper.isEndParttime(employId);
        if (parttiming) {
            // The name comes from the primary file and falls back to an empty string when that
            // file is empty.
            DynamicObject erManFile = RetireServiceHelper.getPrimaryErManFileByemployeeId(employId);
            // 兼职终止单数据
            DynamicObject endBill = RetireServiceHelper.getParttimeEndBillByEmployId(employId);
            Date endDate = endBill.getDate("enddate");
            ZoneId zone = ZoneId.systemDefault();
            // Converts the stored end date to a calendar date in the server's default time zone,
            // so the message shows only the year, month and day in ISO form, with no time part.
            LocalDate localDate = LocalDateTime.ofInstant(endDate.toInstant(), zone).toLocalDate();
            String personName = HRObjectUtils.isEmpty(erManFile) ? "" : erManFile.getString("person.name");
            return ValidateResult.unPass(ValidateResultEnums.ENDPARTTIME.getDesc(personName,localDate.toString()));
        }
        return ValidateResult.pass();
    }
}
