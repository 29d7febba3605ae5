/*
 * Pass-or-fail outcome of one validator; the constructor is private, so results come only from
 * pass, which carries no data, or from unPass, which carries the failure data such as a message.
 */
package kd.hr.hers.business.retire.validator.core;

public class ValidateResult<T> {

    private boolean pass;
    private T data;

    private ValidateResult(boolean pass, T data) {
        this.pass = pass;
        this.data = data;
    }
    public boolean isPass() {
        return pass;
    }

    public T getData() {
        return data;
    }

    public static ValidateResult pass() {
        return new ValidateResult<>(true, null);
    }

    public static <T> ValidateResult unPass(T data) {
        return new ValidateResult(false, data);
    }

}
