/*
 * Two review states for a field maintenance record, each pairing the integer kept in the status
 * column (0 waiting, 1 reviewed) with a localized label; FieldOpHisServiceHelper filters on the
 * value of NOT_VALID.
 */
package kd.hr.hers.business.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 字段维护状态枚举
 **/
public enum FieldOpStatus {
    /**
     * 待审核
     */
    NOT_VALID(0, ResManager.loadKDString("等待审核","FieldOpStatus_0","hr-hers-business", new Object[0])),

    /**
     * 已审核
     */
    VALID(1, ResManager.loadKDString("已审核","FieldOpStatus_1","hr-hers-business", new Object[0]));

    private int status;
    private String description;

    FieldOpStatus(int status, String description) {
        this.status = status;
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        // The label is loaded again on every call instead of being read from the field set at
        // construction, so each call returns what ResManager.loadKDString yields at that time; the
        // stored description serves only as the fallback.
        switch (this) {
            case NOT_VALID:
                return ResManager.loadKDString("等待审核","FieldOpStatus_0","hr-hers-business", new Object[0]);
            case VALID:
                return ResManager.loadKDString("已审核","FieldOpStatus_1","hr-hers-business", new Object[0]);
            default:
                return description;
        }
    }
}
