/*
 * Holds the result that an executor builds up while validators run; subclasses decide how each
 * ValidateResult changes it and when validation should stop.
 */
package kd.hr.hers.business.retire.validator.core;

import java.util.Collection;

/**
 * 返回值收集器
 * @param <T> 待收集结果
 */
public abstract class BaseResultCollector<T> {

    private T resultCollection;

    public BaseResultCollector(T resultCollection) {
        this.resultCollection = resultCollection;
    }

    /**
     * 收集结果
     */
    public abstract void collection(ValidateResult currentResult);

    /**
     * 外部调用获取结果
     */
    public final T getResultCollection() {
        return this.resultCollection;
    }

    /**
     * 设置结果，不允许为集合类型
     */
    public final void setResultCollection(T data) {
        // Only this setter rejects collections; the constructor stores whatever it is given, and
        // both getters return the same field.
        if (data instanceof Collection) {
            throw new IllegalArgumentException("Cant set resultCollection to Collection Type");
        }
        this.resultCollection = data;
    }

    /**
     * 判断是否继续校验
     */
    public abstract boolean isContinueValidate();

    /**
     * 获取当前结果
     */
    public final T getCurrentResultCollection () {
        return resultCollection;
    }


}
