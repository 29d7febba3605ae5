/*
 * Keeps only the first failure message and tells the executor to stop once one arrives.
 */
package kd.hr.hers.business.retire.validator.impl;

import kd.hr.hers.business.retire.validator.core.BaseResultCollector;
import kd.hr.hers.business.retire.validator.core.ValidateResult;

public class SingleResultCollector extends BaseResultCollector<String> {

    private boolean continueValidate = true;

    public SingleResultCollector(String resultCollection) {
        super(resultCollection);
    }

    @Override
    public void collection(ValidateResult currentResult) {
        // Passing results leave the stored string untouched, so the initial value survives when
        // every check passes; a failing result needs non-null data, because toString is called on
        // it.
        if (!currentResult.isPass()) {
            //如果有错误，就不需要往下校验了。
            this.continueValidate = false;
            this.setResultCollection(currentResult.getData().toString());
        }
    }

    @Override
    public boolean isContinueValidate() {
        return this.continueValidate;
    }
}
