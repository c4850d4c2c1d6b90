/*
 * Only the electronic medium has a constant, and its stored value is "2".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据介质：1 纸票，2 电票
 */
public enum BillMediumEnum {
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
