/*
 * Collects retirement data for a list of person files, one map per retirement record, for use in
 * organization-change handling. The person file ids are first turned into employee ids, and those
 * ids drive three queries: retirement records, employee numbers, and the currently effective
 * affiliated administrative organization. The last two results become maps keyed by employee id
 * and are joined onto each retirement record. The class is an eagerly built singleton that
 * inherits from ChgOrgHelper.
 */
package kd.hr.hers.business.retire.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hers.business.quit.ChgOrgHelper;

public class RetireChgOrgHelper extends ChgOrgHelper {

    /**
     * Shared by every call through the single instance; it reads affiliated administrative
     * organization history rows.
     */
    private HRBaseServiceHelper aftAdminHelper = new HRBaseServiceHelper("hers_aftadminorghis");

    private RetireChgOrgHelper() {
    }

    private static final RetireChgOrgHelper instance = new RetireChgOrgHelper();
    public static RetireChgOrgHelper getInstance() {
        return instance;
    }


    public List<Map<String, Object>> getRetireFileById(List<Long> erManFileIdList) {
        // 员工id
        List<Long> employeeIds = CommonQueryService.queryEmployeeListByErManFileIds(erManFileIdList);
        // 退休信息
        HRBaseServiceHelper retireFileHelper = new HRBaseServiceHelper("hers_retirefileinfo");
        DynamicObjectCollection retireFiles = retireFileHelper
                .queryOriginalCollection("retiredate,person,employee",
                        new QFilter[]{new QFilter("employee", "in", employeeIds)});
        HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hers_employee");
        DynamicObjectCollection empCollection = employeeHelper
                .queryOriginalCollection("empnumber,id",
                        new QFilter[]{new QFilter("id", "in", employeeIds)});
        // Collectors.toMap throws IllegalStateException if two rows share an employee id, so each
        // employee must appear once here and once in the organization query below.
        Map<Long, String> empInfo = empCollection.stream().collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("empnumber")));


        // Only organization history rows with datastatus "1" take part in the lookup.
        QFilter effectFiter = new QFilter("datastatus", "=", "1");
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        DynamicObjectCollection aftAdminCollection = aftAdminHelper
                .queryOriginalCollection("affiliateadminorg.id,employee.id",
                        new QFilter[]{effectFiter, employeeFilter});

        Map<Long, Long> empAftAdminMap = aftAdminCollection.stream().collect(
                Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy.getLong("affiliateadminorg.id")));


        List<Map<String, Object>> resultList = new ArrayList<>();
        // One map per retirement record; an employee with no employee-number row or no effective
        // organization row gets null for empnumber or adminorg.
        for (DynamicObject dy : retireFiles) {
            Map<String, Object> infoMap = new HashMap<>(6);
            long employeeId = dy.getLong("employee");
            infoMap.put("employee", employeeId);
            // The retirement date is exposed to callers under the key effectdate.
            infoMap.put("effectdate", dy.getDate("retiredate"));
            infoMap.put("adminorg", empAftAdminMap.get(employeeId));
            infoMap.put("person", dy.getLong("person"));
            infoMap.put("empnumber", empInfo.get(employeeId));
            resultList.add(infoMap);

        }
        return resultList;
    }

}
