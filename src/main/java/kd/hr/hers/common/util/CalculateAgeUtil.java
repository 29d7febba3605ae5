/*
 * Computes whole years of age and service length in years from java.util.Date values by converting
 * them to LocalDate.
 */
package kd.hr.hers.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * 年龄与司龄计算
 */
public class CalculateAgeUtil {

    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal("365");

    private CalculateAgeUtil() {
    }

    /**
     * 周岁：出生日期到今天的整年数；未来的出生日期为0
     */
    public static int getAgeByBirth(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        LocalDate birth = toLocalDate(birthday);
        LocalDate today = LocalDate.now();
        if (birth.isAfter(today)) {
            return 0;
        }
        // Period counts whole years, so age rises on the birthday itself, e.g. someone born
        // 2000-03-15 is 23 on 2024-03-14 and 24 on 2024-03-15.
        return Period.between(birth, today).getYears();
    }

    /**
     * 司龄（年）：开始日期到结束日期的天数/365，保留一位小数并向下取整（与参保工龄的算法一致）；
     * 结束早于开始时为0
     */
    public static BigDecimal getServiceLength(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return BigDecimal.ZERO;
        }
        long days = ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
        if (days <= 0) {
            // Null dates give 0 with scale 0, but a same-day or reversed range gives 0.0 with
            // scale 1, and BigDecimal.equals tells these apart.
            return BigDecimal.ZERO.setScale(1);
        }
        // Example: 2015-07-01 to 2024-01-01 is 3106 days, and 3106/365 = 8.509..., which is cut
        // down to 8.5.
        return new BigDecimal(days).divide(DAYS_OF_YEAR, 1, RoundingMode.DOWN);
    }

    private static LocalDate toLocalDate(Date date) {
        // java.sql.Date throws on toInstant(), hence the direct conversion.
        if (date instanceof java.sql.Date) {
            return ((java.sql.Date) date).toLocalDate();
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
