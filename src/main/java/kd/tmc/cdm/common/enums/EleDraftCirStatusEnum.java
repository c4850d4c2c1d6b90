/*
 * Two circulation status codes whose stored values equal the constant names.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票流通状态
 */
public enum EleDraftCirStatusEnum {
    TF0301("TF0301"),
    TF0303("TF0303");

    private final String value;

    EleDraftCirStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
