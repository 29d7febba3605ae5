package kd.hr.hers.common.quit.constants;

/**
 * 离职常量
 */
public class HERSQuitConstants {

    /**
     * 试用期用工关系状态ID（状态分类 102010 试用期）。A Long, since callers compare its toString()
     * with the id text read from the database.
     */
    public static final Long LABORRELSTATUS_EXAMINE = 10102010L;

    private HERSQuitConstants() {
    }
}
