/*
 * Exercises versioned person file records in hers_extpersonhis together with their operation
 * events. Each version names its creating event in ce and its record in bo. effectPersonFile turns
 * a pending version into the effective one and copies its values onto the current hers_extperson
 * row. Delete, discard and delete-by-record mark versions and events with status codes that the
 * tests check.
 */
package kd.hr.hers.business.file.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.servicehelper.ERFileMServiceHelper;
import kd.hr.hers.testutil.Rows;

class PersonFileServiceTest {
    private static final String HIS = "hers_extpersonhis";
    private static final String EVENT = "hers_extpersonevent";
    private final PersonFileOpEventService events = PersonFileOpEventService.getInstance();

    @BeforeEach
    void setUp() {
        Rows.reset();
    }

    /**
     * Builds one version of record 801 under eventId with the given name and start date bsed. It
     * saves the version through addNewPersonFile and returns the id of the first saved row.
     */
    private static long add(long eventId, String name, Date bsed) {
        DynamicObject dy = new HRBaseServiceHelper(HIS).generateEmptyDynamicObject();
        dy.set("ce", eventId);
        dy.set("bo", 801L);
        dy.set("name", name);
        dy.set("bsed", bsed);
        Map<String, DynamicObject[]> map = Collections.singletonMap(HIS, new DynamicObject[] {dy});
        return (Long) ERFileMServiceHelper.addNewPersonFile(map)[0];
    }

    @Test
    void versionsTakeEffectAndAreDeletedByTheirPerson() {
        long e1 = events.addNewEvent(EVENT, "hers_extperson", 801L);
        // A bsed 86,400,000 ms ahead lies one day in the future, so the version is stored pending
        // ("0") until its event takes effect.
        long v1 = add(e1, "A", new Date(System.currentTimeMillis() + 86_400_000L));
        assertEquals("0", Rows.get(HIS, v1).getString("datastatus"));
        ERFileMServiceHelper.effectPersonFile(HIS, e1);
        assertEquals("1", Rows.get(HIS, v1).getString("datastatus"));
        assertEquals("A", Rows.get("hers_extperson", 801L).getString("name"));

        long e2 = events.addNewEvent(EVENT, "hers_extperson", 801L);
        long v2 = add(e2, "B", null);
        // A version added with no start date also carries its creating event in ee.
        assertEquals(e2, Rows.get(HIS, v2).getLong("ee"));
        ERFileMServiceHelper.effectPersonFile(HIS, e2);
        assertEquals("B", Rows.get("hers_extperson", 801L).getString("name"));

        long e3 = events.addNewDeleteOpEvent(EVENT, "hers_extperson", 801L);
        // Deleting by record marks versions under the delete event and then the events themselves.
        // v1 becomes "-2" and v2 records e3 in lde. The first event is "-2", and the delete event
        // is effective with operatetype 4.
        PersonFileService.getInstance().deletePersonFileByBoId(HIS, 801L, e3);
        events.deleteEventByBoId(EVENT, 801L, e3);
        assertEquals("-2", Rows.get(HIS, v1).getString("datastatus"));
        assertEquals(e3, Rows.get(HIS, v2).getLong("lde"));
        assertEquals("-2", Rows.get(EVENT, e1).getString("status"));
        assertEquals("1", Rows.get(EVENT, e3).getString("status"));
        assertEquals("4", Rows.get(EVENT, e3).getString("operatetype"));
    }

    @Test
    void aPendingVersionIsDiscardedOrDeletedUnderTheNewEvent() {
        // Event 901 has no event row here; discard and delete are given only the event ids.
        long v1 = add(901L, "A", new Date(System.currentTimeMillis() + 86_400_000L));
        // Discarding marks the pending version "-1" and stores the discarding event 902 in de.
        // Deleting afterwards sets "-2" and clears islastversion.
        ERFileMServiceHelper.discardPersonFile(HIS, 901L, 902L);
        assertEquals("-1", Rows.get(HIS, v1).getString("datastatus"));
        assertEquals(902L, Rows.get(HIS, v1).getLong("de"));
        ERFileMServiceHelper.deletePersonFile(HIS, 901L, 903L);
        assertEquals("-2", Rows.get(HIS, v1).getString("datastatus"));
        assertEquals("0", Rows.get(HIS, v1).getString("islastversion"));
    }
}
