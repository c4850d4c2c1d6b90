// Replacement for the vendor library: bank functions an account offers (codes in the account's bebankfunc text).
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    ECD("ECD");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
