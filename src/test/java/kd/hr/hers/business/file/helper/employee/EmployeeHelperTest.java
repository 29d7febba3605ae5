/*
 * Checks that setEmployeeData reads the person on a model and sets employee to that person's row
 * with businessstatus "1".
 */
package kd.hr.hers.business.file.helper.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hers.testutil.Rows;

class EmployeeHelperTest {
    @Test
    void thePersonsEmployeeInForceIsSetOnTheModel() {
        Rows.reset();
        long person = Rows.put("hers_person", "name", "A");
        // Two decoys surround the expected row: an earlier employee of the same person with
        // businessstatus "0", and below it an active employee of another person.
        Rows.put("hers_employee", "person", person, "businessstatus", "0");
        long employee = Rows.put("hers_employee", "person", person, "businessstatus", "1");
        Rows.put("hers_employee", "person", Rows.put("hers_person", "name", "B"), "businessstatus", "1");
        IDataModel model = new IFormView(new FormShowParameter()).getModel();
        model.setValue("person", Rows.get("hers_person", person));
        EmployeeHelper.setEmployeeData(model);
        assertEquals(employee, model.getValue("employee"));
    }
}
