/*
 * Runs as a scheduled background task that makes due retirement management bills take effect.
 * execute hands straight to execute0, which loads the matching bills through getEffectRetireBills,
 * logs their primary keys, then passes each bill in turn to RetManageService.effectRetire. An
 * exception from one bill is caught and logged, and the loop moves on to the next bill, so one bad
 * bill does not stop the rest of the run.
 */
package kd.hr.hers.business.retire.task;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hers.business.retire.service.RetManageService;

/**
 * 退休生效后台任务
 */
public class RetireConfirmTask extends AbstractTask {

    private Log logger = LogFactory.getLog(RetireConfirmTask.class);
    /**
     * Shared by all task instances and bound to the same entity name that getEffectRetireBills
     * reads metadata for, so the query and the field list always refer to one entity.
     */
    private static final HRBaseServiceHelper retManageHelper = new HRBaseServiceHelper("hers_retiremanagebill");

    @Override
    public void execute(RequestContext arg0, Map<String, Object> arg1) throws KDException {
        execute0();
    }

    public void execute0() {
        logger.info("retireConfirmTask start...");
        //取已审核、退休状态为2且退休日期不晚于今天的退休管理单
        DynamicObject[] retireBills = getEffectRetireBills();
        // Collected only for the log line below; the set is not used afterwards.
        Set<Object> retIds = Arrays.stream(retireBills).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        logger.info("retireConfirmTask retireManageId：" + retIds);
        Arrays.stream(retireBills).forEach(retireBill -> {
            try {
                //逐张退休单执行生效
                RetManageService.getInstance().effectRetire(retireBill);
                // Logged after each successful bill, so a run over three bills writes this line
                // three times and a run over no bills never writes it.
                logger.info("retireConfirmTask end...");
            } catch (Exception e) {
                // Catching inside the lambda keeps the stream going: if bill two throws, the error
                // is logged and bill three is still processed.
                logger.error("retireConfirmTask fail：" + e);
            }
        });
    }

    private DynamicObject[] getEffectRetireBills() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("hers_retiremanagebill");
        // Every field in the entity's metadata is selected, so the loaded bills carry all
        // properties that effectRetire may read.
        Set<String> allFieldSet = entityType.getAllFields().keySet();
        StringBuilder properties = new StringBuilder();
        allFieldSet.forEach(field -> properties.append(field).append(","));
        // Drops the trailing comma left by the loop above: fields a and b build "a,b," and end up
        // as "a,b".
        String selectProperties = properties.substring(0, properties.length() - 1);
        QFilter mRetStatusfilter = new QFilter("mretirestatus", "=", "2");
        QFilter auditFilter = new QFilter("auditstatus", "=", "C");
        // Compares against today's date as truncated by HRDateTimeUtils; all three filters must
        // hold together for a bill to be returned.
        QFilter retDateFilter = new QFilter("retiredate", "<=", HRDateTimeUtils.truncateDate(new Date()));
        return retManageHelper.query(selectProperties, new QFilter[]{mRetStatusfilter,auditFilter,retDateFilter});
    }

}
