/*
 * Gives validators a single validate hook; doValidate forwards to it and returns its result
 * unchanged.
 */
package kd.hr.hers.business.retire.validator.core;

public abstract class BaseValidator<T> implements IValidator<T> {

    /**
     * 业务校验
     */
    public abstract ValidateResult validate(T data);

    @Override
    public ValidateResult doValidate(T data) {
        ValidateResult validateResult = validate(data);
        return validateResult;
    }
}
