/*
 * Base of a chain of handlers: each subclass checks the shared context in handler and may pass it
 * to nextHandler.
 */
package kd.hr.hers.business.retire.service.handler;

public abstract class BaseBillHandler {

    /**
     * 下一个 Handler
     */
    protected BaseBillHandler nextHandler;

    /**
     * 设置下一个 Handler
     */
    public void setNextHandler(BaseBillHandler handler) {
        nextHandler = handler;
    }

    /**
     * 抽象的业务逻辑处理方法
     *
     */
    public abstract void handler(BillValidateContext ctx);
}
