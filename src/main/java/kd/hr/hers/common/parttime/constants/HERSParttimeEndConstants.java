/*
 * Holds the change reason id set when a part-time record ends.
 */
package kd.hr.hers.common.parttime.constants;

/**
 * 结束兼职常量
 */
public class HERSParttimeEndConstants {

    /**
     * 结束兼职时任职经历的结束变动原因，与保存并生效流程使用的 1160L 相同
     */
    public static final long ENDPARTFILE_REASON = 1160L;

    private HERSParttimeEndConstants() {
    }
}
