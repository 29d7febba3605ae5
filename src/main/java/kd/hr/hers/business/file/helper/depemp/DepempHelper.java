/*
 * Writes into the model's depemp field the id of the hers_depemp record for the model's person.
 * The person must be set and such a record must exist, since neither is checked for null.
 */
package kd.hr.hers.business.file.helper.depemp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DepempHelper {

  public static void setDepempData(IDataModel model) {
    DynamicObject person = (DynamicObject) model.getValue("person");
    Long personId = (Long) person.get("id");

    HRBaseServiceHelper depempHelper = new HRBaseServiceHelper("hers_depemp");
    DynamicObject dynamicObject =
        depempHelper.queryOne(new QFilter[] {new QFilter("person", "=", personId)});

    Long depempId = (Long) dynamicObject.get("id");
    model.setValue("depemp", depempId);
  }
}
