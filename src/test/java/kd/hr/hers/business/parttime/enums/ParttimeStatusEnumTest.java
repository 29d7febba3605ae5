/*
 * Sets a part-time bill form's status label and icon through the status enum, then reads back the
 * text, colour, icon class and hover tip.
 */
package kd.hr.hers.business.parttime.enums;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Vector;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hers.business.personnelchange.Staff;

/** The status label and icon of a part-time bill form. */
class ParttimeStatusEnumTest {
    @Test
    void statusShowsItsNameColourAndIconAndADraftTellsWhenItTakesEffect() {
        IFormView view = new IFormView(new FormShowParameter());
        // The effect date is what the draft status's tip reports.
        view.getModel().setValue("effectdate", Staff.day("2024-03-01"));
        LabelAp label = new LabelAp();
        // Draft "A" gives grey text, the pending icon class and a hover tip naming the effect date
        // in year, month and day.
        ParttimeStatusEnum.valueOf("A").handle(view, view.getModel(), label);
        Map<String, Object> shown = label.createControl();
        assertEquals("暂存 #333333", shown.get("name") + " " + shown.get("foreColor"));
        assertEquals("kdfont kdfont-daitijiao", view.getControlMetadata("vectorap").get("fontClass"));
        Vector icon = view.getControl("vectorap");
        assertEquals("将在2024年03月01日自动生效", icon.getTips().get(0).getContent().getLocaleValue());
        assertEquals("hover", icon.getTips().get(0).getTriggerType());

        // Approved "C" turns the text green and clears the tip that the draft left on the same
        // icon.
        ParttimeStatusEnum.valueOf("C").handle(view, view.getModel(), label);
        assertEquals("审批通过 #26B175", label.createControl().get("name") + " " + label.createControl().get("foreColor"));
        assertTrue(((Vector) view.getControl("vectorap")).getTips().isEmpty());
    }
}
