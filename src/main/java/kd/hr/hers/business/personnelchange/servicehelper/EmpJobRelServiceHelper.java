/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.hr.hers.business.personnelchange.servicehelper;

public class EmpJobRelServiceHelper {

}
