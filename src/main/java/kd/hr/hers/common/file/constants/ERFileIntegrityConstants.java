/*
 * Keeps the default completeness plan id and the fallback HR business unit id, both 1010.
 */
package kd.hr.hers.common.file.constants;

/**
 * 档案完整度常量
 */
public class ERFileIntegrityConstants {

    /**
     * 默认完整度方案（hers_completeplan）ID，与 PerCaculateComplete 的方案相同
     */
    public static final long COMPLANID = 1010L;

    /**
     * 找不到人员所属HR业务单元时使用的默认业务单元ID
     */
    public static final long HRBUID = 1010L;

    private ERFileIntegrityConstants() {
    }
}
