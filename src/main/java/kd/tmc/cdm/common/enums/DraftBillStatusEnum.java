/*
 * Seven draft states, each with a stored lowercase value and a caption. The static getName(String)
 * matches exactly and is case-sensitive: getName("pledged") returns the pledged caption, while
 * getName("PLEDGED") or null returns "".
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据状态
 */
public enum DraftBillStatusEnum {
    REGISTERED("registered", "已登记"),
    COLLOCATED("collocated", "已托管"),
    PLEDGED("pledged", "已质押"),
    ENDORSED("endorsed", "已背书"),
    DISCOUNTED("discounted", "已贴现"),
    COLLECTED("collected", "已托收"),
    PAYOFFED("payoffed", "已结清");

    private final String value;
    private final String name;

    DraftBillStatusEnum(String value, String name) {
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
        for (DraftBillStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
