/*
 * Four settlement kinds with codes "1" to "4". They do not follow the order of CdmBizConstant's
 * bill-type ids: promissory is "2" here but the last id there.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据结算方式：1 银行承兑汇票，2 本票，3 商业承兑汇票，4 支票
 */
public enum SettleMentTypeEnum {
    BANK("1"),
    PROMISSORY("2"),
    BUSINESS("3"),
    CHECK("4");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
