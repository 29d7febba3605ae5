/*
 * Holds the one database route shared by the file module's native SQL.
 */
package kd.hr.hers.common.constans;

import kd.bos.db.DBRoute;

/**
 * 人事档案原生SQL使用的常量
 */
public class HERSChartDataConstans {

    /**
     * 人事档案数据库路由，与其他原生SQL的 new DBRoute("hers") 相同
     */
    public static final DBRoute DB_ROUTE_HERS = new DBRoute("hers");

    private HERSChartDataConstans() {
    }
}
