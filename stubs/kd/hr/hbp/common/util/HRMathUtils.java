// Stand-in for the host platform: rounding of numbers.
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class HRMathUtils {
    /** The value at the given scale, rounded with a BigDecimal.ROUND_* mode. */
    public static BigDecimal getRoundValue(double value, int scale, int roundingMode) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.valueOf(roundingMode));
    }
}
