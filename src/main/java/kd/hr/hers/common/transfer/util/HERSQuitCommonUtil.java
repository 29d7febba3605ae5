/*
 * Ends open quit collaborations and counts days to today. endCollaDynamicObjectArray loads
 * matching hers_quitcolla rows, uses getDayOfYearDistance for each row's duration and writes them
 * all back in one update.
 */
package kd.hr.hers.common.transfer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 离职公共工具
 */
public class HERSQuitCommonUtil {

    /**
     * 离职协作（协办人）实体
     */
    private static final String PAGE_QUITCOLLA = "hers_quitcolla";

    /**
     * 协作状态：已结束
     */
    private static final String COLLASTATUS_END = "2";

    private HERSQuitCommonUtil() {
    }

    /**
     * 结束满足条件且尚未结束的离职协作：状态置为"2"，办理时长固定为开始日期到今天的天数。
     * 返回被结束的协作数据。
     */
    public static DynamicObject[] endCollaDynamicObjectArray(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_QUITCOLLA);
        // Already ended rows are filtered out, so a second call with the same filter neither
        // rewrites their status nor refreshes their duration.
        QFilter notEnded = new QFilter("collastatus", "!=", COLLASTATUS_END);
        DynamicObject[] collas = helper.loadDynamicObjectArray(new QFilter[]{filter, notEnded});
        if (collas == null || collas.length == 0) {
            return new DynamicObject[0];
        }
        for (DynamicObject colla : collas) {
            colla.set("collastatus", COLLASTATUS_END);
            Object startDate = colla.get("startdate");
            // A row without startdate is still ended but keeps its old duration.
            if (startDate != null) {
                colla.set("duration", getDayOfYearDistance(startDate));
            }
        }
        helper.update(collas);
        return collas;
    }

    /**
     * 目标日期到今天的天数（按日历日，跨年累加）；目标日期为Date或"yyyy-MM-dd"文本，空或无法解析时为0
     */
    public static int getDayOfYearDistance(Object targetDateObj) {
        Date targetDate = null;
        if (targetDateObj instanceof Date) {
            targetDate = (Date) targetDateObj;
        } else if (targetDateObj instanceof String && !((String) targetDateObj).trim().isEmpty()) {
            try {
                // SimpleDateFormat is lenient by default, so text such as 2024-13-01 rolls over
                // into a later date instead of failing, and text after the date is ignored.
                targetDate = new SimpleDateFormat("yyyy-MM-dd").parse(((String) targetDateObj).trim());
            } catch (ParseException e) {
                return 0;
            }
        }
        if (targetDate == null) {
            return 0;
        }
        // java.sql.Date refuses toInstant(), so it converts directly; other Dates are read in the
        // system time zone.
        LocalDate target = targetDate instanceof java.sql.Date ? ((java.sql.Date) targetDate).toLocalDate()
                : targetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Counts calendar days, e.g. yesterday gives 1 and today gives 0, while a future date
        // gives a negative number.
        return (int) ChronoUnit.DAYS.between(target, LocalDate.now());
    }
}
