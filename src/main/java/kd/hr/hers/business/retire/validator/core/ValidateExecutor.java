/*
 * Runs validators in list order, hands each result to the collector and asks the collector after
 * every step whether to go on.
 */
package kd.hr.hers.business.retire.validator.core;

import java.util.Iterator;
import java.util.List;

/**
 * 校验执行者
 */
public class ValidateExecutor<T> {

    private List<IValidator> validators;

    private BaseResultCollector<T> collector;

    public ValidateExecutor(List<IValidator> validators, BaseResultCollector<T> collector) {
        this.validators = validators;
        this.collector = collector;
    }

    /**
     * The collector is not reset here, so its state from an earlier call on the same executor
     * carries into this one; the value returned is whatever the collector holds when the loop
     * ends.
     */
    public <V> T doValidate(V data) {
        Iterator<IValidator> iterator = validators.iterator();
        while (iterator.hasNext()) {
            IValidator v = iterator.next();
            ValidateResult result = v.doValidate(data);
            collector.collection(result);
            if (!collector.isContinueValidate()) {
                break;
            }
        }
        return collector.getResultCollection();
    }

}
