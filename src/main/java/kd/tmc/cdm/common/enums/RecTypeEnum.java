/*
 * RecBillAutoMatchHelper writes RULE_MATCH ("4") to a bill's rectype on a match; HAND_GEN is "5".
 */
package kd.tmc.cdm.common.enums;

/**
 * 收票类型
 */
public enum RecTypeEnum {
    RULE_MATCH("4"),
    HAND_GEN("5");

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
