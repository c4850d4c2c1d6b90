/*
 * Two transaction outcomes, stored as "success" and "failing"; no lookup from value to constant
 * exists here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    SUCCESS("success"),
    FAILING("failing");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
