package kd.hr.hers.business.quit;

import static kd.hr.hers.business.file.dataservice.person.PersonTables.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.ORM;
import kd.hr.hers.testutil.Rows;

/** QT7 quit list data from raw SQL, QT8 list cells and status writes. */
class QuitListsTest {
    private static final Timestamp DAY = Timestamp.valueOf("2024-03-01 10:00:00");
    private final QuitTransactCollaDbHelper db = QuitTransactCollaDbHelper.getInstance();

    static PackageDataEvent cell(String field, long rowId) {
        DynamicObject row = new DynamicObject(null);
        row.set("id", rowId);
        return new PackageDataEvent(new AbstractColumnDesc(field) { }, row);
    }

    @BeforeEach
    void setUp() {
        Rows.reset();
        RequestContext.set(new RequestContext());
        for (String table : new String[] {"T_HERS_QUITTRANSACTBILL", "T_HERS_QUITTRANSACTBILL_A", "T_HERS_QUITCOLLA",
            "T_HERS_QUITCOLLA_L", "T_HERS_QUITAPPLYBILL"}) {
            sql("DELETE FROM " + table);
        }
    }

    @Test
    void listDataOfTwoBillsAndTheirCollaborators() {
        long t1 = ORM.Store.nextId(), t2 = ORM.Store.nextId(), person = ORM.Store.nextId();
        sql("INSERT INTO T_HERS_QUITTRANSACTBILL (FID, FBILLNO, FAPPLYID, FAPPLYDATE, FAPPLYTYPE, FAPPLIERID, FCREATETIME)"
            + " VALUES (?, 'T1', 71, ?, '2', 5, ?), (?, 'T2', 72, ?, '1', 6, ?)", t1, DAY, DAY, t2, DAY, DAY);
        sql("INSERT INTO T_HERS_QUITTRANSACTBILL_A (FID, FPERSONID, FQUITSTATUS, FDURATION) VALUES (?, ?, '2', 9), (?, ?, '3', 4)",
            t1, person, t2, person);
        sql("INSERT INTO T_HERS_QUITAPPLYBILL (FID, FAPPLYDATE) VALUES (71, ?), (72, ?)", DAY, DAY);
        sql("INSERT INTO T_HERS_QUITCOLLA (FID, FQUITTRANSACTENTRYID, FSTARTDATE, FCOLLASTATUS, FLINKTRANSACTORID)"
            + " VALUES (81, ?, ?, '2', 8), (82, ?, ?, '1', 9)", t1, DAY, t1, DAY);
        sql("INSERT INTO T_HERS_QUITCOLLA_L (FID, FLOCALEID, FCOLLALINKNAME) VALUES (81, 'zh_CN', 'IT'), (82, 'zh_CN', 'Finance')");

        List<Map<String, Object>> collas = db.queryQuitCollaByQuitTransactId(t1);
        assertEquals(Arrays.asList("Finance", "IT"), Arrays.asList(collas.get(0).get("collaname"), collas.get(1).get("collaname")));
        assertTrue(db.queryQuitCollaByQuitTransactId(t2).isEmpty());

        Map<Long, Map<String, Object>> bills = db.queryQuitTransactListDataByQuitTransactId(Arrays.asList(t1, t2));
        assertNull(bills.get(t1).get("transday"));
        assertEquals(4, bills.get(t2).get("transday"));
        PackageDataEvent status = cell("transactstatus", t2);
        QuitTransactCollaHelper.setListColumnValue(status, bills);
        assertEquals("待生效", status.getFormatValue());
        PackageDataEvent days = cell("dealduration", t2);
        QuitTransactCollaHelper.setListColumnValue(days, bills);
        assertEquals(4, days.getFormatValue());

        Map<Long, Map<String, Object>> rows = db.queryQuitCollaListDataByQuitTransactEntryId(Arrays.asList(81L, 82L));
        assertEquals("T1", rows.get(81L).get("billno"));
        assertEquals("代办离职", rows.get(82L).get("applytype"));
        PackageDataEvent applier = cell("appliername", 81L);
        QuitTransactCollaHelper.setListColumnValue(applier, rows, Collections.singletonMap(5L, Collections.singletonMap("appliername", "Ann")));
        assertEquals("Ann", applier.getFormatValue());
        PackageDataEvent duration = cell("duration", 82L);
        QuitTransactCollaHelper.setListColumnValue(duration, rows, Collections.emptyMap());
        assertEquals(QuitTransactCollaHelper.getDayOfYearDistance(DAY), duration.getFormatValue());

        assertTrue(db.queryQuitTransactListDataByQuitTransactId(Collections.emptyList()).isEmpty());
        assertTrue(db.queryQuitCollaListDataByQuitTransactEntryId(Collections.emptyList()).isEmpty());
    }

    @Test
    void statusWritesAndPagesOfABill() {
        java.util.Date future = java.sql.Date.valueOf(LocalDate.now().plusDays(5));
        long bill = Rows.put("hers_quittransactionbill", "quitstatus", "2", "auditstatus", "B", "effectdate", future,
            "applytype", "2", "person", Rows.put("hers_person", "name", "Ann"), "quittype", Rows.put("hpbs_quittype", "name", "Own"));
        long other = Rows.put("hers_quittransactionbill", "quitstatus", "2", "effectdate", DAY);
        long colla = Rows.put("hers_quitcolla", "quittransactentry", bill, "collastatus", "1", "startdate", DAY);
        QuitTransactCollaHelper.updateQuitTransactAndQuitCollaQuitStatus(bill);
        QuitTransactCollaHelper.updateQuitTransactAndQuitCollaQuitStatus(other);
        assertEquals("3C", Rows.get("hers_quittransactionbill", bill).getString("quitstatus") + Rows.get("hers_quittransactionbill", bill).getString("auditstatus"));
        assertEquals("4", Rows.get("hers_quittransactionbill", other).getString("quitstatus"));
        assertEquals("2", Rows.get("hers_quitcolla", colla).getString("collastatus"));
        QuitTransactCollaHelper.updateQuitApplyQuitStatus(other, "hers_quittransactionbill",
            Collections.singletonMap("outactualquitdate", future));
        assertEquals(future, Rows.get("hers_quittransactionbill", other).getDate("effectdate"));
        assertEquals("3", Rows.get("hers_quittransactionbill", other).getString("quitstatus"));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hers_quittransactionbill");
        IFormView view = new IFormView(parameter);
        QuitTransactCollaHelper.embedFormView(Rows.get("hers_quittransactionbill", bill), "flex", "hers_quitbillinfo", view);
        Map<String, Object> sent = (Map<String, Object>) view.getShownForm().getCustomParam("datatransfer");
        assertEquals("Ann", sent.get("name"));
        QuitTransactCollaHelper.pageDataInit(sent, view.getModel(), view);
        assertEquals("代办离职", ((Label) view.getControl("applytype")).getText());
        assertEquals("Ann", ((Label) view.getControl("name")).getText());
        QuitTransactCollaHelper.setQuitStatus(view, "4");
        assertEquals("/icons/pc/other/hr_yrz_24_24.png", ((Image) view.getControl("quitstatusimg")).getUrl());
        assertTrue(String.valueOf(view.getControlMetadata("quitstatustxt")).contains("已离职"));
    }
}
