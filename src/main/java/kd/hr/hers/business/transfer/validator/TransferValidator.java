/*
 * Declares an empty validator class with no members or behavior.
 */
package kd.hr.hers.business.transfer.validator;

public class TransferValidator {
}
