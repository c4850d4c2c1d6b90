/*
 * Two term units, month and day, each stored as its lowercase name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据期限单位
 */
public enum BillTypeUnitEnum {
    MONTH("month"),
    DAY("day");

    private final String value;

    BillTypeUnitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
