/*
 * Relations read by RecBillAutoMatchHelper.rowMatches. It tests diff, like, likeright and
 * likeboth; any other relation, equals included, falls to plain equality.
 */
package kd.tmc.cdm.common.enums;

/**
 * 匹配关系
 */
public enum MatchPlanEnum {
    EQUALS("equals"),
    DIFF("diff"),
    LIKE("like"),
    LIKERIGHT("likeright"),
    LIKEBOTH("likeboth");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
