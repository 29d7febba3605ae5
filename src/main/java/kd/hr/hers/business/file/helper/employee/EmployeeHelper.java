/*
 * Writes into the model's employee field the id of the hers_employee record for the model's person
 * whose businessstatus is "1", reading only the id column. The person must be set and such a
 * record must exist, since neither is checked for null.
 */
package kd.hr.hers.business.file.helper.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EmployeeHelper {

  public static void setEmployeeData(IDataModel model) {
    DynamicObject person = (DynamicObject) model.getValue("person");
    Long personId = (Long) person.get("id");

    HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hers_employee");
    QFilter filter = new QFilter("person", "=", personId);
    QFilter businessStatusFilter = new QFilter("businessstatus", "=", "1");
    filter.and(businessStatusFilter);
    DynamicObject dynamicObject = employeeHelper.queryOriginalOne("id", new QFilter[] {filter});

    Long employeeId = (Long) dynamicObject.get("id");
    model.setValue("employee", employeeId);
  }
}
