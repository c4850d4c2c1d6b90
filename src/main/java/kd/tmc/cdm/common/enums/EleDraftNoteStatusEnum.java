/*
 * A single note status code, stored exactly as its constant name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票票据状态
 */
public enum EleDraftNoteStatusEnum {
    CS03("CS03");

    private final String value;

    EleDraftNoteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
