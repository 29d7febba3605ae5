/*
 * Checks the list data that QuitTransactCollaDbHelper reads for transaction bills and their
 * collaboration rows, after QuitDataOperationService.syncData has created them from apply bills.
 * PackageDataEvent cells are passed to QuitTransactCollaHelper.setListColumnValue, which fills
 * each cell from the query results looked up by row id. A second test moves bills through their
 * quit statuses by effect date and checks the embedded bill page and its status image.
 */
package kd.hr.hers.business.quit;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.quit.service.QuitDataOperationService;
import kd.hr.hers.testutil.Rows;

/** The quit list data that raw SQL reads of the bills syncData wrote; list cells and status writes. */
class QuitListsTest {
    /**
     * A fixed apply date, so quitapplydate reads 2024-03-01. It also serves as a past effect date
     * for the status test.
     */
    private static final Timestamp DAY = Timestamp.valueOf("2024-03-01 10:00:00");
    private final QuitTransactCollaDbHelper db = QuitTransactCollaDbHelper.getInstance();

    /**
     * The row holds nothing but its id, so setListColumnValue must take every value from the maps
     * it is given, keyed by that id.
     */
    static PackageDataEvent cell(String field, long rowId) {
        DynamicObject row = new DynamicObject(null);
        row.set("id", rowId);
        return new PackageDataEvent(new AbstractColumnDesc(field) { }, row);
    }

    @BeforeEach
    void setUp() {
        Rows.reset();
        RequestContext.set(new RequestContext());
    }

    /** An apply bill of the person with collaborators of those names, made a transaction bill by syncData; gives its id. */
    private static long transact(long person, String applyType, String quitStatus, String... collaborators) {
        // The apply bill starts empty and gets its fields one by one from the pairs below; the org
        // is always 1001 and the duration 4.
        DynamicObject apply = new HRBaseServiceHelper("hers_quitapplybill").generateEmptyDynamicObject();
        for (Object[] value : new Object[][] {{"person", person}, {"applytype", applyType}, {"quitstatus", quitStatus},
            {"applydate", DAY}, {"duration", 4}, {"org", 1001L}}) {
            apply.set((String) value[0], value[1]);
        }
        // Each collaborator name adds one sub-entry with sublinkstatus "1" and transactor 8.
        for (String name : collaborators) {
            DynamicObject entry = apply.getDynamicObjectCollection("quitapplysubentry").addNew();
            entry.set("sublinkstatus", "1");
            entry.set("sublinktransactor_id", 8L);
            entry.set("sublinkname", name);
        }
        // saveOne gives the bill its id, which syncData and the lookup below rely on.
        new HRBaseServiceHelper("hers_quitapplybill").saveOne(apply);
        QuitDataOperationService.getInstance().syncData(new DynamicObject[] {apply});
        // syncData creates the transaction bill; the first one linked to this apply bill is
        // returned.
        return Rows.rows("hers_quittransactionbill", "apply", apply.getLong("id")).get(0).getLong("id");
    }

    @Test
    void listDataOfTwoBillsAndTheirCollaborators() {
        long person = Rows.put("hers_person", "name", "Ann", "headsculpture", "a.png");
        // t1 is applytype "2" with two collaborators, and t2 is applytype "3" at quitstatus "3"
        // with none.
        long t1 = transact(person, "2", "1", "IT", "Finance");
        long t2 = transact(person, "3", "3");
        List<DynamicObject> collaRows = Rows.rows("hers_quitcolla", "quittransactentry", t1);
        // c1 and c2 follow the store's row order for t1's collaboration rows.
        long c1 = collaRows.get(0).getLong("id"), c2 = collaRows.get(1).getLong("id");

        List<Map<String, Object>> collas = db.queryQuitCollaByQuitTransactId(t1);
        // The query's row order is not relied on, so the names are sorted before comparing.
        assertEquals(Arrays.asList("Finance", "IT"), Arrays.asList(collas.get(0).get("collaname"), collas.get(1).get("collaname")).stream()
            .sorted().collect(Collectors.toList()));
        assertTrue(db.queryQuitCollaByQuitTransactId(t2).isEmpty());

        Map<Long, Map<String, Object>> bills = db.queryQuitTransactListDataByQuitTransactId(Arrays.asList(t1, t2));
        // Both bills carry duration 4, yet transday is null for t1 (quitstatus "1") and 4 for t2
        // (quitstatus "3").
        assertNull(bills.get(t1).get("transday"));
        // The portrait comes from the person row, and the apply date is formatted as a plain date.
        assertEquals("a.png 2024-03-01", bills.get(t1).get("personportrait") + " " + bills.get(t1).get("quitapplydate"));
        assertEquals(4, bills.get(t2).get("transday"));
        PackageDataEvent status = cell("transactstatus", t2);
        QuitTransactCollaHelper.setListColumnValue(status, bills);
        // The status cell for t2 is turned into its display label.
        assertEquals("待生效", status.getFormatValue());
        PackageDataEvent days = cell("dealduration", t2);
        QuitTransactCollaHelper.setListColumnValue(days, bills);
        // The deal-duration cell shows the raw number of days, 4.
        assertEquals(4, days.getFormatValue());

        Map<Long, Map<String, Object>> rows = db.queryQuitCollaListDataByQuitTransactEntryId(Arrays.asList(c1, c2));
        // Collaboration rows are keyed by their own id and carry the parent transaction bill's
        // billno.
        assertEquals(Rows.get("hers_quittransactionbill", t1).getString("billno"), rows.get(c1).get("billno"));
        // applytype "2" is shown by its label, the same label the page test below expects.
        assertEquals("代办离职", rows.get(c2).get("applytype"));
        PackageDataEvent applier = cell("appliername", c1);
        // The applier map is keyed by the current user's id, which is converted through a string
        // so any id type becomes a long.
        long user = Long.parseLong(String.valueOf(RequestContext.get().getUserId()));
        QuitTransactCollaHelper.setListColumnValue(applier, rows, Collections.singletonMap(user, Collections.singletonMap("appliername", "Ann")));
        assertEquals("Ann", applier.getFormatValue());
        PackageDataEvent duration = cell("duration", c2);
        // No applier data is needed for the duration column, so an empty map is enough.
        QuitTransactCollaHelper.setListColumnValue(duration, rows, Collections.emptyMap());
        // The duration cell must match getDayOfYearDistance of the collaboration row's start date,
        // worked out when the assertion runs.
        assertEquals(QuitTransactCollaHelper.getDayOfYearDistance(collaRows.get(1).getDate("startdate")), duration.getFormatValue());

        // Empty id lists give empty results for both queries.
        assertTrue(db.queryQuitTransactListDataByQuitTransactId(Collections.emptyList()).isEmpty());
        assertTrue(db.queryQuitCollaListDataByQuitTransactEntryId(Collections.emptyList()).isEmpty());
    }

