/*
 * Static factory that returns a new EmpFileValidateFacade on every call.
 */
package kd.hr.hers.business.file.factory;

import kd.hr.hers.business.file.facade.EmpFileValidateFacade;

public abstract class EmpFileValidateFactory{	   
	public static EmpFileValidateFacade getEmpFileValidateFacade(){
		return new EmpFileValidateFacade();
	}
}
