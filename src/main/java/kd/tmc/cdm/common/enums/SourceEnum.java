/*
 * Three bill sources, each with a stored value and a caption. The static getName(String) returns
 * the caption of the constant whose value matches exactly, so "cas" gives the cashier caption. An
 * unknown or null value gives "".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据来源
 */
public enum SourceEnum {
    HANDREGISTER("handregister", "手工登记"),
    CAS("cas", "出纳"),
    CDM_DRAFT_ALLOCATE("cdm-draftallocate", "票据调度");

    private final String value;
    private final String name;

    SourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The caption of a value, or "" for an unknown value. */
    public static String getName(String value) {
        for (SourceEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
