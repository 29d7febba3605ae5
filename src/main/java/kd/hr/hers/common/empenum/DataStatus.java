package kd.hr.hers.common.empenum;

/**
 * 历史数据状态。TO_AUDIT is the pending status "0" of change records such as hers_filechgred.
 */
public enum DataStatus {

    /**
     * 待审核（暂存未生效）
     */
    TO_AUDIT(0);

    private final int code;

    DataStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
