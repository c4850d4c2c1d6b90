/*
 * Maps the stored claim states "1" and "2" to captions. The static getName(String) scans values()
 * in declaration order.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收款认领状态
 */
public enum ClaimStatusEnum {
    WAIT("1", "待认领"),
    CLAIMED("2", "已认领");

    private final String value;
    private final String name;

    ClaimStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The caption of a value, or "" for an unknown value. */
    public static String getName(String value) {
        for (ClaimStatusEnum item : values()) {
            // Calls equals on the constant's own value, so a null argument returns "" rather than
            // throwing.
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
