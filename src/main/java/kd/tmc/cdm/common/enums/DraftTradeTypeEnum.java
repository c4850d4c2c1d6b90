/*
 * Three trade types, endorse, pledge and discount, each stored as its lowercase name.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse"),
    PLEDGE("pledge"),
    DISCOUNT("discount");

    private final String value;

    DraftTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
