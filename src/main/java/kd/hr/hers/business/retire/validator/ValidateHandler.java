/*
 * Runs the retirement pre-checks on one bill and returns the first failure message, or an empty
 * string when every check passes. doValidate builds a new collector and six new validators on each
 * call, so no state carries over between bills. ValidateExecutor runs the validators in list order
 * and stops at the first one that fails.
 */
package kd.hr.hers.business.retire.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hers.business.retire.validator.core.IValidator;
import kd.hr.hers.business.retire.validator.core.ValidateExecutor;
import kd.hr.hers.business.retire.validator.impl.SingleResultCollector;
import kd.hr.hers.business.retire.validator.impl.validator.EndParttimeValidator;
import kd.hr.hers.business.retire.validator.impl.validator.ParttimeValidator;
import kd.hr.hers.business.retire.validator.impl.validator.QuitValidator;
import kd.hr.hers.business.retire.validator.impl.validator.RegularValidator;
import kd.hr.hers.business.retire.validator.impl.validator.RetireValidator;
import kd.hr.hers.business.retire.validator.impl.validator.TransferringValidator;

public class ValidateHandler {

    public static String  doValidate(DynamicObject data) {
        // The empty string is the value returned when no validator fails.
        SingleResultCollector singleResultCollector = new SingleResultCollector("");
        QuitValidator quitValidator = new QuitValidator();
        TransferringValidator transferringValidator = new TransferringValidator();
        RegularValidator regularValidator = new RegularValidator();
        ParttimeValidator parttimeValidator = new ParttimeValidator();
        EndParttimeValidator endParttimeValidator = new EndParttimeValidator();
        RetireValidator retireValidator = new RetireValidator();

        // The order of the adds decides which message the user sees: for a person who both has a
        // quit in progress and an existing retirement, only the quit message comes back, because
        // the collector stops the run at the first failure.
        List<IValidator> validators = new ArrayList<>(6);
        validators.add(quitValidator);
        validators.add(transferringValidator);
        validators.add(regularValidator);
        validators.add(parttimeValidator);
        validators.add(endParttimeValidator);
        validators.add(retireValidator);

        ValidateExecutor<String> validateExecutor = new ValidateExecutor<>(validators, singleResultCollector);
        String validateResult = validateExecutor.doValidate(data);
        return validateResult;
    }

}
