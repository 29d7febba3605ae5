/*
 * Checks two form helpers on a stub view. getExtendFormKey resolves an extension form to the
 * number of its parent through the parentid of bos_formmeta. showRelatedPageInContainer opens an
 * entity's list inside the view's container panel and passes the view's person along.
 */
package kd.hr.hers.business.file.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hers.testutil.Rows;

class FormHelpersTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Builds a view for formId whose show parameter carries person 8, which the embedded list must
     * pass on.
     */
    private static IFormView view(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("person", 8L);
        return new IFormView(parameter);
    }

    @Test
    void extendedFormsParentAndEmbeddedList() {
        long base = Rows.put("bos_formmeta", "number", "hers_personfile");
        Rows.put("bos_formmeta", "number", "hers_personfile_ext", "parentid", base);
        // A second base and extension pair checks that each form finds its own parent.
        Rows.put("bos_formmeta", "number", "hers_other_ext", "parentid", Rows.put("bos_formmeta", "number", "hers_other"));
        assertEquals("hers_personfile", HERSPageHelper.getExtendFormKey(view("hers_personfile_ext")));
        assertEquals("hers_other", HERSPageHelper.getExtendFormKey(view("hers_other_ext")));

        IFormView view = view("hers_personfile");
        PageImplantHelper.showRelatedPageInContainer("hers_perbankcard", view);
        ListShowParameter list = (ListShowParameter) view.getShownForm();
        assertEquals("hers_perbankcard", list.getBillFormId());
        assertEquals("hr_list", list.getFormId());
        assertEquals(ShowType.InContainer, list.getOpenStyle().getShowType());
        assertEquals("pageimplantpanel", list.getOpenStyle().getTargetKey());
        // The list gets type=list added next to the person copied from the parent view.
        assertEquals("{type=list, person=8}", list.getCustomParams().toString());
    }
}
