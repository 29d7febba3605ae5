/*
 * Validates history versions of an employment relationship record by adding required-field
 * messages to the inherited error list. The single instance passes the history entity
 * "hers_empnonentrelhis" and the main entity "hers_empnonentrel" to the superclass.
 * getBizErrorInfo appends one localized message for each empty field and returns the same list.
 */
package kd.hr.hers.business.personnelchange.service.attach.perchg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

public class EmpNonEntRelService extends PersonnelChangeAttachService {


    /**
     * Single shared instance, created when the class loads; the private constructor means callers
     * can only reach it through getInstance.
     */
    private static final EmpNonEntRelService empNonEntRelService = new EmpNonEntRelService();

    private EmpNonEntRelService() {
        super("hers_empnonentrelhis", "hers_empnonentrel");
    }

    public static EmpNonEntRelService getInstance() {
        return empNonEntRelService;
    }

    @Override
    protected List<String> getBizErrorInfo(DynamicObject hisDy) {
        // The list from the superclass is extended in place, so its messages come first, followed
        // by those added below in field order.
        List<String> errorInfoList = super.getBizErrorInfo(hisDy);

        //用人单位
        if (hisDy.getLong("enterprise.id") == 0 && hisDy.getLong("enterprise") == 0) {
            errorInfoList.add(ResManager.loadKDString("用人单位不能为空!", "EmpNonEntRelService_0", "hr-hers-business", new Object[0]));
        }
        // 人员
        if (hisDy.getLong("person.id") == 0 && hisDy.getLong("person") == 0) {
            errorInfoList.add(ResManager.loadKDString("人员不能为空!", "EmpNonEntRelService_1", "hr-hers-business", new Object[0]));
        }
        // 人员编码
        if (HRStringUtils.isEmpty(hisDy.getString("empnumber"))) {
            errorInfoList.add(ResManager.loadKDString("人员编码不能为空!", "EmpNonEntRelService_2", "hr-hers-business", new Object[0]));
        }
        // 用工关系类型
        if (hisDy.getLong("laborreltype.id") == 0 && hisDy.getLong("laborreltype") == 0) {
            errorInfoList.add(ResManager.loadKDString("用工关系类型不能为空!", "EmpNonEntRelService_3", "hr-hers-business", new Object[0]));
        }
        //  企业人员
        if (hisDy.getLong("employee.id") == 0 && hisDy.getLong("employee") == 0) {
            errorInfoList.add(ResManager.loadKDString("企业人员不能为空!", "EmpNonEntRelService_4", "hr-hers-business", new Object[0]));
        }
        //  前在职企业人员
        if (hisDy.getLong("preemployee.id") == 0 && hisDy.getLong("preemployee") == 0) {
            errorInfoList.add(ResManager.loadKDString("前在职企业人员不能为空!", "EmpNonEntRelService_5", "hr-hers-business", new Object[0]));
        }
        // 用工关系状态
        if (hisDy.getLong("laborrelstatus.id") == 0 && hisDy.getLong("laborrelstatus") == 0) {
            errorInfoList.add(ResManager.loadKDString("用工关系状态不能为空!", "EmpNonEntRelService_6", "hr-hers-business", new Object[0]));
        }

        return errorInfoList;
    }


}
