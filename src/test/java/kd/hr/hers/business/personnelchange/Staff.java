package kd.hr.hers.business.personnelchange;

import static kd.hr.hers.testutil.Rows.rows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hers.testutil.Rows;

/**
 * One person's effective employment history in the store (employee, company, department,
 * position, all-history, entry relation and job rows), as the host's data would stand.
 */
public final class Staff {
    public static final Date MAX = HRBaseUtils.getMaxEndDate();
    public static final Date START = day("2020-01-01");
    public final long person = ORM.Store.nextId();
    public final long employee;
    public final long cmpemp;
    public final long depemp;
    public final long pos;
    public final long all;
    public final long entrel;
    public final long jobrel;

    public Staff() {
        employee = effective("hers_employee", "enterprise", 11L, "empnumber", "E" + person, "laborreltype", 101010L);
        cmpemp = effective("hers_cmpemp", "employee", employee, "company", 21L);
        depemp = effective("hers_depemp", "employee", employee, "cmpemp", cmpemp, "adminorg", 31L,
                "postype", 1010L, "isprimary", "1");
        pos = effective("hers_empposorgrel", "employee", employee, "depemp", depemp, "adminorg", 31L, "company", 21L,
                "postype", 1010L, "position", 41L, "isprimary", "1");
        all = effective("hers_emporgrelall", "employee", employee, "depemp", depemp, "adminorg", "Org 31",
                "company", "Company 21", "postype", "Full-time", "position", "Position 41", "isprimary", "1");
        entrel = effective("hers_empentrel", "employee", employee, "enterprise", 11L, "empnumber", "E" + person,
                "laborreltype", 101010L, "laborrelstatus", 10102010L);
        jobrel = effective("hers_empjobrel", "employee", employee, "job", 51L, "jobscm", 52L, "hrbu", 53L);
    }

    /** Named basedata rows (orgs and companies, positions) with these ids, as the bills' references find them. */
    public static void named(String entity, long... ids) {
        for (long id : ids) {
            Rows.put(entity, "id", id, "name", entity + " " + id);
        }
    }

    /** A row (a bill) put into the store and read back as the host would load it. */
    public static DynamicObject load(String entity, Object... fieldValues) {
        return Rows.get(entity, Rows.put(entity, fieldValues));
    }

    /** An effective version ("xxxhis") and its current row with the same values; gives the bo. */
    public long effective(String entity, Object... fieldValues) {
        long bo = ORM.Store.nextId();
        List<Object> values = new ArrayList<>(Arrays.asList("person", person, "startdate", START, "enddate", MAX,
                "sysenddate", MAX, "businessstatus", "1"));
        values.addAll(Arrays.asList(fieldValues));
        List<Object> current = new ArrayList<>(values);
        current.addAll(Arrays.asList("id", bo));
        Rows.put(entity, current.toArray());
        values.addAll(Arrays.asList("bo", bo, "datastatus", "1", "isnewbo", "0", "islastversion", "1", "ce", 1L,
                "bsed", START));
        Rows.put(entity + "his", values.toArray());
        return bo;
    }

    /** The data statuses of the employee, cmpemp, depemp, pos, all, entrel and jobrel versions: "1 2,1 ...". */
    public String states() {
        return String.join(" ", states("hers_employeehis", employee), states("hers_cmpemphis", cmpemp),
                states("hers_depemphis", depemp), states("hers_empposorgrelhis", pos), states("hers_emporgrelallhis", all),
                states("hers_empentrelhis", entrel), states("hers_empjobrelhis", jobrel));
    }

    /** An event's status and the data statuses of its change records, e.g. "0/0". */
    public static String event(String eventEntity, long eventId) {
        return Rows.get(eventEntity, eventId).getString("status") + "/" + rows("hers_filechgred", "event", eventId).stream()
                .map(dy -> dy.getString("datastatus")).collect(Collectors.joining(","));
    }

    /** The data statuses of a bo's versions in the order they were written, e.g. "2,1". */
    public static String states(String hisEntity, long bo) {
        return rows(hisEntity, "bo", bo).stream().map(dy -> dy.getString("datastatus"))
                .collect(Collectors.joining(","));
    }

    public static Date day(String text) {
        return DynamicObject.toDate(text);
    }
}
