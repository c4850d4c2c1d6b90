package kd.tmc.cdm.common.enums;

/**
 * 出纳单据状态
 */
public enum BillStatusEnum {
    /**
     * One constant, PAY, whose stored status code is "D".
     */
    PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
