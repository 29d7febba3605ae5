package kd.hr.hers.common.transfer.util;

import kd.hr.hbp.business.servicehelper.HREntityHelper;

/**
 * 历史实体与原始实体的对应
 */
public class HisBaseDataReflectUtil {

    private static final String HIS_SUFFIX = "his";

    private HisBaseDataReflectUtil() {
    }

    /**
     * 历史实体（"xxxhis"）对应的原始实体 "xxx" 的表名，例如 hers_pertsprophis -> 原始实体 hers_pertsprop 的表。
     * A name without the "his" suffix is taken as the origin entity itself.
     */
    public static String hisToOriginTable(String hisEntityName) {
        if (hisEntityName == null || hisEntityName.isEmpty()) {
            return hisEntityName;
        }
        String origin = hisEntityName;
        if (origin.endsWith(HIS_SUFFIX) && origin.length() > HIS_SUFFIX.length()) {
            origin = origin.substring(0, origin.length() - HIS_SUFFIX.length());
        }
        return HREntityHelper.getTableName(origin);
    }
}
