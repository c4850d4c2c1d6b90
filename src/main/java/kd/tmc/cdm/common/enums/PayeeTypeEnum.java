/*
 * Two payee types: bos_org for an internal org, and other.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收款人类型
 */
public enum PayeeTypeEnum {
    BOS_ORG("bos_org"),
    OTHER("other");

    private final String value;

    PayeeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
