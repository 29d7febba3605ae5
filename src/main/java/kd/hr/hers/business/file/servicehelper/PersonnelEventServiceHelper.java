/*
 * Supports queries about personnel events. getQuitPersonWhenTransfer narrows a batch of persons to
 * those with an employment relation history row of labor relation status 1020 and data status 0.
 * It then looks up quit application bills to tell which of those persons have one. The three
 * validate methods return null.
 */
package kd.hr.hers.business.file.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonnelEventServiceHelper {
    /**
     * 判定转正事件是否生效
     *
     * @param personId 人员id
     * @return 校验结果
     * @throws KDException
     */
    public static Map<String, Object> validateRegularEffective(long personId) throws KDException {

        return null;
    }

    /**
     * 判定调动事件是否生效
     *
     * @param personId 人员id
     * @return 校验结果
     * @throws KDException
     */
    public static Map<String, Object> validateTransferEffective(long personId) throws KDException {
        return null;
    }

    /**
     * 判定离职事件是否生效
     *
     * @param personId 人员id
     * @return 校验结果
     * @throws KDException
     */
    public static Map<String, Object> validateQuitEffective(long personId) throws KDException {
        return null;
    }

    /**
     * Keys are the persons found in hers_empentrelhis. A person with a quit bill entry maps to
     * that bill object, others map to null, and persons with no matching history row are absent.
     * Use containsKey to tell a null value from an absent person. Example: ids {1, 2, 3}, with
     * history rows for 1 and 2 and a bill for 1, give {1: bill, 2: null}.
     */
    public static Map<Long, Object> getQuitPersonWhenTransfer(long[] personIds) throws KDException {
        Map<Long,Object> resultMap = new HashMap<>(16);
        HRBaseServiceHelper empHisServiceHelper = new HRBaseServiceHelper("hers_empentrelhis");
        QFilter personFilter = new QFilter("employee", QCP.in, personIds);
        QFilter relationStatusFilter = new QFilter("laborrelstatus", QCP.equals, "1020");

        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "0");
        DynamicObject[] empHisObjects = empHisServiceHelper.query("employee.id", new QFilter[] {personFilter,
                               relationStatusFilter, dataStatusFilter});
        // With no matching history rows the bill query is skipped and the empty map is returned.
        if(empHisObjects.length == 0) {
            return resultMap;
        }
        // There is one slot per history row, so a person with several matching rows appears more
        // than once; the map later collapses the duplicates.
        Long[] empHisPersonIds = new Long[empHisObjects.length];
        for(int i = 0; i < empHisObjects.length; i++) {
            empHisPersonIds[i] = empHisObjects[i].getDynamicObject("employee").getLong("id");
        }

        //根据这些人员去查离职申请单的分录，判断列表里这些人有没有是通过离职申请单进行的离职
        HRBaseServiceHelper quitBillServiceHelper = new HRBaseServiceHelper("hers_quitapplybill");
        QFilter quitPersonFilter = new QFilter("quitbillentry.person", QCP.in, empHisPersonIds);
        DynamicObject[] quitBillObjects = quitBillServiceHelper.query("id,quitbillentry.person", new QFilter[]{quitPersonFilter});
        for(int j = 0; j < quitBillObjects.length; j++) {
            // Keyed by the entry person id. When a person appears on several bills, the last one
            // read wins.
            resultMap.put(quitBillObjects[j].getLong("quitbillentry.person"), quitBillObjects[j]);
        }

        //未找到对应的离职申请单分录的人，将会被放到resultMap中，value值会为null
        for(int x = 0; x < empHisPersonIds.length; x++) {
            if(resultMap.get((empHisPersonIds[x])) == null) {
                resultMap.put(empHisPersonIds[x], null);
            }
        }
        return resultMap;
    }
}
