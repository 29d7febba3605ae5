/*
 * Exercises the quit helpers against the in-memory Rows store. ChgOrgHelper moves quit employees
 * into a new after-quit org version, QuitMsgHelper sends approval and finish messages,
 * QuitTransactCollaHelper fills embedded quit pages, QuitMobileHelper chooses the mobile form to
 * open, and QuitValidateHelper checks quit dates. The tests seed rows with Rows.put, call one
 * helper, and read the results back through Rows.get or rows. setUp runs before every test so that
 * rows and the request context from one test never reach the next.
 */
package kd.hr.hers.business.quit;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hers.business.quit.mob.QuitMobileHelper;
import kd.hr.hers.business.quit.validator.QuitValidateHelper;
import kd.hr.hers.testutil.Rows;

/** Org after quit, quit messages, quit pages, mobile entry and quit checks. */
class QuitHelpersTest {
    @BeforeEach
    void setUp() {
        // Message and version counts asserted below, such as exactly three messages, assume the
        // store starts empty for this test.
        Rows.reset();
        // The helpers read the current request context, so every test installs a fresh one.
        RequestContext.set(new RequestContext());
    }

    @Test
    void quitEmployeesAreMovedToAnotherOrgFromTheirQuitFiles() {
        // ChgOrgHelper is used through its singleton for the whole test.
        ChgOrgHelper helper = ChgOrgHelper.getInstance();
        long[] files = new long[2];
        // Builds two quitters: employee E0 in org 31 effective 2024-03-01 for person 600, and E1
        // in org 32 effective 2024-03-02 for person 601.
        for (int i = 0; i < 2; i++) {
            long employee = Rows.put("hers_employee", "empnumber", "E" + i);
            Map<String, Object> quit = new HashMap<>();
            quit.put("aemployee", employee);
            quit.put("badminorg", 31L + i);
            quit.put("effectdate", day("2024-03-0" + (i + 1)));
            quit.put("person", 600L + i);
            // Writes the after-quit org version for the employee first; the quit file row added
            // next points at the same employee, which lets getQuitFileById find its org.
            helper.generateAndEffectChgOrg(quit);
            files[i] = Rows.put("hers_quitfile", "employee", employee, "effectdate", day("2024-03-0" + (i + 1)), "person", 600L + i);
        }
        // The quit file ids are passed in insertion order, and the assertions expect the results
        // in that same order.
        List<Map<String, Object>> quitters = helper.getQuitFileById(Arrays.asList(files[0], files[1]));
        // The adminorg on each result comes from the after-quit org version written by
        // generateAndEffectChgOrg, not from the quit file row, which has no org.
        assertEquals(Arrays.asList(31L, 32L), Arrays.asList(quitters.get(0).get("adminorg"), quitters.get(1).get("adminorg")));
        assertEquals("E1", quitters.get(1).get("empnumber"));

        // Groups the quitters against target org 32 and date 2024-03-15. File 0 (org 31, effective
        // 2024-03-01) lands in "behinddate". File 1 is already in org 32 and lands in "sameorg",
        // even though its effect date is also earlier than 2024-03-15.
        Map<String, List<Map<String, Object>>> groups = helper.getCheckChgInfo(quitters, 32L, day("2024-03-15"));
        assertEquals(quitters.get(0), groups.get("behinddate").get(0));
        assertEquals(quitters.get(1), groups.get("sameorg").get(0));
        Map<String, Object> change = new HashMap<>();
        change.put("affiliateadminorg", 32L);
        change.put("operatedate", day("2024-03-15"));
        // Only quitter 0 is expected to change. Its version for org 31 is closed and a new version
        // for org 32 starts on the operate date.
        helper.saveAndEffectWithQuitFile(groups, change);
        List<DynamicObject> versions = rows("hers_aftadminorghis", "employee", quitters.get(0).get("employee"));
        // The old version ends with datastatus 2 and org 31, and the new one has datastatus 1 and
        // org 32.
        assertEquals("2 31,1 32", versions.get(0).getString("datastatus") + " " + versions.get(0).getLong("affiliateadminorg")
            + "," + versions.get(1).getString("datastatus") + " " + versions.get(1).getLong("affiliateadminorg"));
        assertEquals(day("2024-03-15"), versions.get(1).getDate("bsed"));
        // The islastversion flag moves from the old version to the new one, so only one version is
        // current.
        assertEquals("0,1", versions.get(0).getString("islastversion") + "," + versions.get(1).getString("islastversion"));
    }

