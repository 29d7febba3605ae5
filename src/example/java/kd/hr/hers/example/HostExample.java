/*
 * Runs one onboarding against the host in call order: it fills the request context, builds one
 * history row per file entity, adds the file, saves the bill and file type rows, and effects the
 * file under the same event id. It then prints the stored rows, records the service length and
 * runs the service length task with the same context. Each step after addNewERFile uses the
 * returned person id or the shared event id, so the order must hold.
 */
package kd.hr.hers.example;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.file.service.perworklife.PersonWorkLifeService;
import kd.hr.hers.business.file.servicehelper.ERFileMServiceHelper;
import kd.hr.hers.business.task.PersonWorkingLifeTask;

/**
 * Does the host's part once: sets the request context, adds and effects a new person's file through
 * ERFileMServiceHelper as the onboarding page does, records the service length as onboarding does, prints
 * the stored rows, then runs a scheduled task the way the scheduler calls it and prints the row it recomputed.
 */
public class HostExample {
    /**
     * Builds an empty row of the entity and sets alternating name/value arguments, e.g. row("x",
     * "a", 1L, "b", "c") sets a=1 and b="c". An odd count fails on the missing value, and a
     * non-String name fails the cast.
     */
    private static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    /**
     * Prints one line per stored row whose field equals value, so an entity with no match prints
     * nothing.
     */
    private static void print(String entity, String field, Object value) {
        for (DynamicObject dy : ORM.Store.query(entity, new QFilter[] {new QFilter(field, "=", value)}, "id", -1)) {
            System.out.println(entity + " " + dy.getValues());
        }
    }

    public static void main(String[] args) {
        RequestContext context = RequestContext.get();
        context.setUserId("1001");
        context.setOrgId(100000L);

        long eventId = 7001L;
        // LinkedHashMap keeps the entities in the order they are put, with the person model first.
        Map<String, DynamicObject[]> file = new LinkedHashMap<>();
        // Every row carries eventId, as "event" here and "ce" below, which is the id later given
        // to effectERFile and used to find the hers_personhis rows. Company 21, adminorg 22 and
        // position 23 repeat in hers_empposorgrelhis.
        file.put("hers_personmodel", new DynamicObject[] {row("hers_personmodel", "person", 0L, "event", eventId,
                "empnumber", "E001", "personname", "Li Lei", "laborreltype", 11L, "company", 21L, "adminorg", 22L,
                "position", 23L, "isprimary", "1", "postype", 1010L)});
        file.put("hers_percontacthis", new DynamicObject[] {row("hers_percontacthis", "person", 0L, "ce", eventId,
                "phone", "13800000001", "busemail", "lilei@example.com", "bo", 0L)});
        file.put("hers_pertsprophis", new DynamicObject[] {row("hers_pertsprophis", "person", 0L, "ce", eventId,
                "nationality", 31L, "bo", 0L)});
        file.put("hers_pernontsprophis", new DynamicObject[] {row("hers_pernontsprophis", "person", 0L, "ce", eventId,
                "beginservicedate", "2015-07-01", "bo", 0L)});
        file.put("hers_percrehis", new DynamicObject[] {row("hers_percrehis", "person", 0L, "ce", eventId,
                "credentialstype", 1010L, "number", "110101199001011237", "ismajor", "1", "bo", 0L)});
        file.put("hers_empentrelhis", new DynamicObject[] {row("hers_empentrelhis", "person", 0L, "employee", 0L,
                "ce", eventId, "enterprise", 51L, "bo", 0L)});
        file.put("hers_empposorgrelhis", new DynamicObject[] {row("hers_empposorgrelhis", "person", 0L, "employee", 0L,
                "cmpemp", 0L, "depemp", 0L, "ce", eventId, "company", 21L, "adminorg", 22L, "position", 23L, "isprimary", "1",
                "postype", 1010L, "startdate", "2024-01-01", "bo", 0L)});
        file.put("hers_empjobrelhis", new DynamicObject[] {row("hers_empjobrelhis", "person", 0L, "employee", 0L,
                "cmpemp", 0L, "depemp", 0L, "ce", eventId, "job", 52L, "bo", 0L)});
        // The returned person id is what the onboarding bill's aperson and the later person-keyed
        // prints use.
        long personId = ERFileMServiceHelper.addNewERFile(file);
        System.out.println("added pending file of person " + personId);

        // the onboarding bill and the file type that the host's other modules keep
        new HRBaseServiceHelper("hpbs_onbrdbillbase").saveOne(row("hpbs_onbrdbillbase", "aperson", personId,
                "onbrdtype", 1010L, "alaborreltype", 11L, "hrbu", 41L, "effectdate", "2024-01-01"));
        // The file type row repeats the person model's isprimary "1" and laborreltype 11, and both
        // it and the bill are saved before effectERFile runs.
        new HRBaseServiceHelper("hers_erfiletype").saveOne(row("hers_erfiletype", "isprimary", "1", "laborreltype", 11L));
        ERFileMServiceHelper.effectERFile(eventId, "onboarding");
        print("hers_personhis", "ce", eventId);
        print("hers_person", "id", personId);
        print("hers_employee", "person", personId);
        print("hers_percontact", "person", personId);
        // Looks up by org 41, the hrbu saved on the onboarding bill.
        print("hers_ermanfile", "org", 41L);
        // the host's onboarding also records the service length, from the position version and person properties
        PersonWorkLifeService.getInstance().addPerWorkAge(eventId, "onboarding");

        // Called directly with the context filled above and an empty parameter map; the next print
        // shows the new person's hers_perserlen rows.
        new PersonWorkingLifeTask().execute(context, new HashMap<>());
        print("hers_perserlen", "person", personId);
        System.out.println("scheduled task PersonWorkingLifeTask ran");
    }
}
