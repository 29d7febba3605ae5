/*
 * Tests the intern file helper against staff seeded by the Staff fixture and the helpers imported
 * from other test classes. Quit bills are generated for a future and a past quit date: the future
 * one stays pending, and the past one takes effect at once and ends the internship. The resulting
 * states decide whether isCanOperate lets the file be changed. A second test reads a person's
 * primary post for the Excel export and for the bill header labels.
 */
package kd.hr.hers.business.file.helper;

import static kd.hr.hers.business.file.helper.DispchFileHelperTest.*;
import static kd.hr.hers.business.file.dataservice.person.PersonTables.sql;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Intern quit bills, the intern export, header and operability. */
class IntShpFileHelperTest {
    private final IntShpFileHelper helper = IntShpFileHelper.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
        // Gives the code under test a request context on the current thread.
        RequestContext.set(new RequestContext());
        Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 101020L, "priority", 1L);
    }

    @Test
    void futureAndPastInternQuitsAreFiledPendingOrEffective() {
        Staff a = new Staff();
        Staff b = new Staff();
        long internA = a.effective("hers_empintshp", "employee", a.employee, "intshpstatus", "1");
        long internB = b.effective("hers_empintshp", "employee", b.employee, "intshpstatus", "1");
        // Quit ten days ahead for a, and in the past for b; the outcomes below differ only by that
        // date.
        helper.generateQuitBill(quit(a, LocalDate.now().plusDays(10)));
        helper.generateQuitBill(quit(b, LocalDate.of(2024, 5, 1)));

        // A future quit leaves the apply at quitstatus 3 with prequittype 102010. All seven state
        // pairs of a stay at "1,0", including the intern version's.
        assertEquals("3 102010", applyOf(a).getString("quitstatus") + " " + applyOf(a).getLong("prequittype"));
        assertEquals("1,0 1,0 1,0 1,0 1,0 1,0 1,0", a.states());
        assertEquals("1,0", states("hers_empintshphis", internA));
        assertEquals("4", applyOf(b).getString("quitstatus"));
        // The past quit takes effect at once: the apply is at 4 and every state pair of b reads
        // "2,1".
        assertEquals("2,1 2,1 2,1 2,1 2,1 2,1 2,1", b.states());
        DynamicObject intern = Rows.get("hers_empintshp", internB);
        // The ended internship has status 0 and a length in days from its start through the day
        // before the quit date. Both ends are counted, hence the +1 on ChronoUnit.DAYS.between.
        assertEquals("0 " + (ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), LocalDate.of(2024, 4, 30)) + 1),
            intern.getString("intshpstatus") + " " + intern.getLong("intshplength"));
        DynamicObject bill = rows("hers_quittransactionbill", "apply", applyOf(b).getLong("id")).get(0);
        // The generated quit transaction bill is already audited (C), with the same quitstatus 4.
        assertEquals("C 4", bill.getString("auditstatus") + " " + bill.getString("quitstatus"));

        Map<String, Object> blocked = helper.isCanOperate(b.person);
        assertEquals("false 该实习生档案已实习结束", blocked.get("iscanoperate") + " " + blocked.get("reason"));
        assertEquals("该实习生档案已操作终止实习", helper.isCanOperate(a.person).get("reason"));
        // Person 1 has no intern file, so nothing blocks it.
        assertEquals(Boolean.TRUE, helper.isCanOperate(1L).get("iscanoperate"));
    }

    @Test
    void exportAndHeaderReadThePersonsPrimaryPost() {
        Staff a = new Staff();
        // The third id from tables is the post relation passed to the export.
        long rel = tables(a)[2];
        // Writes the intern row straight through SQL with status 1 and the agreement flag set.
        sql("INSERT INTO T_HERS_EMPINTSHP (FEMPLOYEEID, FINTSHPSTATUS, FISAGREEMENT) VALUES (?, '1', '1')", a.employee);
        List<Map<String, Object>> rows = helper.getExcelInfo(new Object[] {rel});
        assertEquals(1, rows.size());
        // One export row joins the person's name, the org name, the intern status and the post
        // relation id.
        assertEquals("Ann Org" + a.person + " 1 " + rel, rows.get(0).get("PERSONNAME") + " " + rows.get(0).get("ADMINORGNAME")
            + " " + rows.get(0).get("INTSHPSTATUS") + " " + rows.get(0).get("EMPPOSID"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_empintshp");
        IFormView view = new IFormView(parameter);
        helper.setBaseInfoByBill(view, a.person);
        // Header labels come from the person: number N plus the id, certificate type and number
        // left empty, and only the female marker shown.
        assertEquals("N" + a.person, ((Label) view.getControl("personnumber")).getText());
        assertEquals("/", ((Label) view.getControl("certificatetype")).getText() + "/"
            + ((Label) view.getControl("certificatenumber")).getText());
        assertFalse(view.isVisible("male"));
        assertTrue(view.isVisible("female"));
    }
}