    @Test
    void statusWritesAndPagesOfABill() {
        // Five days from today, so this effect date is always in the future when the test runs.
        java.util.Date future = java.sql.Date.valueOf(LocalDate.now().plusDays(5));
        // A bill at quitstatus "2" and auditstatus "B" with a future effect date and one open
        // collaboration row.
        long bill = Rows.put("hers_quittransactionbill", "quitstatus", "2", "auditstatus", "B", "effectdate", future,
            "applytype", "2", "person", Rows.put("hers_person", "name", "Ann"), "quittype", Rows.put("hpbs_quittype", "name", "Own"));
        // A second bill with a past effect date.
        long other = Rows.put("hers_quittransactionbill", "quitstatus", "2", "effectdate", DAY);
        long colla = Rows.put("hers_quitcolla", "quittransactentry", bill, "collastatus", "1", "startdate", DAY);
        QuitTransactCollaHelper.updateQuitTransactAndQuitCollaQuitStatus(bill);
        QuitTransactCollaHelper.updateQuitTransactAndQuitCollaQuitStatus(other);
        // The future bill moves to quitstatus "3" and auditstatus "C", while the past one moves to
        // quitstatus "4" below.
        assertEquals("3C", Rows.get("hers_quittransactionbill", bill).getString("quitstatus") + Rows.get("hers_quittransactionbill", bill).getString("auditstatus"));
        assertEquals("4", Rows.get("hers_quittransactionbill", other).getString("quitstatus"));
        // The collaboration row of the future bill moves from collastatus "1" to "2".
        assertEquals("2", Rows.get("hers_quitcolla", colla).getString("collastatus"));
        // Passing a future outactualquitdate rewrites the effect date and moves the past bill back
        // from "4" to "3".
        QuitTransactCollaHelper.updateQuitApplyQuitStatus(other, "hers_quittransactionbill",
            Collections.singletonMap("outactualquitdate", future));
        assertEquals(future, Rows.get("hers_quittransactionbill", other).getDate("effectdate"));
        assertEquals("3", Rows.get("hers_quittransactionbill", other).getString("quitstatus"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_quittransactionbill");
        IFormView view = new IFormView(parameter);
        // Embedding on a view whose form id is hers_quittransactionbill sends the person's name in
        // the transfer map.
        QuitTransactCollaHelper.embedFormView(Rows.get("hers_quittransactionbill", bill), "flex", "hers_quitbillinfo", view);
        Map<String, Object> sent = (Map<String, Object>) view.getShownForm().getCustomParam("datatransfer");
        assertEquals("Ann", sent.get("name"));
        QuitTransactCollaHelper.pageDataInit(sent, view.getModel(), view);
        assertEquals("代办离职", ((Label) view.getControl("applytype")).getText());
        assertEquals("Ann", ((Label) view.getControl("name")).getText());
        // Status "4" sets both the status image url and a status text in the control metadata.
        QuitTransactCollaHelper.setQuitStatus(view, "4");
        assertEquals("/icons/pc/other/hr_yrz_24_24.png", ((Image) view.getControl("quitstatusimg")).getUrl());
        assertTrue(String.valueOf(view.getControlMetadata("quitstatustxt")).contains("已离职"));
    }
}
