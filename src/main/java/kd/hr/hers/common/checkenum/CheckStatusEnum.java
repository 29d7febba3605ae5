package kd.hr.hers.common.checkenum;

/**
 * 校验结果状态。getName() gives "true" or "false", the same values the field checks of
 * EmpFileValidateFacade put under "status", so MapUtils.getBoolean reads both alike.
 */
public enum CheckStatusEnum {

    /**
     * 校验通过
     */
    YES("true"),

    /**
     * 校验不通过
     */
    NO("false");

    private final String name;

    CheckStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
