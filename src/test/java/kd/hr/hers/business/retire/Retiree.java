package kd.hr.hers.business.retire;

import static kd.hr.hers.business.personnelchange.Staff.day;
import static kd.hr.hers.business.personnelchange.Staff.load;
import static kd.hr.hers.testutil.Rows.rows;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hers.business.personnelchange.Staff;
import kd.hr.hers.business.personnelchange.service.PersonnelChangeService;
import kd.hr.hers.business.retire.service.RetManageService;
import kd.hr.hers.testutil.Rows;

/** One employee about to retire: the effective history of Staff, the person, the primary ER file and a saved apply bill. */
public final class Retiree {
    public final Staff staff = new Staff();
    public final long person = staff.person;
    public final long employee = staff.employee;
    public final long file;
    public final DynamicObject bill;
    /** The retirement event of the bill, once its pending history is written. */
    public long event;

    public Retiree(String name, String auditStatus) {
        Rows.put("hers_person", "id", person, "name", name, "number", "P" + person);
        long primary = Rows.put("hers_erfiletype", "isprimary", "1");
        file = staff.effective("hers_ermanfile", "employee", employee, "filetype", primary, "status", "1",
                "empposrel", staff.pos, "cmpemp", staff.cmpemp, "depemp", staff.depemp, "org", 53L);
        bill = load("hers_retireapplybill", "billno", "RA" + person, "auditstatus", auditStatus, "person", person,
                "employee", employee, "newemployee", ORM.Store.nextId(), "company", 21L, "adminorg", 31L, "position", 41L,
                "retiredate", day("2024-07-01"), "lastworkdate", day("2024-06-30"), "baffiliateadminorg", 31L);
    }

    /** Submitted apply bills of the retirees (their pending history written) turned into manage bills. */
    public static DynamicObject[] manageBills(Retiree... retirees) {
        DynamicObject[] applyBills = new DynamicObject[retirees.length];
        for (int i = 0; i < retirees.length; i++) {
            retirees[i].event = PersonnelChangeService.getInstance().addNewHisForRetire(retirees[i].bill);
            applyBills[i] = Rows.get("hers_retireapplybill", (Long) retirees[i].bill.getPkValue());
        }
        RetManageService.getInstance().addRetireManageBill(applyBills);
        return rows("hers_retiremanagebill").toArray(new DynamicObject[0]);
    }

}