    @Test
    void approvalAndFinishMessagesGoToTransactorsAndSuperiors() {
        long[] applies = new long[2];
        // The lead is registered as leader of org 31, the org of both persons' primary relations,
        // so superior messages resolve to this person.
        long lead = Rows.put("hers_person", "name", "Lead");
        Rows.put("haos_adminorgleader", "adminorg", 31L, "person", lead);
        long transact = 0L;
        for (int i = 0; i < 2; i++) {
            long person = Rows.put("hers_person", "name", "P" + i, "number", "N" + i);
            long employee = Rows.put("hers_employee", "person", person);
            // The relation row is primary and has businessstatus "1", which links each employee to
            // org 31 and so to the lead.
            Rows.put("hers_empposorgrel", "employee", employee, "isprimary", "1", "businessstatus", "1", "adminorg", 31L);
            applies[i] = Rows.put("hers_quitapplybill", "person", person);
            long bill = Rows.put("hers_quittransactionbill", "apply", applies[i], "person", person, "bemployee", employee);
            // Keeps the transaction bill of the first person only, so all collaboration rows below
            // belong to P0.
            transact = i == 0 ? bill : transact;
        }
        long colla = Rows.put("hers_quitcolla", "quittransactentry", transact, "transactor", 701L);
        Rows.put("hers_quitcolla", "quittransactentry", transact, "transactor", 702L);
        // Transactor 701 is added twice, and the message asserted below lists it once.
        Rows.put("hers_quitcolla", "quittransactentry", transact, "transactor", 701L);
        QuitMsgHelper.getInstance().sendApproveMsg(new DynamicObject[] {Rows.get("hers_quitapplybill", applies[0]),
            Rows.get("hers_quitapplybill", applies[1])});
        List<DynamicObject> messages = rows("bos_message");
        // Two apply bills give three messages: P0's transactor message, one message to the lead,
        // and P1's plain approval message.
        assertEquals(3, messages.size());
        // The transactor ids are joined with commas in first-seen order, without the duplicate.
        assertEquals("701,702", messages.get(0).getString("userids"));
        assertEquals("P0（N0）离职申请审批通过，请处理离职协作任务。", messages.get(0).getString("content"));
        assertEquals(String.valueOf(lead), messages.get(1).getString("userids"));
        assertEquals("P1（N1）离职申请审批通过。", messages.get(2).getString("content"));

        // P2 has a transaction bill but no apply bill and no pos-org relation row.
        long idle = Rows.put("hers_person", "name", "P2", "number", "N2");
        long idleBill = Rows.put("hers_quittransactionbill", "person", idle, "bemployee", Rows.put("hers_employee", "person", idle));
        long idleColla = Rows.put("hers_quitcolla", "quittransactentry", idleBill, "transactor", 701L);
        // Only P0's collaboration row produces a message; P2's row adds none, so the count grows
        // from three to four.
        QuitMsgHelper.getInstance().sendTransacFinishMsg(new DynamicObject[] {Rows.get("hers_quitcolla", idleColla),
            Rows.get("hers_quitcolla", colla)});
        messages = rows("bos_message");
        assertEquals("P0（N0）已完成离职办理事宜。", messages.get(3).getString("content"));
        assertEquals(4, messages.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void quitPagesShowTheApplierTheHrOrgAndTheQuitTypeGroup() {
        // The group name is an OrmLocaleValue, and the page label is expected to show its text.
        long group = Rows.put("hpbs_quittypegroup", "name", new OrmLocaleValue("主动离职"));
        DynamicObject bill = Rows.get("hers_quittransactionbill", Rows.put("hers_quittransactionbill",
            "applier", Rows.put("bos_user", "name", "Ann"), "org", Rows.put("bos_org", "name", "HR"),
            "quittype", Rows.put("hpbs_quittype", "name", "Own", "group", group)));
        // One view is reused for both embeds; getShownForm returns the form shown most recently.
        IFormView view = new IFormView(new FormShowParameter());
        QuitTransactCollaHelper.embedFormView(bill, "flex", "hers_quitbillinfo", view);
        // embedFormView passes the bill's data to the embedded form as the "datatransfer" custom
        // parameter.
        Map<String, Object> sent = (Map<String, Object>) view.getShownForm().getCustomParam("datatransfer");
        // The applier's user name and the bill's org name arrive as appliername and hrbu.
        assertEquals("Ann/HR", sent.get("appliername") + "/" + sent.get("hrbu"));
        QuitTransactCollaHelper.embedFormView(bill, "flex", "hers_quitinfo", view);
        sent = (Map<String, Object>) view.getShownForm().getCustomParam("datatransfer");
        // pageDataInit reads the transferred map and writes labels on the view; quitmaintype shows
        // the name of the quit type's group rather than the quit type's own name.
        QuitTransactCollaHelper.pageDataInit(sent, view.getModel(), view);
        assertEquals("主动离职", ((Label) view.getControl("quitmaintype")).getText());
    }

    /**
     * Builds a view whose parameter carries the person, lets enterQuitApply choose and show a
     * form, and returns the view so the caller can inspect the shown form.
     */
    private static IFormView mobile(long person) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("person", person);
        IFormView view = new IFormView(parameter);
        QuitMobileHelper.getInstance().enterQuitApply(view);
        return view;
    }

    @Test
    void mobileEntryOpensTheFormThatTheBillsCallFor() {
        QuitMobileHelper helper = QuitMobileHelper.getInstance();
        // With no apply bill for person 801, the entry form is hers_mobquitchikensoup.
        assertEquals("hers_mobquitchikensoup", mobile(801L).getShownForm().getFormId());
        // A saved bill (applytype "1", auditstatus "A", quitstatus "1") makes entry open that bill
        // for editing.
        long saved = Rows.put("hers_quitapplybill_view", "person", 801L, "applytype", "1", "auditstatus", "A", "quitstatus", "1");
        IFormView edit = mobile(801L);
        assertEquals("hers_quitapplybillmob", edit.getShownForm().getFormId());
        // The edit form is a BillShowParameter whose primary key is the saved bill's id.
        assertEquals(saved, ((BillShowParameter) edit.getShownForm()).getPkId());
        // The process instance is matched by a business key equal to the bill id as a string, and
        // Rows.put returns the new row's id for the comparison.
        assertEquals(Rows.put("wf_processinstance", "businesskey", String.valueOf(saved)), helper.getWfprocInstId(String.valueOf(saved)));
        // The same person gives true or false depending on the flag, so the flag selects which
        // bill states count as in process.
        assertTrue(helper.isBillInProcess(801L, true));
        assertFalse(helper.isBillInProcess(801L, false));
        // Adding a second bill with auditstatus "C" and quitstatus "2" switches entry to the list
        // form. That form still carries the first bill's id under SAVEBILL_ID.
        Rows.put("hers_quitapplybill_view", "person", 801L, "applytype", "1", "auditstatus", "C", "quitstatus", "2");
        IFormView list = mobile(801L);
        assertEquals("hers_quitapplylistshowmob", list.getShownForm().getFormId());
        assertEquals(String.valueOf(saved), list.getShownForm().getCustomParam(QuitMobileHelper.SAVEBILL_ID));
        // Person 802 has a bill with applytype "2" and auditstatus "B", which routes entry to the
        // in-process tips form.
        Rows.put("hers_quitapplybill_view", "person", 802L, "applytype", "2", "auditstatus", "B", "quitstatus", "1");
        assertEquals("hers_quitinprocesstips", mobile(802L).getShownForm().getFormId());

        // Two active relations for person 801 start on different dates; queryEmpentrel is expected
        // to return a single one whose status name matches the assertion.
        Rows.put("hers_empentrel", "person", 801L, "businessstatus", "1", "laborrelstatus", 10102010L, "startdate", day("2020-01-01"));
        Rows.put("hers_empentrel", "person", 801L, "businessstatus", "1", "laborrelstatus", 10102020L, "startdate", day("2022-01-01"));
        assertEquals("正式", helper.queryEmpentrel(801L).getString("laborrelstatus.name"));
    }

    @Test
    void quitDateMustFollowTheEntryAndAnyPartTimePost() {
        QuitValidateHelper helper = QuitValidateHelper.getInstance();
        long org = Rows.put("haos_adminorg", "name", "Sales");
        long position = Rows.put("hbss_position", "name", "Clerk");
        // A primary relation with postype 1010, starting 2024-01-10, in org Sales on position
        // Clerk.
        Rows.put("hers_empposorgrel", "person", 901L, "postype", 1010L, "businessstatus", "1", "adminorg", org,
            "position", position, "startdate", day("2024-01-10"));
        assertEquals(QuitValidateHelper.VALI_PASS, helper.validateQuitDate(day("2024-06-01"), 901L));
        // A quit date equal to the start date already fails, so the quit date must be strictly
        // later. The message names the post as org-position plus its start date.
        String early = helper.validateQuitDate(day("2024-01-10"), 901L);
        assertTrue(early.contains("主任职【Sales-Clerk】的开始日期【2024-01-10】"), early);
        // A relation with postype 1020 ending 2024-07-01 is reported as a part-time post. From now
        // on, the quit date must also come after that end date.
        Rows.put("hers_empposorgrel", "person", 901L, "postype", 1020L, "businessstatus", "2", "adminorg", org,
            "position", position, "startdate", day("2024-02-01"), "enddate", day("2024-07-01"));
        assertTrue(helper.validateQuitDate(day("2024-06-01"), 901L).contains("兼职【Sales-Clerk】的结束日期【2024-07-01】"));
        // 2024-07-02 is the first day after the part-time end date, and it passes.
        assertEquals(QuitValidateHelper.VALI_PASS, helper.validateQuitDate(day("2024-07-02"), 901L));

        // Person 902 has no part-time end bill, so the check passes.
        assertEquals(QuitValidateHelper.VALI_PASS, helper.validateParttimeEnd(902L));
        // A part-time end bill with partendstatus "0" makes the check fail, and the failure
        // message contains the bill's end date.
        Rows.put("hers_parttimeendbill", "bemployee", 902L, "partendstatus", "0", "enddate", day("2024-05-31"));
        assertTrue(helper.validateParttimeEnd(902L).contains("【2024-05-31】"));
    }
}
