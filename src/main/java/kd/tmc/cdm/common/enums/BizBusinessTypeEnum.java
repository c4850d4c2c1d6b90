/*
 * Pairs each bill-pool business type's stored value with a Chinese caption. No lookup from value
 * to caption is offered here.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据池业务类型
 */
public enum BizBusinessTypeEnum {
    JOIN("join", "业务受理"),
    OUT("out", "票据池调出");

    private final String value;
    private final String name;

    BizBusinessTypeEnum(String value, String name) {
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
