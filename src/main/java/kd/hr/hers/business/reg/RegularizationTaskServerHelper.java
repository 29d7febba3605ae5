/*
 * Scheduled job that, on each run, loads bills from hers_regbasebill with auditstatus "C",
 * regstatus 1010, 1020 or 1030 and an effective date equal to today, sets their regstatus to
 * "1040" and passes them through RegProcessServiceHelper, RegTraceServiceHelper and
 * ReguarEventServiceHelper. All of this runs in one required transaction; any exception marks it
 * for rollback so the bill update and the downstream writes are undone together, and the handle is
 * closed in finally.
 */
package kd.hr.hers.business.reg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 转正定时扫描
 */
public class RegularizationTaskServerHelper extends AbstractTask{

    private Log logger = LogFactory.getLog(RegularizationTaskServerHelper.class);
    /**
     * Pattern used to cut the current time down to a date.
     */
    private static final String FOMAT = "yyyy-MM-dd";

    /**
     * 转正定时扫描
     * @param requestContext 线程信息
     * @param map 传入参数Map
     * @throws KDException 异常
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        TXHandle txHandle = TX.required();
        try {
            HRBaseServiceHelper regBillHelper = new HRBaseServiceHelper("hers_regbasebill");
            // Formatting now as yyyy-MM-dd and parsing it back gives today at midnight, so the
            // equality filter matches bills whose effectdate holds that day with no time part.
            String sysTimeStr = HRDateTimeUtils.format(new Date(), FOMAT);
            List<String> regStatusList = new ArrayList<>();
            regStatusList.add("1010");
            regStatusList.add("1020");
            regStatusList.add("1030");
            DynamicObject[] regBillObjs = regBillHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("auditstatus", "=", "C"),
                    new QFilter("effectdate", "=", HRDateTimeUtils.parseDate(sysTimeStr)),
                    new QFilter("regstatus", "in", regStatusList)});
            logger.info("regular schedule job begin:" + regBillObjs.length);
            if(null != regBillObjs && regBillObjs.length > 0) {
                List<Long> employeeIdList = new ArrayList<Long>(regBillObjs.length);
                List<Long> personIdList = new ArrayList<Long>(regBillObjs.length);
                for (DynamicObject dynamicObject : regBillObjs) {
                    employeeIdList.add(dynamicObject.getLong("bemployee.id"));
                    personIdList.add(dynamicObject.getLong("person.id"));
                    // Status, modify time and event effective date are set on each bill before a
                    // single update call saves them all.
                    dynamicObject.set("regstatus", "1040");
                    dynamicObject.set("modifytime", new Date());
                    dynamicObject.set("eventeffectdate", new Date());
                }
                regBillHelper.update(regBillObjs);
                RegProcessServiceHelper.updateWhenRegBatch(employeeIdList, personIdList, false, "1040");
                // The operator is the current request user id parsed as a long, logged with trace
                // code "1070".
                RegTraceServiceHelper.logBatchRegular(employeeIdList, personIdList, Long.parseLong(RequestContext.get().getUserId()),"1070");
                // effectPersonFileBatch skips bills dated after now; these bills are dated today
                // at midnight, so all of them pass.
                ReguarEventServiceHelper.effectPersonFileBatch(regBillObjs);
                logger.info("regular schedule job end:" + regBillObjs.length);
            }
        } catch(Exception error) {
            // The exception is logged with its stack trace and rethrown, so the task reports
            // the failure.
            logger.error("RegularizationTaskServerHelper.execute(..) error:" + error.getMessage(), error);
            // Rollback is marked before rethrowing so the whole run is undone.
            txHandle.markRollback();
            // KDException is rethrown as is; any other exception is wrapped with its message and
            // cause.
            if (error instanceof KDException) {
                throw (KDException) error;
            }
            throw new KDException(error.getMessage(), error);
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

    }
}
