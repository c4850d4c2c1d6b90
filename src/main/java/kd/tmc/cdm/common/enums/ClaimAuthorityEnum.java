/*
 * Four claim-scope kinds, each stored as a lowercase string; ROLER's value is "role".
 */
package kd.tmc.cdm.common.enums;

/**
 * 认领范围类型
 */
public enum ClaimAuthorityEnum {
    USER("user"),
    USERGROUP("usergroup"),
    USERORG("userorg"),
    ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
