/*
 * Drives the change-record part of PersonnelChangeService for two regularization events. Records
 * are added in one batch and then rewritten for each event from fresh maps. After that, one event
 * and its records are settled while the other event stays open.
 */
package kd.hr.hers.business.personnelchange.service;

import static kd.hr.hers.business.personnelchange.Staff.*;
import static kd.hr.hers.testutil.Rows.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.testutil.Rows;

/** File-change records of change events, added, rewritten on resubmission and settled. */
class FileChangeRecordTest {
    private final PersonnelChangeService service = PersonnelChangeService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Builds the record map that the service expects; billno is "B" plus the bill id, and the page
     * list holds one his entity name.
     */
    private Map<String, Object> record(long event, long bill, String page) {
        return service.getFileChangeMap("B" + bill, event, new ArrayList<>(List.of(page)), 7L, bill,
                "hers_regbasebill", "hers_regbillevent", "pchgcls_regular");
    }

    /**
     * Joins the bill number, the data status and the stored page value; for example, "B91" + "0" +
     * ["hers_empentrelhis"] gives B910["hers_empentrelhis"].
     */
    private static String pages(long event) {
        DynamicObject record = rows("hers_filechgred", "event", event).get(0);
        return record.getString("billnumber") + record.getString("datastatus")
                + rows("hers_filechgredpage", "filechgred", record.getLong("id")).get(0).getString("value");
    }

    @Test
    void recordsAreAddedRewrittenAndSettledByEvent() {
        long first = Rows.put("hers_regbillevent", "status", "0");
        long second = Rows.put("hers_regbillevent", "status", "0");
        service.batchAddSEFileChangeRecord(new ArrayList<>(List.of(record(first, 91L, "hers_empentrelhis"),
                record(second, 92L, "hers_empentrelhis"))));
        assertEquals("B910[\"hers_empentrelhis\"]", pages(first));

        Map<String, Object> resubmitted = record(first, 91L, "hers_empjobrelhis");
        resubmitted.put("billno", "B91b");
        // Maps and event ids are matched by position; the first record takes the new billno and
        // page, while its data status stays 0.
        service.batchUpdateChangeRecord(List.of(resubmitted, record(second, 92L, "hers_empentrelhis")),
                List.of(first, second));
        assertEquals("B91b0[\"hers_empjobrelhis\"]", pages(first));
        assertEquals("B920[\"hers_empentrelhis\"]", pages(second));

        // Event status and record status are set by separate calls, each limited by its own filter
        // to the second event.
        service.batchUpdateEventStatus("1", new HRBaseServiceHelper("hers_regbillevent"), new QFilter("id", "=", second));
        service.batchUpdateFileChangeRecordStatus("1", new HRBaseServiceHelper("hers_filechgred"),
                new QFilter("event", "=", second));
        assertEquals("1/1", event("hers_regbillevent", second));
        assertEquals("0/0", event("hers_regbillevent", first));
    }
}
