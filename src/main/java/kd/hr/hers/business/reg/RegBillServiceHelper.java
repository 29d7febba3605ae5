/*
 * Looks up employment data for regularization bills. getERFileRel gathers key ids from people's
 * active primary employment files, grouped by person. getEmpentrelByEmployee returns entry-related
 * rows, including probation and start dates, for a list of employees.
 */
package kd.hr.hers.business.reg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RegBillServiceHelper {

    /**
     * Private constructor; only the static methods are used.
     */
    private RegBillServiceHelper()  {
    }

    /**
     * A null or empty list yields an empty map without querying; otherwise each found person id
     * maps to a field-name-to-value map read from their file.
     */
    public static Map<Long, Object> getERFileRel(List<Long> personIds) {
        Map<Long,Object> map = new HashMap<>();
        if (personIds == null) {
            return map;
        }
        if (personIds.isEmpty()) {
            return map;
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hers_ermanfile");
        QFilter qFilter = new QFilter("person", "in", personIds);
        // Only files with status "1" and a primary file type whose assignment matches the two
        // fixed labor-relation codes are read.
        qFilter.and(new QFilter("status", "=", "1"));
        qFilter.and(new QFilter("filetype.isprimary","=", "1"));
        qFilter.and(new QFilter("filetype.erfiletypeassign.laborreltypecls", "=", 1010L));
        qFilter.and(new QFilter("filetype.erfiletypeassign.labrelstatusprd", "=", 1020L));
        QFilter[] qFilters = {qFilter};
        DynamicObject[] erRelDys = help.query("id,vid,person.id,employee.id,org.id,affiliateadminorg.id,empgroup.id,dependency.id,dependencytype.id,empposrel.position.id,empposrel.job.id,empposrel.adminorg.id", qFilters);
        if (erRelDys == null || erRelDys.length <= 0) {
            return map;
        }

        for (DynamicObject erRelDy : erRelDys) {
            Map<String,Object> subMap = new HashMap<>(16);
            subMap.put("org", erRelDy.getLong("org.id"));
            subMap.put("affiliateadminorg", erRelDy.getLong("affiliateadminorg.id"));
            subMap.put("empgroup", erRelDy.getLong("empgroup.id"));
            subMap.put("dependency", erRelDy.getLong("dependency.id"));
            subMap.put("dependencytype", erRelDy.getLong("dependencytype.id"));
            subMap.put("id", erRelDy.getLong("id"));
            subMap.put("vid", erRelDy.getLong("vid"));
            subMap.put("employee", erRelDy.getLong("employee.id"));
            subMap.put("position", erRelDy.get("empposrel.position.id"));
            subMap.put("job", erRelDy.get("empposrel.job.id"));
            subMap.put("adminorg", erRelDy.get("empposrel.adminorg.id"));
            subMap.put("employee", erRelDy.get("employee.id"));

            // If a person has several matching files, the one read last replaces the earlier
            // entries.
            map.put(erRelDy.getLong("person.id"), subMap);
        }
        return map;
    }

    /**
     * Queries by employee id with an "in" filter and returns the raw rows.
     */
    public static DynamicObject[] getEmpentrelByEmployee(List<Long> employeeList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hers_empentrel");
        return serviceHelper.query("id,employee,person,preregulardate,probation,probationunit,startdate", new QFilter[]{new QFilter("employee.id","in",employeeList)});
    }
}
