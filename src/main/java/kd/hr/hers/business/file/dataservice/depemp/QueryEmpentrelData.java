/*
 * Queries hers_empentrel rows in three ways. For a person id it returns one row with the full
 * field list. For one employee id it returns the row with the latest startdate. For a list of
 * employee ids it builds a map from each id to its row with the latest startdate. The two employee
 * lookups use the shorter field set filedForValidate.
 */
package kd.hr.hers.business.file.dataservice.depemp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class QueryEmpentrelData {
    private static final String EFFECTING = "";
    private static final String TO_EFFECT = "";
    private static final String fileds = "person,enterprise,laborreltype,laborreltype.number," +
            "laborrelstatus,probation,probationunit,servicelength,adjustlength,employee,empnumber," +
            "onboardsource,businessstatus,startdate,enddate,preregulardate,regulardate,lastservicedate";
    private static final String filedForValidate = "person,enterprise,laborreltype,laborreltype.number" +
            ",laborrelstatus,laborrelstatus.number,employee,employee.id";
    //通过人员id查询任职经历信息
    public static DynamicObject queryEmpentrelInfo(Long personId) {
        HRBaseServiceHelper empentrelInfoHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter empentrelInfoIdFilter = new QFilter("person.id", "=",personId);

        QFilter[] empentrelInfoIdFilters = {empentrelInfoIdFilter};
        // queryOne gets no order here, so when a person has several rows this code does not fix
        // which one is returned.
        DynamicObject empentrelInfo = empentrelInfoHelper.queryOne(fileds,empentrelInfoIdFilters);
        if(empentrelInfo != null){
            return empentrelInfo;
        }
        return null;
    }

    //通过员工id查询异动信息
    public static DynamicObject queryEmpentrelByEmp(Long employeeid) {
        HRBaseServiceHelper empentrelInfoHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter empFilter = new QFilter("employee.id", "=",employeeid);

        //按开始日期倒序取其中一条记录
        String order = "startdate desc";
        QFilter[] empentrelFilters = {empFilter};
        // With the descending startdate order, queryOriginalOne returns the newest row for that
        // employee.
        DynamicObject empentrelInfo = empentrelInfoHelper.queryOriginalOne(filedForValidate,empentrelFilters,order);
        if(empentrelInfo != null){
            return empentrelInfo;
        }
        return null;
    }
    public static Map<Long,DynamicObject> queryEmpentrelByEmps(List<Long> empIds) {
        HRBaseServiceHelper empentrelInfoHelper = new HRBaseServiceHelper("hers_empentrel");
        QFilter empFilter = new QFilter("employee.id", "in",empIds);

        //按开始日期倒序查询
        String order = "startdate desc";
        QFilter[] empentrelFilters = {empFilter};
        DynamicObject[] empentrelInfo = empentrelInfoHelper.query(filedForValidate,empentrelFilters,order);
        Map<Long, DynamicObject> map=new HashMap<>(32);
        for(DynamicObject dy:empentrelInfo){
            long employeeId = dy.getLong("employee.id");
            // Rows arrive newest first, so putIfAbsent keeps only the first row per employee: for
            // employee 7 with a later row and an earlier row, the later one is stored and the
            // earlier one is ignored. Employees with no rows get no key.
            map.putIfAbsent(employeeId,dy);
        }
        return map;
    }
}
