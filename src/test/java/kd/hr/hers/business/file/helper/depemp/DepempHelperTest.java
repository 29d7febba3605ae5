/*
 * Checks that setDepempData reads the person already set on a model and sets depemp to that
 * person's hers_depemp row.
 */
package kd.hr.hers.business.file.helper.depemp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hers.testutil.Rows;

class DepempHelperTest {
    @Test
    void thePersonsDepempIsSetOnTheModel() {
        Rows.reset();
        long person = Rows.put("hers_person", "name", "A");
        long other = Rows.put("hers_person", "name", "B");
        // Another person's depemp is stored first, so a lookup that ignored the person would pick
        // the wrong row.
        Rows.put("hers_depemp", "person", other);
        long depemp = Rows.put("hers_depemp", "person", person);
        IDataModel model = new IFormView(new FormShowParameter()).getModel();
        model.setValue("person", Rows.get("hers_person", person));
        DepempHelper.setDepempData(model);
        assertEquals(depemp, model.getValue("depemp"));
    }
}
