package kd.hr.hers.business.parttime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.testutil.Rows;

/** Part-time apply and end bills of a Staff person, as the host's forms would save them. */
public final class PartBills {
    public static final String APPLY = "hers_parttimeapplybill";
    public static final String END = "hers_parttimeendbill";

    private PartBills() {
    }

    /** The part-time ER file type, the orgs the bills name and position 42 carrying work role 61. */
    public static void settings() {
        Rows.put("hers_erfiletype", "id", 1020L, "isprimary", "0", "laborreltype", 101010L, "postype", 1020L);
        Rows.put("hbss_position", "id", 42L, "workrole", 61L, "name", "Position 42");
        Staff.named("haos_adminorg", 21L, 31L, 32L, 33L, 34L);
    }

    /** An approved apply bill for a part-time post in org, taking effect on the day given. */
    public static DynamicObject apply(Staff staff, long org, Date effect) {
        DynamicObjectCollection roles = new DynamicObjectCollection();
        DynamicObject role = new DynamicObject(EntityMetadataCache.getDataEntityType("workrolebills"));
        role.set("workrole", 61L);
        role.set("isconpos", true);
        roles.add(role);
        return Staff.load(APPLY, "billno", "PT" + org, "person", staff.person, "primaryemployee", staff.employee,
                "primarycmpemp", staff.cmpemp, "aadminorg", org, "acompany", 21L, "aposition", 42L, "bjob", 51L,
                "effectdate", effect, "auditstatus", "C", "blaborreltype", 101010L, "hrbu", 53L,
                "affiliateadminorg", 31L, "empgroup", 71L, "workrolebills", roles);
    }

    /** An approved end bill of the part-time post that the apply bill started, last day the day before effect. */
    public static DynamicObject end(DynamicObject apply, Date effect) {
        Date last = new Date(effect.getTime() - 86_400_000L);
        return Staff.load(END, "billno", "PE" + apply.getString("billno"), "person", apply.getLong("person"),
                "bdepemp", apply.getLong("adepemp"), "bposition", 42L, "effectdate", effect, "enddate", last,
                "lastworkdate", last, "auditstatus", "C");
    }

    /** Saves the bill as the host does after an operation changed it, and gives it back as stored. */
    public static DynamicObject save(String entity, DynamicObject bill) {
        new HRBaseServiceHelper(entity).saveOne(bill);
        return Rows.get(entity, bill.getLong("id"));
    }
}
