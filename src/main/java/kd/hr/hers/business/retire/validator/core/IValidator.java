/*
 * Contract that ValidateExecutor calls on each validator in its list.
 */
package kd.hr.hers.business.retire.validator.core;

/**
 * 校验接口
 */
public interface IValidator<T> {

    ValidateResult doValidate(T data);

}
