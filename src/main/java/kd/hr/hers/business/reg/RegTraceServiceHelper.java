/*
 * Writes registration trace entries to the hers_regtrace entity, one record per employee, and
 * checks whether an employee already has any. Both logging methods build their records through
 * generateLogObject, which sets bemployee, person, trace, type and the current time, then save
 * them.
 */
package kd.hr.hers.business.reg;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RegTraceServiceHelper {
    private static final Log logger = LogFactory.getLog(RegTraceServiceHelper.class);
    private static final String PAGE_REGTRACE = "hers_regtrace";

    public static final HRBaseServiceHelper regTraceServiceHelper = new HRBaseServiceHelper(
            PAGE_REGTRACE);

    /**
     * 记录员工的转正足迹
     *
     * @param employeeId 员工id
     * @param personId   人员id
     * @param traceId    足迹id
     * @param regType    转正类型
     */
    public static void logRegular(long employeeId, long personId, long traceId, String regType) {
        DynamicObject logObject = generateLogObject(employeeId, personId, traceId, regType);
        regTraceServiceHelper.saveOne(logObject);
    }

    /**
     * 批量记录员工的转正足迹
     *
     * @param employeeIds 员工id的集合
     * @param personIds   人员person的id集合
     * @param traceId     足迹id
     * @param regType     转正类型
     */
    public static void logBatchRegular(List<Long> employeeIds, List<Long> personIds, long traceId, String regType) {
        // The lists are paired by index, so both must be non-null and the same size; otherwise
        // nothing is saved and only an error is logged. Two empty lists pass the check, and an
        // empty collection is saved.
        if (employeeIds != null && personIds != null && employeeIds.size() == personIds.size()) {
            // This local helper shadows the static field for the save, while generateLogObject
            // still builds records with the static one.
            HRBaseServiceHelper regTraceServiceHelper = new HRBaseServiceHelper(PAGE_REGTRACE);
            DynamicObjectCollection logObjects = new DynamicObjectCollection();
            int size = employeeIds.size();
            for (int i = 0; i < size; i++) {
                DynamicObject logObject = generateLogObject(employeeIds.get(i), personIds.get(i), traceId, regType);
                logObjects.add(logObject);
            }
            regTraceServiceHelper.save(logObjects);
        } else {
            logger.error("调用转正足迹批量方法传参错误");
        }
    }

    /**
     * True when any trace record exists for the employee, whatever its trace or type.
     */
    public static boolean isExistTrace(Long employeeId) {
        QFilter filter = new QFilter("bemployee", QCP.equals, employeeId);
        return regTraceServiceHelper.isExists(filter);
    }

    private static DynamicObject generateLogObject(long employeeId, long personId, long traceId, String regType) {
        DynamicObject logObject = regTraceServiceHelper.generateEmptyDynamicObject();
        logObject.set("bemployee", employeeId);
        logObject.set("person", personId);
        logObject.set("trace", traceId);
        logObject.set("type", regType);
        // optime is the time the record is built, so records in one batch can differ slightly.
        logObject.set("optime", new Date());
        return logObject;
    }


}
