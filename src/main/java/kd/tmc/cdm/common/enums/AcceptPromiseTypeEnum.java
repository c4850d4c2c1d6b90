/*
 * Pairs each payer or acceptor type's stored value with its Chinese caption. Unlike
 * ClaimStatusEnum, it offers no lookup from value to caption.
 */
package kd.tmc.cdm.common.enums;

/**
 * 付款人/承兑人类型
 */
public enum AcceptPromiseTypeEnum {
    BOS_ORG("bos_org", "组织"),
    BD_SUPPLIER("bd_supplier", "供应商"),
    BD_CUSTOMER("bd_customer", "客户"),
    BOS_USER("bos_user", "人员"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    AcceptPromiseTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
