/*
 * Checks DispchFileHelper on labor-dispatch persons. It covers quit bills made from quit data, the
 * isCanOperate gate that blocks a file once its dispatch is ended or being ended, the export rows
 * of dispatch files and the header labels of a bill form. Staff builds a person with employee,
 * relation and post records; tables adds the person, ER file and a new org for the primary post.
 * setUp clears the store, installs a fresh request context and adds a primary ER file type for
 * labor relation type 101020.
 */
package kd.hr.hers.business.file.helper;

import static kd.hr.hers.business.file.dataservice.person.PersonTables.sql;
import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.ORM;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Dispatch quit bills, the dispatch file export, header and operability. */
class DispchFileHelperTest {
    private final DispchFileHelper helper = DispchFileHelper.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
        RequestContext.set(new RequestContext());
        // A primary ER file type for labor relation type 101020 with priority 1.
        Rows.put("hers_erfiletype", "isprimary", "1", "laborreltype", 101020L, "priority", 1L);
    }

    /** The person's file and ER file, the primary post moved to a new org "Org" + person; gives org, ER file and post ids. */
    static long[] tables(Staff staff) {
        // One generated id serves both as the post's admin org and as the FID of the org row
        // inserted by SQL below.
        long org = ORM.Store.nextId();
        Rows.put("hers_person", "id", staff.person, "number", "N" + staff.person, "name", "Ann");
        Rows.put("hers_pernontsprop", "person", staff.person, "gender", "2");
        // Loads the post that Staff created and points it at the new org before saving it back.
        DynamicObject post = Rows.get("hers_empposorgrel", staff.pos);
        post.set("adminorg", org);
        post.set("isinsystem", "1");
        ORM.Store.save("hers_empposorgrel", post);
        sql("INSERT INTO T_HAOS_ADMINORG (FID) VALUES (?)", org);
        // The org is named "Org" + person id under zh_CN, which the export row and the department
        // label expect.
        sql("INSERT INTO T_HAOS_ADMINORG_L (FID, FLOCALEID, FNAME) VALUES (?, 'zh_CN', ?)", org, "Org" + staff.person);
        long file = Rows.put("hers_ermanfile", "employee", staff.employee, "person", staff.person, "startdate", START);
        // Returns {org, file, post}; callers read index 0 or 1.
        return new long[] {org, file, staff.pos};
    }

    /**
     * Quit data whose last work day is the day before the expected quit date, both converted by
     * day().
     */
    static Map<String, Object> quit(Staff staff, LocalDate day) {
        Map<String, Object> data = new HashMap<>();
        data.put("person", staff.person);
        data.put("expectquitdate", day(day.toString()));
        data.put("lastworkdate", day(day.minusDays(1).toString()));
        return data;
    }

    /**
     * Returns the person's first quit apply bill; it assumes at least one exists.
     */
    static DynamicObject applyOf(Staff staff) {
        return rows("hers_quitapplybill", "person", staff.person).get(0);
    }

    @Test
    void futureAndPastDispatchQuitsAreFiledPendingOrEffective() {
        Staff a = new Staff();
        Staff b = new Staff();
        // Each person gets an effective dispatch record with labdispchstatus "0".
        long dispatchA = a.effective("hers_emplabdispch", "employee", a.employee, "labdispchstatus", "0");
        long dispatchB = b.effective("hers_emplabdispch", "employee", b.employee, "labdispchstatus", "0");
        long org = tables(a)[0];
        // Person a quits ten days from now and b on 2024-05-01, a past date, so one quit stays
        // pending and the other takes effect.
        helper.generateQuitBill(quit(a, LocalDate.now().plusDays(10)));
        helper.generateQuitBill(quit(b, LocalDate.of(2024, 5, 1)));

        DynamicObject applyA = applyOf(a);
        // The pending quit has quitstatus 3, quit type 103010, and bemployee set to a's employee
        // id.
        assertEquals("3 103010 " + a.employee, applyA.getString("quitstatus") + " " + applyA.getLong("prequittype")
            + " " + applyA.getLong("bemployee"));
        assertEquals(org, applyA.getLong("expectdep"));
        // A pending quit leaves all seven of a's records at "1,0"; the past quit turns all of b's
        // to "2,1".
        assertEquals("1,0 1,0 1,0 1,0 1,0 1,0 1,0", a.states());
        assertEquals("1,0", states("hers_emplabdispchhis", dispatchA));
        assertEquals("4", applyOf(b).getString("quitstatus"));
        assertEquals("2,1 2,1 2,1 2,1 2,1 2,1 2,1", b.states());
        // The effective quit also sets b's dispatch status to "1", sets the labor relation status
        // to 30103010 and adds a transaction bill with audit status C and quitstatus 4, but no
        // quit file.
        assertEquals("1", Rows.get("hers_emplabdispch", dispatchB).getString("labdispchstatus"));
        assertEquals(30103010L, Rows.get("hers_empentrel", b.entrel).getLong("laborrelstatus"));
        DynamicObject bill = rows("hers_quittransactionbill", "apply", applyOf(b).getLong("id")).get(0);
        assertEquals("C 4", bill.getString("auditstatus") + " " + bill.getString("quitstatus"));
        assertTrue(rows("hers_quitfile").isEmpty());

        // An open quit apply blocks a; the result carries the reason and the last work day in
        // milliseconds.
        Map<String, Object> blocked = helper.isCanOperate(a.person, 0L);
        assertEquals(Boolean.FALSE, blocked.get("iscanoperate"));
        assertEquals("该劳务派遣档案已操作终止派遣", blocked.get(DispchFileHelper.KEY_REASON));
        assertEquals(applyA.getDate("lastworkdate").getTime(), blocked.get(DispchFileHelper.KEY_LASTWORKDAY));
        // An ER file with status "-1" is blocked with its own reason, while person 1 with no file
        // id is operable.
        long ended = Rows.put("hers_ermanfile", "status", "-1");
        assertEquals("该劳务派遣档案已结束", helper.isCanOperate(1L, ended).get(DispchFileHelper.KEY_REASON));
        assertEquals(Boolean.TRUE, helper.isCanOperate(1L, 0L).get("iscanoperate"));

        // A quit apply with status 3 but no dates still blocks, and no last work day is returned.
        Rows.put("hers_quitapplybill", "person", 77L, "quitstatus", "3");
        Map<String, Object> noDates = helper.isCanOperate(77L, 0L);
        assertEquals(Boolean.FALSE, noDates.get("iscanoperate"));
        assertNull(noDates.get(DispchFileHelper.KEY_LASTWORKDAY));
    }

    @Test
    void exportAndHeaderReadThePersonsPrimaryPost() {
        Staff a = new Staff();
        long file = tables(a)[1];
        // The dispatch row is inserted by SQL with status "0", which the export shows as
        // DISPCHSTATUS "0".
        sql("INSERT INTO T_HERS_EMPLABDISPCH (FEMPLOYEEID, FLABDISPCHSTATUS) VALUES (?, '0')", a.employee);
        // The export takes an array of ER file ids; each row carries its file id back in ERMANID.
        List<Map<String, Object>> rows = helper.getExcelInfo(new Object[] {file}, null);
        assertEquals(1, rows.size());
        assertEquals("Ann Org" + a.person + " 0", rows.get(0).get("PERSONNAME") + " " + rows.get(0).get("ADMINORGNAME")
            + " " + rows.get(0).get("DISPCHSTATUS"));
        assertEquals(file, rows.get(0).get("ERMANID"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_emplabdispch");
        IFormView view = new IFormView(parameter);
        // The non-major credential is added first, so showing ID-MAIN shows that the label takes
        // the major one.
        Rows.put("hers_percre", "person", a.person, "number", "P-OLD", "ismajor", "0");
        Rows.put("hers_percre", "person", a.person, "number", "ID-MAIN", "ismajor", "1");
        helper.setBaseInfoByBill(view, a.person);
        assertEquals("Ann", ((Label) view.getControl("personname")).getText());
        assertEquals("ID-MAIN", ((Label) view.getControl("certificatenumber")).getText());
        assertEquals("入场部门：Org" + a.person, ((Label) view.getControl("lbldepartment")).getText());
        // Gender "2" shows the female mark and hides the male one.
        assertFalse(view.isVisible("male"));
        assertTrue(view.isVisible("female"));
        // The start work date in the model equals the ER file start date START.
        assertEquals(START, view.getModel().getValue("startworkdate"));
    }
}
