/*
 * Static factory for the integrity objects. Each call builds a new object, so callers get an
 * IERFileIntegrity backed by ERFileIntegrityImpl, an ERFileIntegrityHelper or an
 * ERFileIntegrityService, with no instance or state shared between calls.
 */
package kd.hr.hers.business.file.factory;

import kd.hr.hers.business.file.helper.ERFileIntegrityHelper;
import kd.hr.hers.business.file.service.integrity.IERFileIntegrity;
import kd.hr.hers.business.file.service.integrity.impl.ERFileIntegrityImpl;
import kd.hr.hers.business.file.service.person.ERFileIntegrityService;

public class ERFileIntegrityFactory {
    public static IERFileIntegrity getERFileIntegrity(){
        return new ERFileIntegrityImpl();
    }
    public  static ERFileIntegrityHelper getERFileIntegrityHelper(){
        return new ERFileIntegrityHelper();
    }
    public static ERFileIntegrityService getERFileIntegrityService(){
        return  new ERFileIntegrityService();
    }
}
